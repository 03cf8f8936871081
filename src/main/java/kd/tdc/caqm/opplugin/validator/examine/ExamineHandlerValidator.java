/*
 * Re-reads the first selected review bill and refuses the operation when its stored handler is not
 * the current user. A bill with no stored row passes.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;

/**
 * 校验评审处理人
 */
public class ExamineHandlerValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        DynamicObject dbBill = new ExamineApplicationService().queryOneById("id,handler", bill.getLong("id"));
        if (HRObjectUtils.isEmpty(dbBill)) {
            return;
        }
        if (dbBill.getLong("handler.id") != RequestContext.get().getCurrUserId()) {
            this.addFatalErrorMessage(this.getDataEntities()[0],
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineHandlerValidator_0",
                            "tdc-caqm-opplugin", new Object[0]));
        }
    }
}
