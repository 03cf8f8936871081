/*
 * Keeps the base validators and adds a status validator set to the PUBLICITY_DOING bill status;
 * this class adds no transaction step.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicBillStatusEnum;
import kd.tdc.caqm.opplugin.validator.publicity.PublicityManageStatusCheckValidator;

public final class PublicityDoneCheckOp extends HRDataBaseOp implements PublicityConstants {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PublicityManageStatusCheckValidator(PublicBillStatusEnum.PUBLICITY_DOING.getNumber()));
    }
}
