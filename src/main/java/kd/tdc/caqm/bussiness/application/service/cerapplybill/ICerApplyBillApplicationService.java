/*
 * Defines reading application bills by primary key and saving them; getInstance returns the
 * package-private singleton implementation.
 */
package kd.tdc.caqm.bussiness.application.service.cerapplybill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 认证申请单（caqm_cerapplybill）应用服务
 */
public interface ICerApplyBillApplicationService {

    static ICerApplyBillApplicationService getInstance() {
        return CerApplyBillApplicationServiceImpl.INSTANCE;
    }

    DynamicObject[] query(String selectFields, Object[] ids);

    void save(DynamicObject[] applyBills);
}
