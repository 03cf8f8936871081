/*
 * Rejects an operation on a resolution bill once its stored resolution status has moved away from
 * the not-resolved value. It reads id and status back from storage by the bill's id so that a
 * stale page cannot act on a changed record.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;

/**
 * 校验决议方案的单据状态变更
 *
 */
public class ResoStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    //校验单据当前状态是否被修改
    private void validateStatus(){
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        //当前操作的单据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(HRArrayUtils.isEmpty(dataEntities)){
            // An empty batch has no bill to look up, so validation ends without a message.
            return;
        }
        // Only the first entity is compared; the id is passed as the raw object returned by get()
        // rather than as a long.
        DynamicObject bill = this.getDataEntities()[0].getDataEntity();
        DynamicObject dynamicObject = RESO_SERVICE.queryOne("id,resostatus", bill.get("id"));
        if(HRObjectUtils.isEmpty(dynamicObject)){
            // A missing stored record leaves nothing to compare, so no message is added.
            return;
        }
        String resoStatus = dynamicObject.getString("resostatus");
        //若DB中的单据状态已不是未决议，提示并不允许修改
        if(!ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
            this.addFatalErrorMessage(this.getDataEntities()[0],
                    ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ResoStatusValidator_0",
                            "tdc-caqm-opplugin", new Object[]{}));
        }
    }

}
