/*
 * Checks the reminder message configuration on save. For each ticked display (mobile, PC) the
 * content must be filled, and when its background radio is set to custom the custom picture
 * must be uploaded.
 */
package kd.tdc.caqm.opplugin.validator.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 提醒消息配置-保存校验
 */
public class CerMessConfigSaveValidator extends HRDataBaseValidator {

    /**
     * 背景图片选择“自定义”
     */
    private static final String CUSTOM_BAKIMAGE = "2";

    @Override
    public void validate() {
        // The base checks run first; the errors below use addErrorMessage, so one bill can collect
        // up to four messages at once.
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 移动端
            if (bill.getBoolean("movecheckbox")) {
                // The mobile content and picture are checked only when the mobile display is
                // ticked; an unticked side is never inspected.
                if (HRStringUtils.isEmpty(bill.getString("movecontent_tag"))) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写移动端显示内容。", "CerMessConfigSaveValidator_0", "tdc-caqm-opplugin", new Object[0]));
                }
                // The custom picture is required only when the radio holds "2"; any other value,
                // including an empty one, skips this check.
                if (CUSTOM_BAKIMAGE.equals(bill.getString("bakimagemoverad")) && HRStringUtils.isEmpty(bill.getString("custompicmove"))) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请上传移动端自定义背景图片。", "CerMessConfigSaveValidator_1", "tdc-caqm-opplugin", new Object[0]));
                }
            }
            // PC端
            if (bill.getBoolean("pccheckbox")) {
                // Runs the same two checks for the PC display, using its own content, radio and
                // picture fields and independent of the mobile result.
                if (HRStringUtils.isEmpty(bill.getString("pccontent_tag"))) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写PC端显示内容。", "CerMessConfigSaveValidator_2", "tdc-caqm-opplugin", new Object[0]));
                }
                if (CUSTOM_BAKIMAGE.equals(bill.getString("bakimagepcrad")) && HRStringUtils.isEmpty(bill.getString("custompicpc"))) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请上传PC端自定义背景图片。", "CerMessConfigSaveValidator_3", "tdc-caqm-opplugin", new Object[0]));
                }
            }
        }
    }
}
