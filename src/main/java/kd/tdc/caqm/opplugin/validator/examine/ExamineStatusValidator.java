/*
 * Rejects an operation on an examine bill whose stored examine status is no longer the
 * not-examined value. It reloads id and status from storage so that a stale page cannot act on a
 * record that has changed.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;

/**
 * 校验流程状态
 *
 */
public class ExamineStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    //校验单据当前状态是否被修改
    private void validateStatus(){
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        //当前操作的单据
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        DynamicObject dynamicObject = EXAMINE_SERVICE.queryOneById("id,examinestatus", bill.getLong("id"));
        if(HRObjectUtils.isEmpty(dynamicObject)){
            // With no stored record there is nothing to compare, so the check passes without a
            // message.
            return;
        }
        String examineStatus = dynamicObject.getString("examinestatus");
        //若DB中的单据状态已不是未考核，提示并不允许修改
        if(!ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineStatus)) {
            this.addFatalErrorMessage(this.getDataEntities()[0],
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamineSaveValidator_0",
                            "tdc-caqm-opplugin", new Object[]{}));
        }
    }

}
