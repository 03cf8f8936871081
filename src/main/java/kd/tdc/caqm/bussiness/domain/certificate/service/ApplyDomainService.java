/*
 * Loads one complete application bill by primary key through a static helper for
 * caqm_cerapplybill.
 */
package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 认证申请单（caqm_cerapplybill）领域服务
 */
public class ApplyDomainService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_cerapplybill");

    /**
     * 按主键加载完整的申请单，没有时为 null
     */
    public DynamicObject queryOne(Object pk) {
        // Loads the full object rather than selected fields; a key with no bill gives an empty
        // array.
        DynamicObject[] applyBills = HELPER.loadDynamicObjectArray(new Object[]{pk});
        return applyBills.length == 0 ? null : applyBills[0];
    }
}
