/*
 * Checks the options of an assessment form on save: every option-type item (itemtype "2") of the
 * entry itementry needs at least one row in its optionentry.
 */
package kd.tdc.caqm.opplugin.validator.assessform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 考核表单-选项校验
 */
public class AssessFormOptionValidator extends HRDataBaseValidator {

    /**
     * 考核项类型：选项
     */
    private static final String ITEM_TYPE_OPTION = "2";

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            for (DynamicObject item : dataEntity.getDataEntity().getDynamicObjectCollection("itementry")) {
                if (ITEM_TYPE_OPTION.equals(item.getString("itemtype"))
                        && item.getDynamicObjectCollection("optionentry").isEmpty()) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("“{0}”为选项类型，请至少添加一个选项。", "AssessFormOptionValidator_0", "tdc-caqm-opplugin", item.getString("itemname")));
                }
            }
        }
    }
}
