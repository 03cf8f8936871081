/*
 * Rejects an operation on an appeal resolution bill once the first selected bill's stored
 * appealresostatus is no longer the awaiting-resolution value. The record is queried by that
 * bill's primary key with only id and status loaded. An empty selection or a missing record
 * returns without adding any error.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;

public class AppealResoStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        IAppealResoApplicationService APPEALRESO_SERVICE = IAppealResoApplicationService.getInstance();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Returning here on an empty array means the index-zero access below is never reached
        // without an entity.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        DynamicObject appealResoDy = APPEALRESO_SERVICE.queryOne("id,appealresostatus", dataEntities[0].getBillPkId());
        if (HRObjectUtils.isEmpty(appealResoDy)) {
            return;
        }
        String resoStatus = appealResoDy.getString("appealresostatus");
        if (!AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) { // 单据已被处理 不是待决议
            // Other selected bills are not checked, and the fatal error goes on the first entity
            // only.
            addFatalErrorMessage(dataEntities[0],
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                            "AppealResoStatusValidator_0",
                            "tdc-caqm-opplugin", new Object[0]));
        }
    }

}
