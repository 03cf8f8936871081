/*
 * Guards the plan start operation using the schedule status already on each in-memory bill,
 * without rereading storage, and flags every bill that is already started or stopped.
 */
package kd.tdc.caqm.opplugin.validator.plan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;

/**
 * 启动服务
 */
public class PlanStartValidator extends HRDataBaseValidator {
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
            if (ScheduleStatusEnum.HAS_START.getCode().equals(bill.getString("scdustatus"))
                    || ScheduleStatusEnum.HAS_STOP.getCode().equals(bill.getString("scdustatus"))
            ) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("当前计划已启动或终止。", "PlanStartValidator_0",
                                "tdc-caqm-opplugin", new Object[]{}));
            }

        }
    }
}
