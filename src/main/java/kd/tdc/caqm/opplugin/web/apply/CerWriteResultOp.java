/*
 * Handles writing the result of a certification application. Inside the transaction,
 * `beginOperationTransaction` takes the first entity's id and generates a record for it. It then
 * updates the application's approval status and rewrites the linked publicity results to
 * history-version ids. Unless the operation key is "result_takes_effect", it also sends the
 * employee a pass or fail template message. Later, `endOperationTransaction` reloads the
 * application and saves it back only when `CommBusinessLogic.getAndSetPcContentTag` returns true.
 */
package kd.tdc.caqm.opplugin.web.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.enums.certificate.ResolutionResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * @Description: 写结果单操作插件
 */
public final class CerWriteResultOp extends HRDataBaseOp {
    /**
     * One shared logger for every instance; it records the application id and the early exits when
     * the application lookup comes back empty.
     */
    private static final Log logger = LogFactory.getLog(CerWriteResultOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        RecordApplicationService recordService = new RecordApplicationService();
        ApplyApplicationService applyService = new ApplyApplicationService();
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity in the batch is processed, so the array must hold at least one
        // element or indexing throws.
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerWriteResultOp write result applyid = " + applyId);
        // 1.生成记录单
        recordService.generate(applyId);
        // 2.更新申请单审批状态
        DynamicObject[] applyInfos = applyService.querysApplyByFilter("id,employee,cerresoluteresult,cerauditresult,actvstatus,cerresult,modifytime,modifier,currcerstand,currcerlevel,cerstand,cerlevel,cerplan,enabledate,cerstatus,disenabledate,companyhis,adminorghis,positionhis,jobhis,isresultnotice", applyId);
        // The record has already been generated at this point, so an empty query still leaves it
        // in place but skips the status update, the publicity rewrite and the message.
        if (HRArrayUtils.isEmpty(applyInfos)) {
            logger.info("applyInfo is invalid");
            return;
        }
        // The modifier id is read from the operated entity, not from the freshly queried
        // application.
        applyService.setApplyApproveStatus(applyInfos[0], dataEntities[0].getLong("modifier.id"));
        // 3.更新公示结果单
        setPublicityResultHis(applyId);
        // For any other key, including null, the message is sent.
        if (!"result_takes_effect".equals(operationKey)) {
            sendMessage(applyInfos[0]);
        }
    }


    /**
     * An empty `cerresoluteresult` is treated as PASS before `getFinalResult` is asked. For
     * example, with an empty field the PASS number goes in; if that same number comes back, the
     * success template is used. Any other return value, null included, selects the failure
     * template.
     */
    private void sendMessage(DynamicObject applyInfo) {
        MessageService messageService = new MessageService();
        Long applyId = applyInfo.getLong("id");
        // Assumes the application has an employee set; a null employee reference here would throw.
        Long employeeId = applyInfo.getDynamicObject("employee").getLong("id");
        String cerResoResult = applyInfo.getString("cerresoluteresult");
        // 若已修改发证结果，传递最新数据
        String finalResult = new RecordApplicationService().getFinalResult(applyId, HRStringUtils.isEmpty(cerResoResult) ? ResolutionResultEnum.PASS.getNumber() : cerResoResult);
        if (ResolutionResultEnum.PASS.getNumber().equals(finalResult)) {
            messageService.sendTemplateMessageWithEmployeeId(applyId, employeeId, "caqm_cersucceedresult", "caqm_result_approve");
        } else {
            messageService.sendTemplateMessageWithEmployeeId(applyId, employeeId, "caqm_cerfailresult", "caqm_result_disapprove");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 更新申请单
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        Long applyId = dataEntities[0].getLong("id");
        // The application is looked up again by id, so the object later passed to `updateOne` is
        // this loaded copy, not the operated entity.
        DynamicObject applyInfo = applyApplicationService.queryOne(applyId);
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info("applyInfo is invalid");
            return;
        }
        // 判断附件上传状态和pc端附件标志是否一致, 一致不进行操作
        if (!CommBusinessLogic.getAndSetPcContentTag(applyInfo, "caqm_cerapplybill")) {
            return;
        }
        applyApplicationService.updateOne(applyInfo);
    }

    // 写入公示部门、岗位、职位his
    private void setPublicityResultHis(final long applyId) {
        // Only the id and the three org/post fields are loaded, filtered to the publicity results
        // whose `cerapply` equals this application id.
        DynamicObject[] publicityResults = new PublicityDomainService().bResultQuery("id,adminorghis,position,job",
                new QFilter[]{new QFilter("cerapply", "=", applyId)});
        if (HRArrayUtils.isEmpty(publicityResults)) {
            return;
        }
        for (DynamicObject result : publicityResults) {
            // Each field is replaced with the id that `CommUtils.getHisVersionId` derives from
            // that same field's current value.
            result.set("adminorghis", CommUtils.getHisVersionId(result, "adminorghis"));
            result.set("position", CommUtils.getHisVersionId(result, "position"));
            result.set("job", CommUtils.getHisVersionId(result, "job"));
        }
        // All rewritten results are saved in one batch update.
        new PublicityDomainService().bResultUpdate(publicityResults);
    }
}
