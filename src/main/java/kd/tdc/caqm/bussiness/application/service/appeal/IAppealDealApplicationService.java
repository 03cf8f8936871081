/*
 * Defines filtered reads and saves of appeal deal bills, with getInstance returning the package's
 * singleton implementation. query loads the selected fields, while loadDynamicObjectArray loads
 * full objects.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * description: 申诉处理单（caqm_appealdeal）应用服务
 */
public interface IAppealDealApplicationService {

    static IAppealDealApplicationService getInstance() {
        return AppealDealApplicationServiceImpl.INSTANCE;
    }

    DynamicObject[] query(String selectFields, QFilter[] filters);

    /**
     * 按条件加载完整的申诉处理单
     */
    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    void save(DynamicObject[] deals);
}
