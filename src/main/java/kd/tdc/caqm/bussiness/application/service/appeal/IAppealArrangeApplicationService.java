/*
 * Defines reading appeal arrangements by key and saving them. getInstance returns the one
 * package-private implementation, so callers depend only on this interface.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 申诉评审安排单（caqm_appealarrange）应用服务
 */
public interface IAppealArrangeApplicationService {

    static IAppealArrangeApplicationService getInstance() {
        return AppealArrangeApplicationServiceImpl.INSTANCE;
    }

    DynamicObject queryOne(String selectFields, Object pk);

    DynamicObject[] query(String selectFields, Object[] ids);

    void save(DynamicObject... arranges);
}
