/*
 * Blocks deletion of certification applications unless their stored status allows it. All selected
 * bill ids are read in one query for id, cerstatus and billstatus and indexed by id. Each entity
 * is then checked against its stored row, and an entity with no stored row gets no message.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * 删除校验
 */
public class ApplyDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        this.validateStatus();
    }

    /**
     * 单据状态
     */
    private void validateStatus() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The bill primary keys are gathered first so the service is queried once for the whole
        // batch rather than once per bill.
        List<Object> idList = Arrays
                .stream(dataEntities)
                .map(ExtendedDataEntity::getBillPkId)
                .collect(Collectors.toList());

        ApplyApplicationService applyService = new ApplyApplicationService();
        DynamicObject[] applyArr = applyService.queryApplyByIds("id,cerstatus,billstatus", idList);
        // The merge function keeps the first row if the query returns an id twice, so toMap does
        // not throw on a duplicate key.
        Map<Long, DynamicObject> applyMap = Arrays
                .stream(applyArr)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (v1, v2) -> v1));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = applyMap.get((Long) dataEntity.getBillPkId());
            if (bill != null) {
                String cerStatus = bill.getString("cerstatus");
                String billStatus = bill.getString("billstatus");
                // cerstatus is tested first, so a bill that fails both tests gets only this
                // message.
                if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("删除失败，仅可删除待提交的认证申请。", "ApplyDeleteValidator_0", "tdc-caqm-opplugin", new Object[0]));
                } else if ("G".equals(billStatus)) {
                    // A bill whose cerstatus equals SUBMIT_NO's number is still refused when its
                    // stored billstatus is "G".
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("该单据已经发起过流程，不可删除。", "ApplyDeleteValidator_1", "tdc-caqm-opplugin", new Object[0]));
                }
            }
        }
    }
}
