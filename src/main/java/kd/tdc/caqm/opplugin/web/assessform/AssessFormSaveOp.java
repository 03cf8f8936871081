/*
 * Save operation for the assessment form: after the base class registers its validators, it adds a
 * score validator and then an option validator, so a save is checked by both.
 */
package kd.tdc.caqm.opplugin.web.assessform;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.assessform.AssessFormOptionValidator;
import kd.tdc.caqm.opplugin.validator.assessform.AssessFormScoreValidator;

/**
 * 考核表单-保存插件
 */
public final class AssessFormSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验分值
        e.addValidator(new AssessFormScoreValidator());
        // 校验选项
        e.addValidator(new AssessFormOptionValidator());
    }
}
