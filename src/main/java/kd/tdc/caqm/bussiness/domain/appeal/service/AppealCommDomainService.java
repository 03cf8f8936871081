/*
 * Provides the queries by appeal and the deletions by primary key that
 * AppealCommApplicationService delegates to, over a static helper for caqm_appealcommbill.
 */
package kd.tdc.caqm.bussiness.domain.appeal.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 申诉沟通单（caqm_appealcommbill）领域服务
 */
public class AppealCommDomainService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_appealcommbill");

    /**
     * 按申诉单主键查询沟通单
     */
    public DynamicObject[] queryCommByAppealIds(String selectFields, List<Long> appealIds) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerappeal.id", "in", appealIds)});
    }

    public void delete(Object[] ids) {
        // Deletes by key without loading the bills first.
        HELPER.delete(ids);
    }
}
