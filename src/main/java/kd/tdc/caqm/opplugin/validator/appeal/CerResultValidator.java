/*
 * Stops an appeal from going ahead when the certification application it points to already carries
 * a passing result. The cerapply.id of every bill is gathered, and one query fetches cerresult for
 * all of those ids. The rows are then indexed by id, and each bill looks up its own application. A
 * bill gets a fatal error when the stored result equals the pass value.
 */
package kd.tdc.caqm.opplugin.validator.appeal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;

public class CerResultValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        super.validate();

        ApplyApplicationService applyService = new ApplyApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        List<Long> applyIds = Arrays.stream(dataEntities)
                .map(dy -> dy.getDataEntity().getLong("cerapply.id"))
                .collect(Collectors.toList());
        DynamicObject[] applyBills = applyService.queryApplyByFilters("cerresult",
                new QFilter[]{new QFilter("id", "in", applyIds)});

        // When ids repeat, the merge function keeps the first row. For example, two bills both
        // pointing at application 5 share a single map entry under key 5.
        Map<Long, DynamicObject> applyIdDyMap = Arrays.stream(applyBills)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        Function.identity(), (v1, v2) -> v1));
        //校验逻辑
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long cerApplyId = dataEntity.getDataEntity().getLong("cerapply.id");
            DynamicObject cerApplyBill = applyIdDyMap.get(cerApplyId);
            String cerResult = cerApplyBill.getString("cerresult");

            if (CerResultEnum.CER_PASS.getNumber().equals(cerResult)) {
                // Unlike the status validators, this error is fatal and is attached to the bill
                // being checked, not to the first entity.
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("您的认证结果已更新为“通过”，无需申诉。", "CerResultValidator_0", "tdc-caqm-opplugin", new Object[0]));
            }
        }


    }
}
