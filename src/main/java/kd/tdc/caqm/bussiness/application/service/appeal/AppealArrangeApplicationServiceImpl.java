/*
 * Implements the arrangement service over a static HRBaseServiceHelper for caqm_appealarrange. It
 * is exposed as the single stateless INSTANCE that IAppealArrangeApplicationService.getInstance
 * hands out.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 申诉评审安排单应用服务实现
 */
final class AppealArrangeApplicationServiceImpl implements IAppealArrangeApplicationService {

    static final IAppealArrangeApplicationService INSTANCE = new AppealArrangeApplicationServiceImpl();

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_appealarrange");

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return HELPER.queryOne(selectFields, pk);
    }

    @Override
    public DynamicObject[] query(String selectFields, Object[] ids) {
        // Filters on the primary key with an in clause, loading only the selected fields.
        return HELPER.load(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    @Override
    public void save(DynamicObject... arranges) {
        // Persists every passed arrangement in one save call.
        HELPER.save(arranges);
    }
}
