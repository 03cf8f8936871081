/*
 * Starts exam schedule bills. If the option variable isopcancel is 1, the operation is cancelled
 * before its transaction. Otherwise each bill records how many applications reference it, moves to
 * the started schedule status and is flagged as running with status C. Each bill also gets the
 * current user and a shared timestamp as modifier and modify time.
 */
package kd.tdc.caqm.opplugin.web.plan;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.certificate.service.CerApplyQueryHelper;
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;
import kd.tdc.caqm.opplugin.validator.plan.PlanStartValidator;

/**
 * description:  考试安排 操作-启动
 */
public final class PlanStartOp extends HRDataBaseOp {

    /**
     * 填充服务字段 更新当前对象的状态字段，使它们可以进行值比较等操作
     *
     * @param e 展开属性预处理事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the status, run flag, application count, certificate standard and admin org
        // entries so that the validator and the transaction step can read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("scdustatus",
                "isrun",
                "applynumber",
                "cerstandardentry.cerstand",
                "adminorgentry"
        ));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 添加校验器
     *
     * @param e 添加校验器事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PlanStartValidator());
    }

    /**
     * 配置取消参数
     *
     * @param e 操作前事务执行事件对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        // Only the exact string 1 cancels; a missing variable or any other value lets the
        // operation go on.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    /**
     * 更新申请单个数、执行状态、是否启动状态字段
     *
     * @param e 操作开始事务事件对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntitys = e.getDataEntities();
        Date date = new Date();
        for (DynamicObject schBill : dataEntitys) {
            //统计申请单数量
            int applyBillNum = CerApplyQueryHelper.countApplyBySchedule(schBill.getLong("id"));
            // A count of 0 leaves the stored application number unchanged instead of writing 0.
            if (applyBillNum > 0) {
                schBill.set("applynumber", applyBillNum);
            }
            schBill.set("scdustatus", ScheduleStatusEnum.HAS_START.getCode());
            schBill.set("isrun", "1");
            schBill.set("status", "C");
            schBill.set("modifier", RequestContext.get().getCurrUserId());
            schBill.set("modifytime", date);
        }
    }
}
