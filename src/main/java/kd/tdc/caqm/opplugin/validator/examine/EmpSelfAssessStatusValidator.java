/*
 * Blocks a change to a self-assessment bill when its stored copy, reloaded by id, is already done
 * or stopped, so an edit made on a stale page is rejected with a fatal message. Only the status
 * field is read from storage; the in-memory bill supplies just the id.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.common.enums.certificate.EmpSelfStatusEnum;

/**
 * 校验自评表单的单据状态变更
 *
 */
public class EmpSelfAssessStatusValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        EmpSelfApplicationService empSelfAppService = new EmpSelfApplicationService();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject billInDb = empSelfAppService.queryById("selfassstatus", bill.getLong("id"));
            if (HRObjectUtils.isEmpty(billInDb)) {
                continue;
            }
            String selfAssStatus = billInDb.getString("selfassstatus");
            //若DB中的单据状态已变为完成或终止，提示并不允许修改
            if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(selfAssStatus) || EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(selfAssStatus)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "EmpSelfAssessStatusValidator_0",
                                "tdc-caqm-opplugin", new Object[]{}));
            }
        }
    }
}
