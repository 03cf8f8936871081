/*
 * A validation-only step for terminating an application bill: it loads the certificate status
 * field and registers TerminateProcessBillValidator. It has no transaction logic, so records pass
 * or fail the checks without being changed.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.apply.TerminateProcessBillValidator;

/**
 * 证书申请 - 单据终止（校验）
 */
public final class ApplyTerminateBillVaidateOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adding cerstatus to the loaded keys makes that field available to the validators on this
        // operation.
        fieldKeys.addAll(Lists.newArrayList(
                "cerstatus"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TerminateProcessBillValidator());
    }
}
