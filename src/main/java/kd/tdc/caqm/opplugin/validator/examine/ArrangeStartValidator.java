/*
 * Checks each bill sent to the start operation: it must still be in the start-ready examine
 * status, and it needs examiners when judge evaluation is on unless a configuration parameter
 * waives them. It also needs at least one resolution entry, an evaluation start time not earlier
 * than now, and an evaluation duration from 0 to 1000. Every check runs for every entity and adds
 * its own message instead of stopping at the first failure, and only the status mismatch is
 * reported as fatal.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.tdcs.bussiness.domain.cfgparam.service.CommCfgParamDomainService;

/**
 * 考核安排-启动校验服务
 */
public class ArrangeStartValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // Read once before the loop so every entity in the batch is compared with the same
        // instant.
        Date currentDate = new Date();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String examineStatus = bill.getString("examinestatus");
            if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("启动失败。单据未完成信息录入，" +
                        "或流程状态已发生变更。", "ArrangeStartValidator_0",
                        "tdc-caqm-opplugin", new Object[]{}));
            }

            // 启用评委评价且未配置免评委参数时，考核评委必填
            boolean needExamer = bill.getBoolean("judgeseval");
            DynamicObjectCollection examers = bill.getDynamicObjectCollection("examerentity");
            CommCfgParamDomainService commCfgParamDomainService = new CommCfgParamDomainService();
            // The parameter is fetched inside the loop, once per entity; only the exact string
            // "true" waives examiners, so a null value or "TRUE" still leaves them required.
            String notNeedExamer = commCfgParamDomainService.getConfigParamByNumber("cerarrange_not_need_examer");
            if (needExamer && HRCollUtil.isEmpty(examers) && !"true".equals(notNeedExamer)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“考核评委”。", "ArrangeStartValidator_2",
                        "tdc-caqm-opplugin", new Object[]{}));
            }

            DynamicObjectCollection resoer = bill.getDynamicObjectCollection("resoentry");
            if (HRCollUtil.isEmpty(resoer)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“决议评委”", "ArrangeStartValidator_3",
                        "tdc-caqm-opplugin", new Object[]{}));
            }

            Date reviewbegintime = bill.getDate("reviewbegintime");
            // A null start time passes, and so does a time equal to the captured instant, because
            // before() is strict.
            if (reviewbegintime != null && reviewbegintime.before(currentDate)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6",
                        "tdc-caqm-opplugin", new Object[]{}));
            }

            Integer duration = bill.getInt("reviewduration");
            // Both bounds are inclusive: 0 and 1000 pass, while -1 and 1001 fail.
            if (duration < 0 || duration > 1000) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“评价时长”须在[0,1000]之间。", "ArrangeStartValidator_7",
                        "tdc-caqm-opplugin", new Object[]{}));
            }
        }
    }

}
