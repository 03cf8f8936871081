/*
 * Rejects appeals that are being dealt with. It checks their handling status, stops and deletes
 * every communication record linked to the selected appeals, then resets each appeal to the
 * not-submitted state with the reject reason recorded. The reason arrives as JSON in the operation
 * option rejectParams. The appeal ids come from each row's cerappeal.id, and that one id list
 * drives both the communication lookup and the appeal query. Communication cleanup therefore
 * happens before the appeals are saved, within the same transaction.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.service.AppealCommDomainService;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

/**
 * 申诉单-处理-驳回
 */
public final class AppealDealRejectOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds commers to the keys the platform already requested rather than replacing them.
        fieldKeys.addAll(Lists.newArrayList(
                "commers"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 申诉单处理状态校验
        e.addValidator(new AppealDealStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // 获取通过参数传递到后端的 rejectReason
        OperateOption operateOption = this.getOption();
        // With a null default, a call without rejectParams leaves rejectReason null, so
        // rejectopinion is cleared rather than filled.
        String rejectParams = operateOption.getVariableValue("rejectParams", null);
        Object rejectReason = null;
        if (HRStringUtils.isNotEmpty(rejectParams)) {
            Map<Object, Map> rejectParamsMaps = SerializationUtils.fromJsonString(rejectParams, Map.class);
            // rejectParams is a JSON object whose values are maps, and only the first value's
            // reason entry is used; for example {"k":{"reason":"late"}} gives late.
            rejectReason = rejectParamsMaps.values().iterator().next().get("reason");
        }

        // 获取当前操作的所有数据实体
        DynamicObject[] dataEntities = args.getDataEntities();

        // 初始化服务实例
        IEmpAppealApplicationService empAppealApplicationService = IEmpAppealApplicationService.getInstance();
        MsgMaintainApplicationService msgService = new MsgMaintainApplicationService();
        AppealCommDomainService commService = new AppealCommDomainService();

        // 收集申诉单ID
        List<Long> appealIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // The operation rows are deal records and reach the appeal through cerappeal.id, so
            // every later query is keyed by these ids, not by the row ids.
            appealIds.add(dataEntity.getLong("cerappeal.id"));
        }

        // 批量处理通讯记录
        DynamicObject[] allCommObjs = commService.queryCommByAppealIds("id", appealIds);
        if (HRArrayUtils.isNotEmpty(allCommObjs)) {
            Set<Long> delAppealCommIds = new HashSet<>(allCommObjs.length);
            for (DynamicObject appealComm : allCommObjs) {
                long appealCommId = appealComm.getLong("id");
                delAppealCommIds.add(appealCommId);
                // 消息通讯停发
                msgService.dismissingMsg(appealCommId, "caqm_appealcommbill", "caqm_appealcomm");
            }
            // 删除通讯记录
            if (CollectionUtils.isNotEmpty(delAppealCommIds)) {
                // The set drops repeated ids, so each communication record is passed to delete
                // once.
                commService.delete(delAppealCommIds.toArray());
            }
        }

        // 重置申诉单状态
        String appealFields = String.join(",", "appealstatus", "appealtime", "rejectopinion", "actvstatus", "dealstatus", "billstatus", "auditstatus");
        // Loads only the fields that the loop below resets.
        DynamicObject[] appeals = empAppealApplicationService.query(appealFields, appealIds.toArray());
        for (DynamicObject appeal : appeals) {
            // 状态：未提交
            appeal.set("appealstatus", EmpAppealStatusEnum.SUBMIT_NO.getNumber());
            appeal.set("appealtime", null);
            appeal.set("rejectopinion", rejectReason);
            appeal.set("actvstatus", null);
            appeal.set("dealstatus", null);
            // Bill status and audit status are both set to the code G alongside the not-submitted
            // appeal status, while appeal time, activity status and deal status are cleared.
            appeal.set("billstatus", "G");
            appeal.set("auditstatus", "G");
        }

        // Skips the save call when no appeal matched the collected ids.
        if (appeals.length > 0) {
            empAppealApplicationService.save(appeals);
        }
    }
}
