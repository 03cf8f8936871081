/*
 * Refuse operation for appeal handling bills. In the transaction it marks each handling bill's
 * appeal as handled, then loads those appeals and ends them. Each appeal gets status
 * APPEAL_TERMINATE, the reason operation variable as refuse opinion, the current user and time as
 * handler and handle time, and bill and audit status "F". Every still unsubmitted communication
 * bill of those appeals is set to HAS_ABANDON with bill and audit status "B". After the
 * transaction, any workflow still running for each appeal is abandoned and the employee receives
 * the caqm_cantdeal message.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealDealStatusEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.AuditStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

/**
 * @Description 申诉处理-不通过保存
 */
public final class AppealDealRefuseOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AppealDealRefuseOp.class);

    /**
     * 加载操作所需字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // cerappeal.id feeds the queries and employee.id addresses the message after the
        // transaction.
        fieldKeys.addAll(Lists.newArrayList("refuseopinion", "appealstatus", "cerappeal.dealstatus", "actvstatus", "billstatus",
            "auditstatus", "handler", "handletime", "cerappeal.id", "employee.id"));
    }

    /**
     * 添加校验器, 添加申诉处理单状态校验 如果申诉处理状态为 处理中 ，不允许手动提交
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealDealStatusValidator());
    }

    /**
     * 触发单据事务阶段 对应单据
     * 1. 申诉处理单处理状态 设置为 【已处理】
     * 2. 申诉单申诉状态 设置为 终止，记录不通过意见、处理人与处理时间
     * 3. 所有未提交的申诉沟通单 提交状态 设置为 【已放弃】
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AppealCommApplicationService appealCommService = new AppealCommApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption operateOption = getOption();
        IEmpAppealApplicationService empAppealApplicationService = IEmpAppealApplicationService.getInstance();

        int length = dataEntities.length;
        List<Long> cerAppealIds = new ArrayList<>(length);

        for (DynamicObject dataEntity : dataEntities) {
            // 获取申诉单id
            cerAppealIds.add(dataEntity.getLong("cerappeal.id"));

            // 将申诉处理单处理状态设置为【已处理】
            dataEntity.set("cerappeal.dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber());
        }


        // 更新申诉单，申诉结果 -> 不通过
        String appealFields = String.join(",", "dealstatus", "appealstatus", "actvstatus", "refuseopinion",
            "companyhis", "adminorghis", "positionhis", "jobhis", "billstatus", "auditstatus", "handler", "handletime");
        // The field list includes the history fields companyhis, adminorghis, positionhis and
        // jobhis, because setPersonHisMsg is called on each loaded appeal.
        DynamicObject[] appeals = empAppealApplicationService.query(appealFields, cerAppealIds.toArray());
        // With no reason variable set, the default is null, so the refuse opinion on every appeal
        // is cleared.
        String refuseOpinion = operateOption.getVariableValue("reason", null);
        for (DynamicObject appeal : appeals) {
            appeal.set("dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber()); // 已处理
            appeal.set("appealstatus", EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber()); // 申诉后驳回
            appeal.set("actvstatus", null);
            appeal.set("refuseopinion", refuseOpinion);
            // The user id and time are read for each appeal, so handle times in one batch can
            // differ slightly.
            appeal.set("handler", RequestContext.get().getCurrUserId());
            appeal.set("handletime", new Date());
            appeal.set("billstatus", "F");
            appeal.set("auditstatus", "F");
            CommUtils.setPersonHisMsg(appeal);
        }
        // Saving is skipped when no appeal was found for the batch.
        if (appeals.length > 0) {
            empAppealApplicationService.save(appeals);
        }

        // 人员沟通单中所有未处理的提交状态全部变更为已放弃
        DynamicObject[] allCommArrays = appealCommService.queryCommByAppealIds(
            String.join(",", "commstatus", "billstatus", "auditstatus"), cerAppealIds);
        // Only bills in SUBMIT_NO are changed, to HAS_ABANDON with bill and audit status "B".
        Arrays.stream(allCommArrays).filter(commBill ->
                AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commBill.getString("commstatus")))
            .forEach(bill -> {
                bill.set("commstatus", AppealCommStatusEnum.HAS_ABANDON.getNumber());
                bill.set("billstatus", AuditStatusEnum.SUBMIT.getCode());
                bill.set("auditstatus", AuditStatusEnum.SUBMIT.getCode());
            });
        // The whole array is passed to updateDates, including bills whose state was not changed.
        appealCommService.updateDates(allCommArrays);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        final MessageService messageService = new MessageService();
        Arrays.stream(args.getDataEntities()).forEach(dataEntity -> {
            String appealId = String.valueOf(dataEntity.getLong("cerappeal.id"));
            try {
                // The workflow is looked up with the appeal id as business key, and only a process
                // that is still running is abandoned.
                if (WorkflowServiceHelper.inProcess(appealId)) {
                    WorkflowServiceHelper.abandonByBusienssKey(appealId);
                }
            } catch (WFEngineException exception) {
                LOG.error("AppealDealRefuseOp abandonByBusienssKey error, appealId: {}", appealId, exception);
            }
            // 申诉处理不通过消息
            messageService.sendTemplateMessageWithEmployeeId(
                dataEntity.getLong("cerappeal.id"),
                dataEntity.getLong("employee.id"), "caqm_cerappealbill", "caqm_cantdeal");
        });
    }
}
