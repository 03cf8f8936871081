/*
 * Deletes employee appeals. It adds the status fields and EmpAppealDeleteValidator, lets a caller
 * cancel the whole operation through the isopcancel option, and inside the transaction removes the
 * selected bills through the appeal application service. Cancellation happens before the
 * transaction, so when isopcancel is "1" the delete call never runs.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.opplugin.validator.appeal.EmpAppealDeleteValidator;

/**
 * @Description 员工申诉删除插件
 */
public final class EmpAppealDeleteOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(new String[] { "appealstatus", "billstatus" }));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EmpAppealDeleteValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = getOption();
        // A missing variable gives the null default, which does not equal "1", so the operation
        // goes ahead unless the option is exactly "1".
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        IEmpAppealApplicationService appealApplicationService = IEmpAppealApplicationService.getInstance();
        // Deletes by primary key, passing all selected bills in one call.
        appealApplicationService.delete(Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).toArray());
    }
}
