/*
 * Guards the appeal-process save by adding the appeal handling-status check and the required
 * appeal-result check to the base class validators, without changing any data itself.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.CerResultValidator;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

/**
 * @Description 申诉过程保存校验
 */
public final class AppealDealValidateOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 申诉单处理状态校验
        e.addValidator(new AppealDealStatusValidator());

        // 申诉结果必填
        e.addValidator(new CerResultValidator());
    }
}
