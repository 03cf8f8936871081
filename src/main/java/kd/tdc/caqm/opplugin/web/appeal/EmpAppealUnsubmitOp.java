/*
 * Withdraw operation for employee appeal bills. It returns each bill to the not-submitted appeal
 * state, clears its activity and handling status, and resets bill and audit status to "A". In the
 * same transaction it deletes every linked communication bill still in the SUBMIT_NO state and
 * dismisses the message sent for each one. In endOperationTransaction it revokes, in one batch
 * call, the activities of all withdrawn bills, with the current user as operator.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.AuditStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.AppealUnsubmitValidator;
import kd.tdc.tdcs.bussiness.infrastructure.client.activity.service.IActiveService;

/**
 * @Description 人员申诉单-撤回保存
 */
public final class EmpAppealUnsubmitOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("appealstatus", "dealstatus", "billstatus", "auditstatus",
            "actvstatus", "rejectopinion", "billstatus", "auditstatus", "handler", "handletime"));
    }

    /**
     * 添加操作校验器, 申诉有申诉沟通记录,无发放记录 不允许撤销
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator is the only check added beyond the base ones.
        e.addValidator(new AppealUnsubmitValidator());
    }

    /**
     * 开启事务后触发，此阶段可对数据集合进行有效性合法性校验
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        AppealCommApplicationService appealCommApplicationService = new AppealCommApplicationService();
        MsgMaintainApplicationService msgMaintainApplicationService = new MsgMaintainApplicationService();
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("appealstatus", EmpAppealStatusEnum.SUBMIT_NO.getNumber());
            // Activity and handling status are set to null, not to an enum value, so both fields
            // are left empty.
            dataEntity.set("actvstatus", null);
            dataEntity.set("dealstatus", null);
            dataEntity.set("billstatus", AuditStatusEnum.SAVE.getCode());
            dataEntity.set("auditstatus", AuditStatusEnum.SAVE.getCode());

            String rejectOpinion = dataEntity.getString("rejectopinion");
            // Handler and handle time are kept only when the bill has a reject opinion, so a bill
            // that was rejected earlier still shows who handled it and when; with an empty opinion
            // both fields are cleared.
            if (HRStringUtils.isEmpty(rejectOpinion)) {
                dataEntity.set("handler", null);
                dataEntity.set("handletime", null);
            }
        }
        // 删除未提交的申诉沟通单，并撤销其消息
        List<Long> appealIds = Arrays.stream(dataEntities).map(d -> d.getLong("id"))
            .collect(Collectors.toList());
        // One query loads only commstatus for the communication bills of all appeals in the batch.
        // Only those still in SUBMIT_NO are picked; bills in any other state are kept.
        DynamicObject[] commArrays = appealCommApplicationService.queryCommByAppealIds("commstatus", appealIds);
        List<Long> commIdList = Arrays.stream(commArrays).filter(commBill ->
            AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commBill.getString("commstatus")))
            .map(commBill -> commBill.getLong("id")).collect(Collectors.toList());
        // Deletion and message dismissal use the same id list, so each deleted communication bill
        // also has its message dismissed, using the caqm_appealcommbill and caqm_appealcomm keys.
        appealCommApplicationService.delete(commIdList.toArray());
        for (Long commId : commIdList) {
            msgMaintainApplicationService.dismissingMsg(commId, "caqm_appealcommbill", "caqm_appealcomm");
        }
    }

    /**
     * 批量撤销申诉单关联的活动
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Ids are turned into strings because batchRevocation takes a list of string bill ids;
        // every bill in the batch is included.
        List<String> bizBillIds = Arrays.stream(e.getDataEntities()).
            map(dy -> dy.getString("id")).
            collect(Collectors.toList());
        IActiveService.getInstance().batchRevocation(bizBillIds, RequestContext.get().getCurrUserId());
    }
}
