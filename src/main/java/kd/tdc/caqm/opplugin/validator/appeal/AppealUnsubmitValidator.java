/*
 * Checks each selected appeal bill against freshly queried stored values before the operation goes
 * ahead. A bill must still be in the appealed state, and its handling status must still be the
 * not-yet-submitted value. Both fields come from one batch query keyed by the bills' primary keys.
 * The two checks are independent: a bill that is appealed but already being handled gets only the
 * first message, and a bill in any other appeal status gets only the second.
 */
package kd.tdc.caqm.opplugin.validator.appeal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealDealStatusEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;

public class AppealUnsubmitValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        validateStatus();
    }


    private void validateStatus() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Object[] pkValues = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getBillPkId)
                .toArray();

        DynamicObject[] appeals = IEmpAppealApplicationService
                .getInstance().query("appealstatus,dealstatus", pkValues);
        for (DynamicObject dynamicObject : appeals) {
            String appealStatus = dynamicObject.getString("appealstatus");
            String dealStatus = dynamicObject.getString("dealstatus");
            // 已申诉，申诉申请已被受理
            if (EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus)
                    && !AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(dealStatus)) {
                // This error and the one below are both attached to the first selected entity,
                // whatever returned record triggered them.
                addErrorMessage(dataEntities[0],
                        ResManager.loadKDString("申诉申请已被受理，不可撤销。",
                                "AppealUnsubmitValidator_0",
                                "tdc-caqm-opplugin",
                                new Object[0]));
            }
            // 申诉状态不是已申诉 单据已发生变更
            if (!EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus)) {
                addErrorMessage(dataEntities[0],
                        ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                                "AppealUnsubmitValidator_1",
                                "tdc-caqm-opplugin",
                                new Object[0]));
            }


        }


    }

}
