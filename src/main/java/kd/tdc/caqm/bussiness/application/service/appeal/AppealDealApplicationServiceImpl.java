/*
 * Implements the appeal deal service as a stateless singleton over a static helper for
 * caqm_appealdeal.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.Arrays;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 申诉处理单应用服务实现
 */
final class AppealDealApplicationServiceImpl implements IAppealDealApplicationService {

    static final IAppealDealApplicationService INSTANCE = new AppealDealApplicationServiceImpl();

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_appealdeal");

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // Returns only the fields named in selectFields.
        return HELPER.load(selectFields, filters);
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        // Works in two steps: it first loads only the id of each matching deal, then loads the
        // complete objects by those keys. Callers therefore get every field instead of a selected
        // subset.
        Object[] ids = Arrays.stream(HELPER.load("id", filters)).map(DataEntityBase::getPkValue).toArray();
        return HELPER.loadDynamicObjectArray(ids);
    }

    @Override
    public void save(DynamicObject[] deals) {
        HELPER.save(deals);
    }
}
