/*
 * Save operation for an arrangement: it makes sure "examinestatus" is loaded so that
 * ArrangeSaveValidator can check the review status.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeSaveValidator;

/**
 * 安排保存
 */
public final class ArrangeSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Without this field the validator would see an unloaded status.
        fieldKeys.add("examinestatus");
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeSaveValidator());


    }


}
