/*
 * Passes batches of activity instance ids straight to the platform activity service to consent to,
 * reject or terminate their tasks. Nothing is filtered or checked here, so empty or unknown ids go
 * through as given.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.List;

import kd.tdc.tdcs.bussiness.infrastructure.client.activity.service.IActiveService;

/**
 * description: 活动任务处理（同意、驳回、终止），委托平台活动服务
 */
public class ActvGenerateExtService {

    public void batchConsentTask(List<Long> instanceIds) {
        IActiveService.getInstance().batchConsentTask(instanceIds);
    }

    public void batchRejectTask(List<Long> instanceIds) {
        IActiveService.getInstance().batchRejectTask(instanceIds);
    }

    public void batchTerminateTask(List<Long> instanceIds) {
        IActiveService.getInstance().batchTerminateTask(instanceIds);
    }
}
