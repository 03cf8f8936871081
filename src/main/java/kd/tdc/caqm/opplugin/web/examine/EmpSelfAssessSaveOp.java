/*
 * Employee self-assessment save: it only adds EmpSelfAssessStatusValidator to the base validators
 * and changes no data.
 */
package kd.tdc.caqm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.EmpSelfAssessStatusValidator;

/**
 * 员工自评保存
 */
public final class EmpSelfAssessSaveOp extends HRDataBaseOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EmpSelfAssessStatusValidator());

    }




}
