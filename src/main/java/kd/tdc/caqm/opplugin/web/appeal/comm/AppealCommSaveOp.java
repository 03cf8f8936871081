/*
 * Save operation for appeal communication bills. It only adds the communication status validator
 * after the base validators; the transaction hook just calls the base class, so this plugin
 * changes no field on the bill.
 */
package kd.tdc.caqm.opplugin.web.appeal.comm;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.comm.AppealCommStatusValidator;

/**
 * @Description 申诉沟通单 保存  包含暂存、撤回（打回修改），提交，审核，反审核，反提交事件
 */
public final class AppealCommSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealCommStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
