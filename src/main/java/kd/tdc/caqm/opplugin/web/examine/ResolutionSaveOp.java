/*
 * Registers the resolution status validator for saving a review resolution bill and adds no other
 * behaviour.
 */
package kd.tdc.caqm.opplugin.web.examine;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ResoStatusValidator;

/**
 * description: 评审决议单 保存
 */
public final class ResolutionSaveOp extends HRDataBaseOp {
    /**
     * 添加校验器
     *
     * @param e 添加校验器事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ResoStatusValidator());
    }
}
