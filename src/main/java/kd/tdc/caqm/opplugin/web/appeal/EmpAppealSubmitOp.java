/*
 * Submit operation for employee appeal bills. It loads the status, time and cerapply fields and
 * adds two appeal validators after the base ones. Inside the operation transaction it marks every
 * bill as APPEAL_IN, sets its handling status to SUBMIT_NO and gives all bills in the batch one
 * shared submission time.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.enums.appeal.AppealDealStatusEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.AppealStatusValidator;
import kd.tdc.caqm.opplugin.validator.appeal.CerResultValidator;

/**
 * @Description 人员申诉单-提交保存
 */
public final class EmpAppealSubmitOp extends HRDataBaseOp {

    /**
     * 加载操作所需字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Fields left out of this list are not loaded onto the entities, so every field written in
        // beginOperationTransaction must be named here.
        fieldKeys.addAll(Lists.newArrayList("appealstatus", "dealstatus", "appealtime", "cerapply"));
    }

    /**
     * 添加操作校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base validators are added first; the two appeal validators run alongside them.
        super.onAddValidators(e);
        // 申诉单提交状态校验
        e.addValidator(new AppealStatusValidator());
        // 上一次终止的流程申请单审核结果为不通过
        e.addValidator(new CerResultValidator());
    }

    /**
     * 开启事务后触发，此阶段可对数据集合进行有效性合法性校验
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();

        // One Date is created before the loop, so every bill in a batch gets the same appealtime.
        Date date = new Date();
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            dataEntity.set("appealstatus", EmpAppealStatusEnum.APPEAL_IN.getNumber());
            dataEntity.set("appealtime", date);
            dataEntity.set("dealstatus", AppealDealStatusEnum.SUBMIT_NO.getNumber());
        });
    }
}
