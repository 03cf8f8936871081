/*
 * Keeps the base validators and adds the submit validator; this class adds no transaction step.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.opplugin.validator.publicity.PublicitySubmitCheckValidator;

public final class PublicitySubmitCheckOp extends HRDataBaseOp implements PublicityConstants {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PublicitySubmitCheckValidator());
    }

}
