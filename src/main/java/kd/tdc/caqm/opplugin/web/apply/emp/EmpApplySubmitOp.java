/*
 * Submits an employee's own certification application. It loads the fields it will later write,
 * then runs the status, HR and repeat-submit validators. Inside the transaction, only the first
 * entity is changed: its status becomes CER_IN and the current user and time are stamped as
 * submitter and modifier. It also appends "caqm_empapplybill" to the activity chain, sets
 * `isempcer` to "3" and resets `isoverdue` to "0".
 */
package kd.tdc.caqm.opplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.infrastructure.utils.ActvUtils;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.opplugin.validator.apply.ApplyIsHrValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyRepeatSubmitValidator;
import kd.tdc.caqm.opplugin.validator.apply.ApplyStatusValidator;

public final class EmpApplySubmitOp extends HRDataBaseOp {
    // 在该插件操作执行前，需要对后续校验或操作中，需要用到的属性进行赋值
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Every field written in `beginOperationTransaction` is listed here so it is loaded before
        // being set.
        final List<String> fieldKeys = e.getFieldKeys();
        // 要取的字段
        fieldKeys.addAll(Lists.newArrayList("cerstatus", "isempcer", "submiter", "submittime", "actvchain",
                "cerplan", "isoverdue", "modifytime", "modifier", "employee", "cerstand", "cerlevel"));
        // 赋值回去
        e.setFieldKeys(fieldKeys);
    }

    // 在该插件操作执行前，会加载进来的校验器校验器，将根据校验结果，回滚当前操作
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ApplyStatusValidator());
        e.addValidator(new ApplyIsHrValidator());
        // 重复发起流程
        e.addValidator(new ApplyRepeatSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 设置认证状态
        final DynamicObject[] dataEntitys = e.getDataEntities();
        // An empty batch exits without changes; for a non-empty batch, entities after the first
        // are not modified.
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }

        // 获取申请单数据
        final DynamicObject dataEntity = dataEntitys[0];

        // 认证状态改为认证中
        dataEntity.set("cerstatus", CerStatusEnum.CER_IN.getNumber());

        // 提交人
        dataEntity.set("submiter", RequestContext.get().getCurrUserId());

        // 提交时间
        dataEntity.set("submittime", new Date());

        // `ActvUtils.addNode` gets the current chain string and the node key, and its return value
        // replaces the stored chain.
        final String actvChain = ActvUtils.addNode(dataEntity.getString("actvchain"), "caqm_empapplybill");
        // 活动链
        dataEntity.set("actvchain", actvChain);

        // 设置发起流程
        dataEntity.set("isempcer", "3");

        // 设置是否逾期
        dataEntity.set("isoverdue", "0");

        // This is a separate `new Date()` call from the submit time, so the two timestamps can
        // differ slightly.
        dataEntity.set("modifytime", new Date());

        dataEntity.set("modifier", RequestContext.get().getCurrUserId());

    }

}
