/*
 * Save for a personnel review: it loads the handler so that the status validator and the handler
 * validator can check the bill before it is saved.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.examine.ExamineHandlerValidator;
import kd.tdc.caqm.opplugin.validator.examine.ExamineStatusValidator;

/*
 * 人员评审操作
 */
public final class ExamineSaveOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Both "handler" and "handler.id" are loaded so that the handler check can read the
        // handler reference and its id.
        fieldKeys.addAll(Lists.newArrayList("handler","handler.id"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExamineStatusValidator());
        // Validators are added after the base ones: first the review status check, then the
        // handler check.
        e.addValidator(new ExamineHandlerValidator());
    }
}
