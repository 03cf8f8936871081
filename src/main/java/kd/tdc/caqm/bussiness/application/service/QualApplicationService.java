/*
 * Loads qualification examination bills by id or by application ids and saves them in batch, all
 * through one helper bound to that entity.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 资格审查单（caqm_qualexamine）应用服务
 */
public class QualApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_qualexamine");

    public DynamicObject queryQualById(String selectFields, long id) {
        return HELPER.queryOne(selectFields, id);
    }

    public DynamicObject[] queryByApplyIds(String selectFields, List<Long> applyIds) {
        // Several bills can match the application ids; they come back together in one flat array.
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }

    /**
     * 批量保存资格审查单
     */
    public void updateApplyDates(DynamicObject[] bills) {
        HELPER.save(bills);
    }
}
