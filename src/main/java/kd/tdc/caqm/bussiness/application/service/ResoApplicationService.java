/*
 * Reads and saves review resolution bills through one shared HRBaseServiceHelper bound to
 * caqm_cerresolution. Bills are looked up by primary key or by the linked application's id, and
 * getUserId works out which user an arrangement bill's resolver stands for. queryByApplyIds builds
 * on queryDatasByBillNo, and nothing is written until updateDates is called.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * description: 评审决议单（caqm_cerresolution）应用服务
 */
public class ResoApplicationService {

    /**
     * Static and shared by every instance; the class keeps no other state.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_cerresolution");

    public DynamicObject queryOne(String selectFields, Object id) {
        return HELPER.queryOne(selectFields, id);
    }

    public DynamicObject[] queryDataByApplyIds(String selectFields, List<Long> applyIds) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }

    /**
     * 一张申请单的决议单
     */
    public DynamicObject[] queryDatasByBillNo(String selectFields, long applyId) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 申请单的第一张决议单，没有时为 null
     */
    public DynamicObject queryByApplyIds(String selectFields, long applyId) {
        // No sort is requested, so with several resolutions the one returned is whichever the load
        // yields first.
        DynamicObject[] resos = queryDatasByBillNo(selectFields, applyId);
        return resos.length == 0 ? null : resos[0];
    }

    public void updateDates(DynamicObject[] resos) {
        HELPER.save(resos);
    }

    /**
     * 决议人的用户 id：员工决议人（empresoer）的用户，否则委员（cttresoer）的用户，都没有时为 0
     *
     * @param bill      安排单
     * @param userField 调用方要填写的用户字段，查找时不用
     */
    public long getUserId(DynamicObject bill, String userField) {
        // getLong gives 0 when the employee resolver is unset, and the user lookup is then skipped
        // entirely.
        long employeeId = bill.getLong("empresoer");
        if (employeeId != 0L) {
            // The result map is keyed by employee id. An employee with no linked user yields null
            // here, and control falls through to the committee member instead of returning 0.
            Long userId = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(employeeId)).get(employeeId);
            if (userId != null) {
                return userId;
            }
        }
        return bill.getLong("cttresoer.bosuser.id");
    }
}
