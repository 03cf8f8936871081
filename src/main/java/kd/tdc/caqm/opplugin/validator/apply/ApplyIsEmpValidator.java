/*
 * HR-side submit: refuses every bill that an employee started (isempcer "2" saved or "3"
 * submitted by the employee), using the value carried on the operated bill.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 员工自行发起的申请不可由HR提交
 */
public class ApplyIsEmpValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            String isEmpCer = dataEntity.getDataEntity().getString("isempcer");
            if ("2".equals(isEmpCer) || "3".equals(isEmpCer)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("该申请由员工本人发起，不可在此操作。", "ApplyIsEmpValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
