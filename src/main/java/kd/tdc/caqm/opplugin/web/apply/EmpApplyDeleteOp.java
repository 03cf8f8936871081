/*
 * Deletes certification applications. It loads `cerstatus` and `isempcer`, then registers a delete
 * validator and an HR validator. Before the transaction, it cancels the operation when the option
 * variable "isopcancel" is "1". Otherwise, inside the transaction, it blanks `cerstatus` on every
 * entity and passes the whole batch to `updateApplyDates`.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.opplugin.validator.apply.ApplyDeleteValidator;
import kd.tdc.caqm.opplugin.validator.apply.EmpApplyIsHRValidator;

public final class EmpApplyDeleteOp extends HRDataBaseOp {
    // 在该插件操作执行前，需要对后续校验或操作中，需要用到的属性进行赋值
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Keys are appended to whatever the framework already requested; nothing here removes
        // duplicates.
        final List<String> fieldKeys = e.getFieldKeys();
        // 要取的字段
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer"));
        // 赋值回去
        e.setFieldKeys(fieldKeys);
    }

    // 在该插件操作执行前，会加载进来的校验器校验器，将根据校验结果，回滚当前操作
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyDeleteValidator());
        e.addValidator(new EmpApplyIsHRValidator());
    }

    /**
     * 取消后续操作
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final OperateOption operateOption = this.getOption();
        // The variable defaults to null, so an absent variable or any value other than "1" lets
        // the delete proceed.
        final String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final ApplyApplicationService applyService = new ApplyApplicationService();
        final DynamicObject[] dataEntitys = e.getDataEntities();
        // Unlike the save and submit plugins, every entity in the batch is changed, not just the
        // first.
        for (final DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("cerstatus", "");
        }
        // This call runs after the loop, so it receives the entities with `cerstatus` already
        // cleared.
        applyService.updateApplyDates(dataEntitys);
    }

}
