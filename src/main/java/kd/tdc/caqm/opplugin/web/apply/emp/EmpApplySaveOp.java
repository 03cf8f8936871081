/*
 * Saves an employee's own certification application. It loads `cerstatus` and `isempcer`, and
 * checks the application status and HR rules through two validators. Inside the transaction, it
 * marks the first entity as not submitted and sets `isempcer` to "2".
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsHrValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

public final class EmpApplySaveOp extends HRDataBaseOp {
    // 在该插件操作执行前，需要对后续校验或操作中，需要用到的属性进行赋值
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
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
        // A failure from either validator rolls the operation back before
        // `beginOperationTransaction` runs.
        e.addValidator(new ApplyStatusValidator());
        e.addValidator(new ApplyIsHrValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 设置认证状态
        final DynamicObject[] dataEntitys = e.getDataEntities();
        // An empty batch is left untouched. Otherwise only the first entity is changed; any others
        // are saved as they arrived.
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }

        // 获取申请单数据
        final DynamicObject dataEntity = dataEntitys[0];

        // 认证状态改为未提交
        dataEntity.set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());

        // 设置自行申请标识
        dataEntity.set("isempcer", "2");

    }

}
