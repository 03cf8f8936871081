/*
 * Terminates exam schedule bills. Like start, it is cancelled when the isopcancel option is 1.
 * Otherwise it sets each bill to the stopped schedule status, clears the run flag to 0 and stamps
 * the modifier and modify time. Unlike start and save, it leaves the bill status field unchanged.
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
import kd.tdc.caqm.common.enums.baseconfig.ScheduleStatusEnum;
import kd.tdc.caqm.opplugin.validator.plan.PlanTerminateValidator;

/**
 * description: 考试安排 操作-终止
 */
public final class PlanTerminateOp extends HRDataBaseOp {

    /**
     * 填充服务字段
     * 更新当前对象的状态字段，使它们可以进行值比较等操作
     *
     * @param e 展开属性预处理事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // scdustatus and isrun are loaded so that the terminate validator can read them before the
        // transaction step overwrites both.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("scdustatus",
                "isrun"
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
        e.addValidator(new PlanTerminateValidator());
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
        // Only the value 1 cancels; null or any other value lets termination go on.
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    /**
     * 更新执行状态、是否启动状态、修改人、修改时间字段
     *
     * @param e 操作开始事务事件对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntitys = e.getDataEntities();
        Date date = new Date();
        // The user id and the time are read once and shared by every bill in the batch.
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject schBill : dataEntitys) {
            schBill.set("scdustatus", ScheduleStatusEnum.HAS_STOP.getCode());
            schBill.set("isrun", "0");
            schBill.set("modifier", currUserId);
            schBill.set("modifytime", date);
        }
    }
}
