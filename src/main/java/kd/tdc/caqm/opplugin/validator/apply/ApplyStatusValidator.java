/*
 * Refuses the operation when the bill's stored cerstatus no longer equals SUBMIT_NO's number. This
 * catches a page that was opened before another action changed the bill.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * 单据状态校验
 */
public class ApplyStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validateStatus();
    }

    /**
     * 单据状态
     */
    private void validateStatus() {
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        // Only the first data entity is checked, so at least one must be present; any further
        // entities in the batch are not examined.
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        // The status is read again from the database by id rather than from the submitted form, so
        // a stale page value cannot hide a change.
        DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,cerstatus", bill.getLong("id"));
        // If no stored row is found, the check is skipped and no message is added.
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        String cerStatus = dynamicObject.getString("cerstatus");
        if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
            this.addFatalErrorMessage(this.getDataEntities()[0],
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ApplyStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
        }
    }
}
