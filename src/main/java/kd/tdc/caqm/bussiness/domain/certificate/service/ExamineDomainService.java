/*
 * Reads review bills with caller-built filters and deletes given review bills, over a static
 * helper for caqm_cerexamine.
 */
package kd.tdc.caqm.bussiness.domain.certificate.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 评审单（caqm_cerexamine）领域服务
 */
public class ExamineDomainService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_cerexamine");

    public DynamicObject[] queryByQFilters(String selectFields, QFilter[] filters) {
        return HELPER.load(selectFields, filters);
    }

    public void deleteExamineBills(DynamicObject[] examineBills) {
        // Only each object's primary key is used; the keys are collected and deleted in one call
        // without reloading.
        HELPER.delete(Arrays.stream(examineBills).map(DynamicObject::getPkValue).toArray());
    }
}
