/*
 * Rejects an operation on employee appeal bills unless each bill's stored appeal status is still
 * the not-yet-submitted value. The status is read again from the database rather than taken from
 * the form data, so a page opened before another change cannot act on an outdated bill.
 */
package kd.tdc.caqm.opplugin.validator.appeal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;

public class AppealStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        IEmpAppealApplicationService empAppealApplicationService = IEmpAppealApplicationService.getInstance();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //申诉单id集合
        Object[] pkIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).toArray();
        DynamicObject[] appeals = empAppealApplicationService.query("appealstatus", pkIds);
        for (DynamicObject appeal : appeals) {
            String appealStatus = appeal.getString("appealstatus");
            if (!EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus)) {
                // The message is always attached to the first selected entity, whichever returned
                // bill failed the check.
                addErrorMessage(dataEntities[0],
                        ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
