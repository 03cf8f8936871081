/*
 * Validates appeal review arrangement bills before a review operation. The stored arrangestatus of
 * the first selected bill is queried once and applied to every selected bill. For startreview it
 * must still be the not-started value; for any other operation it must be neither done nor
 * terminated. Each bill's form data is also checked: judges must be listed when judge review is
 * chosen (startreview only), the review start time must not be in the past, and the review
 * duration must lie between zero and one thousand.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;

/**
 * 申诉复核安排单状态校验器
 */
public class AppealArrangeStatusValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        validateStatus();
    }

    private void validateStatus() {
        IAppealArrangeApplicationService appealArrangeApplicationService = IAppealArrangeApplicationService.getInstance();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // If this lookup finds nothing, the method returns before any of the per-bill field checks
        // below run.
        DynamicObject appealArrDy = appealArrangeApplicationService.queryOne("arrangestatus", dataEntities[0].getBillPkId());
        if (appealArrDy == null) {
            return;
        }
        String operateKey = this.getOperateKey();
        Arrays.stream(dataEntities).forEach((extendedDataEntity) -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Every selected bill is judged by this one status value taken from the first bill's
            // stored record.
            String arrangeStatus = appealArrDy.getString("arrangestatus");
            if ("startreview".equals(operateKey)) { // 如果是启动评审
                if (!AppealArrangeStatusEnum.START_NO.getNumber().equals(arrangeStatus)) { // 单据已被处理 不是待启动
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                                    "AppealArrangeStatusValidator_0",
                                    "tdc-caqm-opplugin", new Object[0]));
                }
            } else { // 其他操作
                if (AppealArrangeStatusEnum.HAS_DONE.getNumber().equals(arrangeStatus) // 已完成
                        || AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber().equals(arrangeStatus)) { // 申诉终止
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                                    "AppealArrangeStatusValidator_0",
                                    "tdc-caqm-opplugin", new Object[0]));
                }
            }

            // 是否【复核评委】,若选择是,复核评委至少一条数据
            boolean judgesEval = dataEntity.getBoolean("judgeseval");
            DynamicObjectCollection examEntry = dataEntity.getDynamicObjectCollection("examerentity");
            // 如果评审是启动评审
            if ("startreview".equals(operateKey) && judgesEval && HRCollUtil.isEmpty(examEntry)) {
                String msg = ResManager.loadKDString("请按要求填写“复核评委”。", "ArrangeStartValidator_17", "tdc-caqm-opplugin", new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            // 评价开始时间
            Date reviewBeginTime = dataEntity.getDate("reviewbegintime");
            // 如果不为空
            if (reviewBeginTime != null && reviewBeginTime.before(new Date())) {
                String msg = ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6", "tdc-caqm-opplugin", new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
            }

            int duration = dataEntity.getInt("reviewduration");
            // Both bounds are inclusive: 0 and 1000 pass, while -1 and 1001 add an error, which is
            // non-fatal like the two field checks above.
            if (duration < 0 || duration > 1000) {
                String msg = ResManager.loadKDString("“评价时长”须在[0,1000]之间。", "ArrangeStartValidator_7", "tdc-caqm-opplugin", new Object[0]);
                this.addErrorMessage(extendedDataEntity, msg);
            }
        });
    }

}
