/*
 * Pre-submit check for starting a review: it adds the arrangement service's field list to the
 * loaded properties and runs ArrangeStartValidator, doing no data work itself.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeStartValidator;

/**
 * 发起审评做预提交
 */
public final class ArrangePreStartOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        ArrangeApplicationService service = new ArrangeApplicationService();
        // Fields are appended without removing duplicates, so keys already requested may appear
        // twice.
        fieldKeys.addAll(service.getFieldList());
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeStartValidator());


    }




}
