/*
 * Employee-side save and submit: refuses every bill that HR started (isempcer "1"), using the
 * value carried on the operated bill. New bills carry no isempcer and pass.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * HR发起的申请不可由员工操作
 */
public class ApplyIsHrValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if ("1".equals(dataEntity.getDataEntity().getString("isempcer"))) {
                this.addFatalErrorMessage(dataEntity, getRefuseMessage());
            }
        }
    }

    protected String getRefuseMessage() {
        return ResManager.loadKDString("该申请由HR发起，不可操作。", "ApplyIsHrValidator_0", "tdc-caqm-opplugin", new Object[0]);
    }
}
