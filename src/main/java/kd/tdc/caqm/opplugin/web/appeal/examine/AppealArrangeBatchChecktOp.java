/*
 * Adds the shared batch-arrangement check validator in its appeal mode, selected by the argument
 * appeal, to the base validators; no data is changed here.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeBatchCheckValidator;

/**
 * 批量考试安排 检查
 */
public final class AppealArrangeBatchChecktOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeBatchCheckValidator("appeal"));
    }
}
