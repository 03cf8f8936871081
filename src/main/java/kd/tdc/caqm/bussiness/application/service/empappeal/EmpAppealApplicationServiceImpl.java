/*
 * Implements the employee appeal service as a stateless singleton over a static helper for
 * caqm_cerappealbill.
 */
package kd.tdc.caqm.bussiness.application.service.empappeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 人员申诉单应用服务实现
 */
final class EmpAppealApplicationServiceImpl implements IEmpAppealApplicationService {

    static final IEmpAppealApplicationService INSTANCE = new EmpAppealApplicationServiceImpl();

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_cerappealbill");

    @Override
    public DynamicObject[] query(String selectFields, Object[] ids) {
        // Loads the selected fields of the appeals whose primary key is in ids.
        return HELPER.load(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    @Override
    public void save(DynamicObject[] appeals) {
        HELPER.save(appeals);
    }

    @Override
    public void delete(Object[] ids) {
        // Deletes by primary key directly, without loading the bills first.
        HELPER.delete(ids);
    }
}
