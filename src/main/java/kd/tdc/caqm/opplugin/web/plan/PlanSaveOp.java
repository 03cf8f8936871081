/*
 * Saves exam schedule bills. After the save validator runs, every saved bill is reset to the
 * not-started schedule status, given status C and stamped with the current user and one shared
 * timestamp.
 */
package kd.tdc.caqm.opplugin.web.plan;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;
import kd.tdc.caqm.opplugin.validator.plan.PlanSaveValidator;

/**
 * description: 考试安排 操作-保存
 */
public final class PlanSaveOp extends HRDataBaseOp {
    /**
     * 添加操作校验器
     *
     * @param args 添加校验器事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new PlanSaveValidator());
    }

    /**
     * 更新执行状态字段为未开始
     *
     * @param args 操作开始事务事件对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        final DynamicObject[] dataEntitys = args.getDataEntities();
        // The timestamp is taken once before the loop, so every bill in the batch gets the same
        // modify time.
        Date date = new Date();
        for (DynamicObject schBill : dataEntitys) {
            schBill.set("scdustatus", ScheduleStatusEnum.NO_START.getCode());
            schBill.set("modifier", RequestContext.get().getCurrUserId());
            schBill.set("status", "C");
            schBill.set("modifytime", date);
        }
    }
}
