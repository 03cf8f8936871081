/*
 * Guards the plan terminate operation: every bill whose in-memory schedule status is not the
 * started code gets a fatal error, so terminate is allowed from exactly one state.
 */
package kd.tdc.caqm.opplugin.validator.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;

/**
 * 终止服务
 */
public class PlanTerminateValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            //当前操作的管理单据
            DynamicObject bill = dataEntity.getDataEntity();
            //计划状态
            String scduStatus = bill.getString("scdustatus");
            //只有已启动的计划可终止
            if (!ScheduleStatusEnum.HAS_START.getCode().equals(scduStatus)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("只可终止状态为“已启动”的认证计划。", "PlanTerminateValidator_0",
                                "tdc-caqm-opplugin", new Object[]{}));
            }
        }
    }
}
