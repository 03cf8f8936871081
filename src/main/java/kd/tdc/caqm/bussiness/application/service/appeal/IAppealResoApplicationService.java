/*
 * Defines reads of appeal resolution bills by appeal or by primary key. getInstance returns the
 * package-private singleton, and queryResoByAppealId is the one-appeal form of
 * queryResoByAppealIds.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 申诉决议单（caqm_appealresobill）应用服务
 */
public interface IAppealResoApplicationService {

    static IAppealResoApplicationService getInstance() {
        return AppealResoApplicationServiceImpl.INSTANCE;
    }

    /**
     * 按申诉单主键查询决议单
     */
    DynamicObject[] queryResoByAppealIds(String selectFields, Object[] appealIds);

    DynamicObject queryOne(String selectFields, Object pk);

    /**
     * 申诉单的第一张决议单，没有时为 null
     */
    DynamicObject queryResoByAppealId(String selectFields, long appealId);
}
