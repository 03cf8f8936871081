/*
 * Save operation for appeal exam bills: it only adds the exam status validator, so bills that fail
 * the status check are rejected before saving, and the transaction hook keeps the base behaviour.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealExamStatusValidator;

/**
 * <p>申诉评审保存</p>
 *
 */
public final class AppealExamSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealExamStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
