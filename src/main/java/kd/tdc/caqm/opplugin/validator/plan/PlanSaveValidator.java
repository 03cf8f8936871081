/*
 * Before a plan is saved, stored plans are re-read by id from caqm_cerplan; a plan whose stored
 * schedule status is started or stopped is refused, because the save resets it to not started.
 * New plans (id 0) pass.
 */
package kd.tdc.caqm.opplugin.validator.plan;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;

/**
 * 保存校验
 */
public class PlanSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Object[] ids = Arrays.stream(dataEntities)
                .map(e -> e.getDataEntity().getLong("id"))
                .filter(id -> id != 0)
                .toArray();
        if (ids.length == 0) {
            return;
        }
        Map<Long, DynamicObject> dbPlanMap = Arrays.stream(new HRBaseServiceHelper("caqm_cerplan").loadDynamicObjectArray(ids))
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (v1, v2) -> v1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dbPlan = dbPlanMap.get(dataEntity.getDataEntity().getLong("id"));
            if (dbPlan == null) {
                continue;
            }
            String status = dbPlan.getString("scdustatus");
            if (ScheduleStatusEnum.HAS_START.getCode().equals(status) || ScheduleStatusEnum.HAS_STOP.getCode().equals(status)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("当前计划已启动或终止，不可修改。", "PlanSaveValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }
    }
}
