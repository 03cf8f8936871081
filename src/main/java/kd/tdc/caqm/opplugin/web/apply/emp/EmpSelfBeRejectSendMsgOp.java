/*
 * Runs when an employee's self-submitted application is rejected. It loads the activity chain,
 * employee, submitter, overdue flag and modifier fields. Inside the transaction, it resets
 * `isoverdue` to "0" on every entity in the batch and stamps the modifier and modify time with the
 * current user and time.
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class EmpSelfBeRejectSendMsgOp extends HRDataBaseOp {
    // 在该插件操作执行前，需要对后续校验或操作中，需要用到的属性进行赋值
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // "employee.id" and "submiter.id" are requested as nested properties rather than whole
        // references.
        final List<String> fieldKeys = e.getFieldKeys();
        // 要取的字段
        fieldKeys.addAll(Lists.newArrayList("actvchain", "employee.id", "submiter.id", "isoverdue", "modifytime", "modifier"));
        // 赋值回去
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntitys = e.getDataEntities();

        // Every entity is updated, not only the first.
        for (final DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("isoverdue", "0");

            dataEntity.set("modifytime", new Date());

            // The user id is read from `RequestContext` on each pass, giving all entities the same
            // modifier.
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
    }

}
