/*
 * Loads a whole qualification standard by id, including its requirement entry rows, for callers
 * such as the expiry date calculation.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 任职资格标准（caqm_qualistandard）应用服务
 */
public class QualificationApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_qualistandard");

    /**
     * 完整的资格标准（含 qualirequireentity 分录），没有时为 null
     */
    public DynamicObject quaryQualiById(Long standId) {
        // Loading the full object, rather than selected fields, brings in qualirequireentity; an
        // id that loads nothing gives null.
        DynamicObject[] stands = HELPER.loadDynamicObjectArray(new Object[]{standId});
        return stands.length == 0 ? null : stands[0];
    }
}
