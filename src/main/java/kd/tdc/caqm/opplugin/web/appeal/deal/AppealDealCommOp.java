/*
 * Starts communication on appeal handling bills. The comma-separated employee ids in the commers
 * operation variable are mapped to user ids. For each handling bill, trigerComm creates a
 * communication bill for every such user who is not already the handler of an earlier
 * communication bill on the same appeal. The created bills are kept in an instance field between
 * the transaction hook and afterExecuteOperationTransaction, which then sends a template message
 * to each handler.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @Description 申诉处理-发起沟通
 */
public final class AppealDealCommOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AppealDealCommOp.class);

    /**
     * Filled in beginOperationTransaction and read in afterExecuteOperationTransaction; it stays
     * null when no communication bill was created.
     */
    private DynamicObject[] createdCommBills = null;

    /**
     * 添加校验器, 添加申诉处理状态校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealDealStatusValidator());
    }

    /**
     * 为尚未沟通过的沟通人生成申诉沟通单
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AppealCommApplicationService appealCommApplicationService = new AppealCommApplicationService();
        OperateOption operateOption = getOption();
        // With no commers variable, or an empty one, the method returns before any bill is
        // touched.
        String idStr = operateOption.getVariableValue("commers");
        LOG.info("idStr:{}", idStr);
        if (HRStringUtils.isEmpty(idStr)) {
            return;
        }
        String[] idArr = idStr.split(",");
        if (ArrayUtils.isEmpty(idArr)) {
            return;
        }
        // The ids arrive as strings from the option and are converted to Long for the
        // employee-to-user lookup.
        Long[] longIdArr = CommonUtils.StringToLong(idArr);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long cerAppealId = dataEntity.getLong("cerappeal.id");

            //申诉沟通历史
            DynamicObject[] commArrays = appealCommApplicationService.queryCommByAppealId("handler.id", cerAppealId);
            List<Long> newIdList = Arrays.stream(longIdArr).collect(Collectors.toList());
            // If no employee maps to a user, the method returns, so no bill of the batch is
            // processed from that point on.
            Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(newIdList);
            if (HRMapUtils.isEmpty(userIdByEmpIdMap)) {
                return;
            }

            List<Long> idList = Lists.newArrayListWithExpectedSize(userIdByEmpIdMap.size());
            // Example: commers "101,102" maps to users 9001 and 9002; if 9001 already handled a
            // communication bill on this appeal, idList becomes [9002] and only one new bill is
            // created.
            Set<Long> oldIdSet = Arrays.stream(commArrays)
                .map(dynamicObject -> dynamicObject.getLong("handler.id"))
                .collect(Collectors.toSet());

            for (Map.Entry<Long, Long> entry : userIdByEmpIdMap.entrySet()) {
                long userId = entry.getValue();
                if (!oldIdSet.contains(userId)) {
                    idList.add(userId);
                }
            }
            // The created communication bills are stored so their handlers can be notified after
            // the transaction.
            createdCommBills = Stream.concat(createdCommBills == null ? Stream.empty() : Arrays.stream(createdCommBills),
                Arrays.stream(appealCommApplicationService.trigerComm(dataEntity, idList))).toArray(DynamicObject[]::new);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final MessageService MESSAGE_SERVICE = new MessageService();
        // Null covers the early returns above; an empty array covers a call that created nothing.
        // In both cases no message is sent.
        if (createdCommBills == null || createdCommBills.length == 0) {
            LOG.info("createdCommBills is empty");
            return;
        }
        LOG.info("commIds:{}", Arrays.stream(createdCommBills).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        // Each message goes to the handler user stored on the created bill, using the
        // caqm_appealcommbill and caqm_appealcomm keys.
        Arrays.stream(createdCommBills)
            .forEach(dynamicObject ->
                MESSAGE_SERVICE.sendTemplateMessage(dynamicObject.getLong("id"), dynamicObject.getLong("handler"),
                    "caqm_appealcommbill", "caqm_appealcomm"));
    }
}
