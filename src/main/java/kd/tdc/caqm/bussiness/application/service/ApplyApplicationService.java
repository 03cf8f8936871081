/*
 * Reads and saves certification application bills through one shared helper and applies the two
 * closing transitions. setApplyApproveStatus writes the final result once the record service has
 * produced the certification record, and setApplyDisapproveStatus closes a requalification review
 * as not passed. Both transitions save the bill immediately, as does updateIsOverDue.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.certificate.service.ApplyDomainService;
import kd.tdc.caqm.common.enums.certificate.CerAuditStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * description: 认证申请单（caqm_cerapplybill）应用服务
 */
public class ApplyApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_cerapplybill");

    public DynamicObject[] queryApplyByFilters(String selectFields, QFilter[] filters) {
        return HELPER.load(selectFields, filters);
    }

    public DynamicObject[] queryApplyByIds(String selectFields, List<Object> ids) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject queryApplyById(String selectFields, long id) {
        return HELPER.queryOne(selectFields, id);
    }

    public DynamicObject[] querysApplyByFilter(String selectFields, long applyId) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("id", "=", applyId)});
    }

    /**
     * Unlike queryApplyById, this goes through the domain service and takes no field list.
     */
    public DynamicObject queryOne(Long id) {
        return new ApplyDomainService().queryOne(id);
    }

    /**
     * 员工在该资格标准下是否有认证中的申请
     */
    public boolean checkCreApplyIsInWorkFlow(long employeeId, long cerStandId) {
        // Only ids are loaded; any matching bill in the in-progress status makes the answer true.
        return HELPER.load("id", new QFilter[]{new QFilter("employee.id", "=", employeeId),
                new QFilter("cerstand.id", "=", cerStandId),
                new QFilter("cerstatus", "=", CerStatusEnum.CER_IN.getNumber())}).length > 0;
    }

    /**
     * 后台修改是否逾期字段：重置为未逾期
     */
    public void updateIsOverDue(long applyId) {
        DynamicObject applyBill = queryApplyById("id,isoverdue", applyId);
        // An unknown id is a no-op, not an error.
        if (applyBill == null) {
            return;
        }
        applyBill.set("isoverdue", "0");
        updateOne(applyBill);
    }

    public void updateApplyDates(DynamicObject[] applyBills) {
        HELPER.save(applyBills);
    }

    public void updateOne(DynamicObject applyBill) {
        HELPER.saveOne(applyBill);
    }

    /**
     * 写入最终认证结果；通过时当前资格与有效期取自刚生成的认证记录
     */
    public void setApplyApproveStatus(DynamicObject applyBill, long modifierId) {
        long applyId = applyBill.getLong("id");
        RecordApplicationService recordService = new RecordApplicationService();
        // The final result is the resolution result (pass when that is empty), replaced by a
        // changed publicity result when one exists.
        String finalResult = recordService.getFinalResult(applyBill);
        applyBill.set("cerresult", finalResult);
        applyBill.set("cerstatus", CerStatusEnum.CER_DONE.getNumber());
        applyBill.set("isresultnotice", "1");
        // Only a pass copies the applied standard and level into the current ones and takes the
        // validity dates from the certification record. RecordApplicationService.generate must
        // already have run for this application, or the dates stay as they were.
        if (ResolutionResultEnum.PASS.getNumber().equals(finalResult)) {
            applyBill.set("currcerstand", applyBill.get("cerstand"));
            applyBill.set("currcerlevel", applyBill.get("cerlevel"));
            DynamicObject[] records = recordService.queryRecordByApplyIds("enabledate,disenabledate", Collections.singletonList(applyId));
            if (records.length > 0) {
                applyBill.set("enabledate", records[0].getDate("enabledate"));
                applyBill.set("disenabledate", records[0].getDate("disenabledate"));
            }
        }
        CommUtils.setPersonHisMsg(applyBill);
        applyBill.set("modifier", modifierId);
        applyBill.set("modifytime", new Date());
        updateOne(applyBill);
    }

    /**
     * 资格复审驳回：复审完成、结果不通过
     */
    public void setApplyDisapproveStatus(DynamicObject applyBill) {
        // The literal "2" is the audit result code written on this path, set together with the
        // done audit status, the no-pass result and a cleared isoverdue flag, all saved at once.
        applyBill.set("cerauditresult", "2");
        applyBill.set("cerauditstatus", CerAuditStatusEnum.DONE_AUDIT.getCode());
        applyBill.set("cerresult", CerResultEnum.CER_NOPASS.getNumber());
        applyBill.set("isoverdue", "0");
        updateOne(applyBill);
    }
}
