/*
 * Employee self-assessment submit: after the status validator passes, it marks the bill as
 * self-assessed and done, and stamps the modify time and user.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.enums.certificate.EmpSelfStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.EmpSelfAssessStatusValidator;

/**
 * 员工自评提交
 */
public final class EmpSelfAssessSubmitOp extends HRDataBaseOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EmpSelfAssessStatusValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("isselfemp", "1");
            // 提交单据状态
            dataEntity.set("selfassstatus", EmpSelfStatusEnum.EMPSELF_DONE.getNumber());
            dataEntity.set("modifytime",new Date());
            // The modifier is the current request's user id, not the bill owner.
            dataEntity.set("modifier",RequestContext.get().getCurrUserId());
        }

    }


}
