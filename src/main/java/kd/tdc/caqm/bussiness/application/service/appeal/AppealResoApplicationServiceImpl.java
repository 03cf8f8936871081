/*
 * Implements the appeal resolution service as a stateless singleton over a static helper for
 * caqm_appealresobill. The single-appeal lookup reuses the multi-appeal query.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 申诉决议单应用服务实现
 */
final class AppealResoApplicationServiceImpl implements IAppealResoApplicationService {

    static final IAppealResoApplicationService INSTANCE = new AppealResoApplicationServiceImpl();

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_appealresobill");

    @Override
    public DynamicObject[] queryResoByAppealIds(String selectFields, Object[] appealIds) {
        // Matches on the referenced appeal's id with an in clause.
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerappeal.id", "in", appealIds)});
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return HELPER.queryOne(selectFields, pk);
    }

    @Override
    public DynamicObject queryResoByAppealId(String selectFields, long appealId) {
        // Wraps the id in a one-element array. No sort is requested, so with several resolutions
        // the first one loaded is returned.
        DynamicObject[] resos = queryResoByAppealIds(selectFields, new Object[]{appealId});
        return resos.length == 0 ? null : resos[0];
    }
}
