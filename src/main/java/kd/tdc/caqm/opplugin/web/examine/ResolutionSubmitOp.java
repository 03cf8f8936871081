/*
 * Submits review resolution bills. It marks each resolution as decided and marks the linked review
 * arrangement as complete. It then copies the resolution result onto the certificate application
 * and clears the application's overdue flag. All writes happen in the transaction step, after the
 * resolution status validator has run.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.ResoStatusValidator;

/**
 * description: 评审决议单 提交
 */
public final class ResolutionSubmitOp extends  HRDataBaseOp{


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ResoStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        //获取到了 评审决议单的数据
        final DynamicObject[] dataEntities = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        for (final DynamicObject dataEntity : dataEntities) {
            //修改评审决议单 考试状态为已决议
            dataEntity.set("resostatus", ResolutionStatusEnum.RESOLUTION_DONE.getNumber());

            // 修改安排单的 考试状态为已完成
            DynamicObject arrange = dataEntity.getDynamicObject("examschedule");
            // Without a linked arrangement the id falls back to 0, and that value is still passed
            // to the arrangement query.
            long arrangeBillId = arrange == null ? 0 : arrange.getLong("id");
            DynamicObject arrangeBill = ARRANGE_SERVICE.queryForArrange("id,examinestatus",
                    arrangeBillId);
            arrangeBill.set("examinestatus", ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber());
            ARRANGE_SERVICE.updateDate(arrangeBill);

            //把评审结果保存到 申请单侧
            String resoResult = dataEntity.getString("resoresult");
            long applyId = dataEntity.getLong("cerapply.id");
            // An application id of 0 means no application is linked, so the result is not copied.
            if (applyId != 0) {
                DynamicObject applyInfo = APPLY_SERVICE.queryApplyById("id,cerresoluteresult,isoverdue,modifytime,modifier"
                        , applyId);
                if (!HRObjectUtils.isEmpty(applyInfo)) {
                    applyInfo.set("cerresoluteresult", resoResult);
                    // Submitting a resolution always resets the overdue flag to 0 and records the
                    // current user and time as the last modification.
                    applyInfo.set("isoverdue", "0");
                    applyInfo.set("modifytime", new Date());
                    applyInfo.set("modifier", RequestContext.get().getCurrUserId());
                    APPLY_SERVICE.updateOne(applyInfo);
                }
            }
        }
    }
}
