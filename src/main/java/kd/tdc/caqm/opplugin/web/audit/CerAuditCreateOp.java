/*
 * Runs when a qualification re-audit is created. Inside the operation transaction it loads the
 * application bill named by the first data entity and appends the re-audit flow bill node to its
 * activity chain. It then sets the activity status to the re-audit value and the re-audit status
 * to pending, and writes the bill back.
 */
package kd.tdc.caqm.opplugin.web.audit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.ActvUtils;
import kd.tdc.caqm.common.enums.certificate.ActvStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerAuditStatusEnum;

/**
 * 资格复审创建插件
 *
 */
public final class CerAuditCreateOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(CerAuditCreateOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 初始化相应服务
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first selected entity is read, so any further entities in the batch are left
        // unchanged.
        long applyId = dataEntities[0].getLong("id");
        logger.info("CerAuditCreateOp write actvchain applyid = " + applyId);
        // 查询申请单信息
        DynamicObject applyInfo =
                APPLY_SERVICE.queryApplyById("id,actvchain,actvstatus,cerauditstatus", applyId);
        // 在流程链中追加资格复审节点
        String actvChain = ActvUtils.addNode(applyInfo.getString("actvchain"), "caqm_cerauditflowbill");
        // All three fields are set on the loaded object before the single updateOne call persists
        // it.
        applyInfo.set("actvchain", actvChain);
        applyInfo.set("actvstatus", ActvStatusEnum.CER_RESAUDIT.getNumber());
        applyInfo.set("cerauditstatus", CerAuditStatusEnum.TO_AUDIT.getCode());
        APPLY_SERVICE.updateOne(applyInfo);
    }
}
