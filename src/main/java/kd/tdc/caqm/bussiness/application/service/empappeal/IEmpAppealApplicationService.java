/*
 * Defines reading, saving and deleting employee appeal bills by primary key, with getInstance
 * returning the package-private singleton implementation.
 */
package kd.tdc.caqm.bussiness.application.service.empappeal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 人员申诉单（caqm_cerappealbill）应用服务
 */
public interface IEmpAppealApplicationService {

    static IEmpAppealApplicationService getInstance() {
        return EmpAppealApplicationServiceImpl.INSTANCE;
    }

    /**
     * 按主键查询申诉单
     */
    DynamicObject[] query(String selectFields, Object[] ids);

    void save(DynamicObject[] appeals);

    void delete(Object[] ids);
}
