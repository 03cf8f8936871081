/*
 * Loads and saves employee self-assessment bills, one by id or many by the ids of their
 * applications, through one helper bound to that entity.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 员工自评单（caqm_empselfassess）应用服务
 */
public class EmpSelfApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_empselfassess");

    public DynamicObject queryById(String selectFields, long id) {
        return HELPER.queryOne(selectFields, id);
    }

    public DynamicObject[] queryByApplyIds(String selectFields, List<Long> applyIds) {
        // An empty array means no self-assessment exists yet for those applications.
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }

    public void updateDates(DynamicObject[] empSelfBills) {
        HELPER.save(empSelfBills);
    }
}
