/*
 * Looks up appeal deal bills by their primary keys, delegating the query to the shared
 * IAppealDealApplicationService instance with a single id in-filter; the class holds no state.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * description: 申诉处理环节的申诉查询服务
 */
public class EmpAppealApplicationService {

    /**
     * 按申诉处理单主键查询申诉处理单，关联的申诉单（cerappeal）随行返回
     */
    public DynamicObject[] queryAppealByIds(String selectFields, List<Object> dealIds) {
        return IAppealDealApplicationService.getInstance()
            .query(selectFields, new QFilter[]{new QFilter("id", "in", dealIds)});
    }
}
