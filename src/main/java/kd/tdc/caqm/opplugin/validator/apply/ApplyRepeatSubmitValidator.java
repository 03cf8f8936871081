/*
 * Refuses a certification application when the same employee already has a workflow running for
 * that standard, or already holds a record for that standard and level. Each entity is checked on
 * its own through two service calls. Setting the option variable allowRepeatSubmit to "1" skips
 * every check.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;

/**
 * 重复提交校验
 */
public class ApplyRepeatSubmitValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        RecordApplicationService RECORD_SERVICE = new RecordApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        // Any value other than "1", including an absent one, keeps the checks on.
        String allowRepeatSubmit = this.getOption().getVariables().get("allowRepeatSubmit");
        if ("1".equals(allowRepeatSubmit)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long employeeId = dataEntity.getLong("employee.id");
            long cerStandId = dataEntity.getLong("cerstand.id");
            String cerStandName = dataEntity.getString("cerstand.name");
            long cerLevelId = dataEntity.getLong("cerlevel.id");
            String cerLevelName = dataEntity.getString("cerlevel.name");
            // The workflow check uses only employee and standard, so an open flow for any level of
            // the standard blocks the bill.
            boolean inWorkFlow = APPLY_SERVICE.checkCreApplyIsInWorkFlow(employeeId, cerStandId);
            if (inWorkFlow) {
                this.addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("已存在“{0}”的认证申请流程，请勿重复发起。", "ApplyRepeatSubmitValidator_0", "tdc-caqm-opplugin", new Object[]{cerStandName}));
            } else {
                // This check runs only when no workflow was found, so each entity gets at most one
                // message. Because it also takes the level, a record at a different level does not
                // block.
                boolean existCerRecord = RECORD_SERVICE.checkCreApplyIsRepeatSubmit(employeeId, cerStandId, cerLevelId);
                if (existCerRecord) {
                    this.addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("已有“{0}{1}”的任职资格，请勿重复发起。", "ApplyRepeatSubmitValidator_1", "tdc-caqm-opplugin", new Object[]{cerStandName, cerLevelName}));
                }
            }
        }
    }
}
