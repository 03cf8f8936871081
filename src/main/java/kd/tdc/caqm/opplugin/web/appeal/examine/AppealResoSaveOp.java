/*
 * Save operation for appeal resolution bills: it only adds the resolution status validator, so
 * bills that fail its status check are rejected, and the transaction hook keeps the base
 * behaviour.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealResoStatusValidator;

/**
 * <p>申诉决议保存</p>
 *
 */
public final class AppealResoSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealResoStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
