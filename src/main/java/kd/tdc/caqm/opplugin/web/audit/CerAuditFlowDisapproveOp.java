/*
 * Handles rejection of a qualification re-audit approval. Inside the transaction it loads the
 * application bill for the first data entity and stops if none is found; otherwise it marks the
 * bill rejected through the application service and then sends notices. The employee always gets
 * one template message. The code then goes from the employee card data to the
 * position-organization relation, its first direct superior and that superior's user id, and sends
 * a second template to that user. Any lookup that comes back empty ends this chain quietly.
 */
package kd.tdc.caqm.opplugin.web.audit;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * 资格复审审批-驳回 插件
 *
 */
public final class CerAuditFlowDisapproveOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(CerAuditFlowDisapproveOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 初始化相应服务
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first entity's id is used to find the bill.
        long applyId = dataEntities[0].getLong("id");
        // 查询申请单信息
        DynamicObject applyInfo = APPLY_SERVICE.queryApplyById(
                "id,companyhis,adminorghis,positionhis,billno,person,person.id,employee,supervisor.id,cerauditresult,cerstatus,cerauditstatus,actvstatus,cerresult,isoverdue",
                applyId);
        // A missing bill is only logged, and returning here skips both the status update and the
        // messages without throwing.
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info("applyInfo is invalid");
            return;
        }
        // 更新单据驳回状态
        APPLY_SERVICE.setApplyDisapproveStatus(applyInfo);
        // 发送信息
        sendMessage(applyInfo);
    }

    /**
     * 发送信息
     *
     * @param applyInfo 申请单信息
     */
    private void sendMessage(DynamicObject applyInfo) {
        // 初始化相应服务
        MessageService MESSAGE_SERVICE = new MessageService();
        // 给人员发送信息
        Long employeeId = applyInfo.getDynamicObject("employee").getLong("id");
        // The employee message is sent before any superior lookup, so the checks below only decide
        // whether a second message goes out.
        MESSAGE_SERVICE.sendTemplateMessageWithEmployeeId(applyInfo.getLong("id"), employeeId,
                "caqm_empapplybill", "caqm_auditdisapprove_employee");

        Map<Long, Map<String, Object>> employeeMap = IEmployeeService.getInstance()
                .getCardField(Collections.singletonList(employeeId));
        if (HRMapUtils.isEmpty(employeeMap)) {
            return;
        }

        Map<String, Object> personInfo = employeeMap.get(employeeId);
        if (HRMapUtils.isEmpty(personInfo)) {
            return;
        }

        Long empposorgrelId = (Long) personInfo.get("empposorgrel_id");
        // A null or zero relation id leaves no relation to look up superiors from, so only the
        // employee is notified.
        if (null == empposorgrelId || empposorgrelId == 0) {
            return;
        }

        Map<Long, List<Map<String, Object>>> superiorInfoMap = IEmployeeService.getInstance()
                .querySuperiorByEmpPosOrgRelId(Collections.singletonList(empposorgrelId));

        List<Map<String, Object>> superMapList = superiorInfoMap.get(empposorgrelId);
        if (HRCollUtil.isNotEmpty(superMapList)) {
            // Only the first superior in the returned list is messaged.
            Long superEmployeeId = (Long) superMapList.get(0).get("employee.id");
            Map<Long, Long> userIdByEmpIdMap = new ExternalService()
                    .getUserIdByEmpIdList(Collections.singletonList(superEmployeeId));
            // 给直接上级发送信息
            if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                // Sent without action buttons to the superior's user id, using the
                // caqm_cerapplybill entity rather than the employee bill entity used above.
                MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyInfo.getLong("id"),
                        Collections.singletonList(userIdByEmpIdMap.get(superEmployeeId)), "caqm_cerapplybill",
                        "caqm_auditdisapprove_superior");
            }
        }
    }

}
