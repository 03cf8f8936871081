/*
 * Check run when a batch arrangement is submitted: after the base validators it registers
 * ArrangeBatchCheckValidator, constructed with a null argument.
 */
package kd.tdc.caqm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeBatchCheckValidator;

/**
 * @desc 考核安排批量安排提交时的校验
 */
public final class ArrangeBatchCheckOp extends HRDataBaseOp {

    /**
     * 验证器集合中添加一个验证器
     *
     * @param e args
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeBatchCheckValidator(null));
    }
}
