package kd.tdc.caqm.bussiness.application.external;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tdc.tdcs.bussiness.infrastructure.client.activity.service.IActiveService;

/**
 * description: 活动任务处理（同意、驳回、终止），委托平台活动服务；实例 id 为 0 的跳过
 */
public class ActvGenerateExtService {

    public void batchConsentTask(List<Long> instanceIds) {
        handle(instanceIds, IActiveService.getInstance()::batchConsentTask);
    }

    public void batchRejectTask(List<Long> instanceIds) {
        handle(instanceIds, IActiveService.getInstance()::batchRejectTask);
    }

    public void batchTerminateTask(List<Long> instanceIds) {
        handle(instanceIds, IActiveService.getInstance()::batchTerminateTask);
    }

    private static void handle(List<Long> instanceIds, Consumer<List<Long>> action) {
        List<Long> ids = instanceIds.stream().filter(id -> id != 0L).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            action.accept(ids);
        }
    }
}
