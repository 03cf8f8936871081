/*
 * Counts application bills under a plan; the class holds only static methods and cannot be
 * instantiated.
 */
package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 认证申请单统计查询
 */
public final class CerApplyQueryHelper {

    private CerApplyQueryHelper() {
    }

    /**
     * 认证计划下的申请单数量
     */
    public static int countApplyBySchedule(long planId) {
        // The count is the length of a load of only the id field for every matching bill, so each
        // bill is read.
        return new HRBaseServiceHelper("caqm_cerapplybill")
                .load("id", new QFilter[]{new QFilter("cerplan.id", "=", planId)}).length;
    }
}
