/*
 * Adapts ApplyApplicationService to the application-bill interface as a stateless singleton,
 * creating a new ApplyApplicationService for each call.
 */
package kd.tdc.caqm.bussiness.application.service.cerapplybill;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * description: 认证申请单应用服务实现
 */
final class CerApplyBillApplicationServiceImpl implements ICerApplyBillApplicationService {

    static final ICerApplyBillApplicationService INSTANCE = new CerApplyBillApplicationServiceImpl();

    @Override
    public DynamicObject[] query(String selectFields, Object[] ids) {
        // Arrays.asList wraps the id array as a fixed-size list view, without copying, for the
        // list-based query.
        return new ApplyApplicationService().queryApplyByIds(selectFields, Arrays.asList(ids));
    }

    @Override
    public void save(DynamicObject[] applyBills) {
        new ApplyApplicationService().updateApplyDates(applyBills);
    }
}
