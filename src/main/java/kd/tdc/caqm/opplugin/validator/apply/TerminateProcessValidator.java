/*
 * Refuses termination for every bill in the batch whose cerstatus is not CER_IN's number, adding
 * one message for each bill that fails.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * @Description 终止表单流程校验
 */
public class TerminateProcessValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validateStatus();
    }

    /**
     * 单据状态《认证中》校验
     */
    private void validateStatus() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The status is taken from the entity as submitted, not queried again, so every entity
            // in the batch is checked using the value the page sent.
            String cerStatus = bill.getString("cerstatus");
            if (!CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("只可终止认证流程中的单据。", "TerminateProcessValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
