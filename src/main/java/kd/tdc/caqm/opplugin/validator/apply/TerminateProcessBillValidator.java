/*
 * Refuses terminating a bill's workflow unless its stored cerstatus equals CER_IN's number. This
 * stops a page opened before the status changed from terminating a flow that is no longer running.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * @Description 终止表单流程校验
 */
public class TerminateProcessBillValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validateStatus();
    }

    /**
     * 单据状态《认证中》校验
     */
    private void validateStatus() {
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        // Only the first data entity is checked, so at least one must be present; others in the
        // batch are not examined.
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        // The status comes from a fresh query by id, not from the form values sent with the
        // operation.
        DynamicObject dynamicObject = APPLY_SERVICE.queryApplyById("id,cerstatus", bill.getLong("id"));
        // When no stored row exists, the bill passes without a message.
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        String cerStatus = dynamicObject.getString("cerstatus");
        if (!CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
            this.addFatalErrorMessage(this.getDataEntities()[0],
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "TerminateProcessBillValidator_0", "tdc-caqm-opplugin", new Object[0]));
        }
    }
}
