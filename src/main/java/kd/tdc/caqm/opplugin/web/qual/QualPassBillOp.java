/*
 * Marks qualification examine bills as passed. The extra fields are loaded first and a
 * QualExamineBillValidator is registered. The operation is cancelled before its transaction when
 * the caller sets the option variable isopcancel to "1". Otherwise, inside the transaction, each
 * bill gets the caller's opinion, the done status, the pass result and billstatus "C". Each bill
 * also records the current user and time as modifier and modify time.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.enums.certificate.QualExamResultEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

public final class QualPassBillOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the listed fields are loaded, so these keys are appended to make every field
        // written in beginOperationTransaction available on the data entities.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("qualhandler", "qualresult", "qualstatus", "qualopinion",
            "qualrejectreason", "billstatus", "modifytime", "modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineBillValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // A missing variable gives null, which never equals "1", so the operation goes ahead
        // unless the caller explicitly asks to cancel.
        final String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption operateOption = this.getOption();
        // One timestamp is taken before the loop so every bill in the batch gets the same
        // modifytime.
        Date date = new Date();
        for (final DynamicObject dataEntity : dataEntities) {
            // The opinion comes from the operation option, not from the bill, so every bill in one
            // call gets the same text.
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
            dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_PASS.getNumber());
            dataEntity.set("billstatus", "C");
            dataEntity.set("modifytime", date);
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}
