/*
 * Wraps two static HRBaseServiceHelper instances, one for publicity bills and one for publicity
 * results. Each has thin load and save methods that PublicityApplicationService calls. Every
 * method only forwards to its helper, so filters, selected fields and save behaviour are exactly
 * those of HRBaseServiceHelper.
 */
package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 公示单（caqm_publicitybill）与公示结果（caqm_publicityresult）领域服务
 */
public class PublicityDomainService {

    private static final HRBaseServiceHelper BILL_HELPER = new HRBaseServiceHelper("caqm_publicitybill");

    private static final HRBaseServiceHelper RESULT_HELPER = new HRBaseServiceHelper("caqm_publicityresult");

    public DynamicObject[] bBillQuery(String selectFields, QFilter[] filters) {
        return BILL_HELPER.load(selectFields, filters);
    }

    public void bBillUpdate(DynamicObject[] bills) {
        BILL_HELPER.save(bills);
    }

    public DynamicObject[] bResultQuery(String selectFields, QFilter[] filters) {
        return RESULT_HELPER.load(selectFields, filters);
    }

    /**
     * 保存公示结果，返回已保存的数据
     */
    public Object[] bResultUpdate(DynamicObject[] results) {
        return RESULT_HELPER.save(results);
    }
}
