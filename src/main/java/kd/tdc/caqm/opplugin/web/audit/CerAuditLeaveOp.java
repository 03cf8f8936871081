/*
 * Runs when a bill leaves the qualification re-audit approval node. Within the transaction it
 * loads the application bill of the first data entity, reading only its id and re-audit status,
 * sets that status to audit done and saves it.
 */
package kd.tdc.caqm.opplugin.web.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.enums.certificate.CerAuditStatusEnum;

/**
 *资格复审审批结束，单据离开节点插件
 *
 */
public final class CerAuditLeaveOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(CerAuditLeaveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 初始化相应服务
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity is read, so further entities in the batch are not updated.
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerAuditLeaveOp write actvchain applyid = " + applyId);
        // 查询申请单信息
        DynamicObject applyInfo =
                APPLY_SERVICE.queryApplyById("id,cerauditstatus", applyId);
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.DONE_AUDIT.getCode());
        APPLY_SERVICE.updateOne(applyInfo);
    }
}
