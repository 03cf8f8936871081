/*
 * Submit operation for appeal communication bills. It loads commstatus and handletime and rejects
 * bills through the communication status validator. In the transaction it marks each remaining
 * bill APPEAL_DONE and sets its handle time to now.
 */
package kd.tdc.caqm.opplugin.web.appeal.comm;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.comm.AppealCommStatusValidator;

/**
 * @Description 申诉沟通单-提交
 */
public final class AppealCommSubmitOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("commstatus", "handletime"));
        // The list is set back after addAll, so the added keys take effect even if getFieldKeys
        // returned a copy.
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 添加校验器, 添加申诉沟通单状态校验 如果申诉沟通单状态为 已确认|已沟通，不允许手动提交
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealCommStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //更新申诉沟通单沟通状态为已沟通
        //更新处理时间为当前时间
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            dataEntity.set("commstatus", AppealCommStatusEnum.APPEAL_DONE.getNumber());
            // A new Date is created for each bill, so bills in one batch can differ by a few
            // milliseconds, unlike the employee appeal submit, where the whole batch shares one
            // time.
            dataEntity.set("handletime", new Date());
        }
    }
}
