/*
 * Confirms that each publicity management bill still exists in storage and that its stored
 * publicity status is one of the statuses given to the constructor. Because the allowed set comes
 * from the constructor, one class can guard several operations by being built with different sets.
 */
package kd.tdc.caqm.opplugin.validator.publicity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 校验单据当前状态是否被修改
 */
public class PublicityManageStatusCheckValidator extends HRDataBaseValidator implements PublicityConstants {

    /**
     * Allowed status codes, fixed at construction and compared with the stored status through
     * CommUtils.noneMatchStr.
     */
    private String[] publicStatus;

    public PublicityManageStatusCheckValidator(String... publicStatus) {
        this.publicStatus = publicStatus;
    }

    @Override
    public void validate() {
        super.validate();
        // 从数据库中查询公示管理单据状态
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            long id = bill.getLong("id");
            // Each entity triggers its own query, filtering on its single id with an in-operator.
            DynamicObject[] manageObjs = new PublicityDomainService().bBillQuery("publicitystatus", new QFilter[]{new QFilter("id", "in", id)});

            if (HRArrayUtils.isEmpty(manageObjs)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("数据已不存在。", "PublicityManageStatusCheckValidator_0", "tdc-caqm-opplugin", new Object[]{}));
                continue;
            }
            if (CommUtils.noneMatchStr(manageObjs[0].getString("publicitystatus"), this.publicStatus)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("当前单据状态已变更，请刷新页面。", "PublicityManageStatusCheckValidator_1", "tdc-caqm-opplugin", new Object[]{}));
                continue;
            }
        }
    }
}
