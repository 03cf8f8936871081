/*
 * Allows employee appeal bills to be deleted only while each bill, as held in the operation's own
 * data and not re-queried, meets two conditions. Its appeal status must be not-yet-submitted and
 * its bill status must be the saved value. Each bill is checked on its own, and any error is fatal
 * and attached to that bill.
 */
package kd.tdc.caqm.opplugin.validator.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.AuditStatusEnum;

/**
 * 员工申诉单删除校验器
 */
public class EmpAppealDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateDeleteCondition();
    }

    /**
     * 验证删除条件
     * - 申诉状态必须为"待提交"(SUBMIT_NO)
     * - 单据状态必须为"暂存"(SAVE)
     */
    private void validateDeleteCondition() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            // 校验1：申诉状态必须为"待提交"(SUBMIT_NO)
            String appealStatus = bill.getString("appealstatus");
            if (!EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus)) {
                addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("删除失败，仅可删除待提交的单据。", 
                        "EmpAppealDeleteValidator_0",
                        "tdc-caqm-opplugin", 
                        new Object[0]));
                // Moving straight to the next bill means a bill that breaks both rules reports
                // only the appeal-status message, never both.
                continue;
            }

            // 校验2：单据状态必须为"暂存"(SAVE)
            String billStatus = bill.getString("billstatus");
            // Bill status is compared with the enum's code, whereas the appeal status above is
            // compared with its number.
            if (!AuditStatusEnum.SAVE.getCode().equals(billStatus)) {
                addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("该单据已经发起过流程，不可删除。", 
                        "EmpAppealDeleteValidator_1",
                        "tdc-caqm-opplugin", 
                        new Object[0]));
            }
        }
    }
}
