/*
 * Submits certificate applications. It declares the fields the operation loads and registers three
 * submit validators, which run before the transaction. Inside the transaction it sets each record
 * to in-progress certificate status and submitted audit status, records the current user and time
 * as submitter and modifier, and clears the overdue flag. It also marks each record as an employee
 * certificate and appends the apply-bill node to its activity chain.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.infrastructure.utils.ActvUtils;
import kd.tdc.caqm.common.enums.certificate.AuditStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsEmpValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyRepeatSubmitValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

/**
 * 证书申请 - 提交
 */
public final class ApplySubmitOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base class's key list is extended rather than replaced, so its keys stay loaded
        // alongside every field this operation writes or reads.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "cerstatus", "isempcer", "submiter", "submittime", "actvchain",
                "cerplan", "auditstatus", "isoverdue", "modifytime", "modifier",
                "employee" ,"cerstand" ,"cerlevel"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super first keeps any validators registered by the base class before the submit
        // checks are added.
        super.onAddValidators(e);
        // 提交校验
        e.addValidator(new ApplyStatusValidator());
        e.addValidator(new ApplyIsEmpValidator());
        e.addValidator(new ApplyRepeatSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntitys = e.getDataEntities();
        // With no selected entities, no record is changed.
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            // 状态流转
            dataEntity.set("cerstatus", CerStatusEnum.CER_IN.getNumber());
            dataEntity.set("auditstatus", AuditStatusEnum.SUBMIT.getCode());

            // Submitter and modifier are both taken from the current request context, so they
            // always name the same user.
            dataEntity.set("submiter", RequestContext.get().getCurrUserId());
            // A separate Date is created for submittime and modifytime, so the two may differ by a
            // few milliseconds.
            dataEntity.set("submittime", new Date());
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // 在员工证书
            dataEntity.set("isempcer", "1");
            // 活动链追加申请单节点
            String actvChain = ActvUtils.addNode(dataEntity.getString("actvchain"), "caqm_cerapplybill");
            // The current chain is read before it is overwritten, so each submit adds the node to
            // the existing chain instead of replacing it.
            dataEntity.set("actvchain", actvChain);
        }
    }
}
