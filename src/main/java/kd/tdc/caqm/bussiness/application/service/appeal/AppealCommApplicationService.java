/*
 * Creates, reads, saves and deletes appeal communication bills. Single-bill reads and all saves go
 * through this class's own helper. Lookups by appeal and deletions are delegated to
 * AppealCommDomainService, which works on the same entity.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.appeal.service.AppealCommDomainService;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.enums.certificate.AuditStatusEnum;

/**
 * description: 申诉沟通单（caqm_appealcommbill）应用服务
 */
public class AppealCommApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_appealcommbill");

    private final AppealCommDomainService domainService = new AppealCommDomainService();

    public DynamicObject queryOneById(String selectFields, Object pk) {
        return HELPER.queryOne(selectFields, pk);
    }

    public DynamicObject[] queryCommByAppealIds(String selectFields, List<Long> appealIds) {
        return domainService.queryCommByAppealIds(selectFields, appealIds);
    }

    public DynamicObject[] queryCommByAppealId(String selectFields, long appealId) {
        // Wraps the single appeal id in a one-element list so the domain service's in-filter query
        // can be reused.
        return domainService.queryCommByAppealIds(selectFields, Collections.singletonList(appealId));
    }

    public void delete(Object[] ids) {
        domainService.delete(ids);
    }

    /**
     * 为每个沟通人生成并保存一张待提交的申诉沟通单
     *
     * @param dealBill 申诉处理单
     * @param userIds  沟通人用户id
     * @return 已保存的沟通单
     */
    public DynamicObject[] trigerComm(DynamicObject dealBill, List<Long> userIds) {
        long appealId = dealBill.getLong("cerappeal.id");
        // One bill per user id, in the list's order; an empty list gives an empty array.
        DynamicObject[] commBills = new DynamicObject[userIds.size()];
        for (int i = 0; i < commBills.length; i++) {
            DynamicObject commBill = HELPER.generateEmptyDynamicObject();
            // Every bill links to the same appeal, taken from the deal bill's cerappeal reference.
            commBill.set("cerappeal", appealId);
            commBill.set("handler", userIds.get(i));
            commBill.set("commstatus", AppealCommStatusEnum.SUBMIT_NO.getNumber());
            // Both billstatus and auditstatus take the SAVE code, so the new bills start as saved
            // rather than submitted.
            commBill.set("billstatus", AuditStatusEnum.SAVE.getCode());
            commBill.set("auditstatus", AuditStatusEnum.SAVE.getCode());
            commBills[i] = commBill;
        }
        // All bills are saved in one call, and the same in-memory objects are then returned to the
        // caller.
        HELPER.save(commBills);
        return commBills;
    }

    public void updateDates(DynamicObject[] commBills) {
        HELPER.save(commBills);
    }
}
