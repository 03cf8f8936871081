/*
 * Save operation for employee appeals that only loads appealstatus and registers
 * AppealStatusValidator, so every appeal being saved passes through that validator first.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.AppealStatusValidator;

/**   
 * @Description 员工申诉保存插件
 */
public final class EmpAppealSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.addAll(Lists.newArrayList("appealstatus"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealStatusValidator());
    }
}
