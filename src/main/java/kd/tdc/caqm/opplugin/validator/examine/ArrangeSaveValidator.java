/*
 * Before an examination arrangement is saved, bills already stored are reread by id from
 * caqm_examschedule. Any bill whose stored examinestatus no longer equals ARRANGE_START's number
 * is refused. New bills with id 0 are skipped, and a batch of only new bills returns before any
 * query.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;

/**
 * 考核安排-保存校验
 */
public class ArrangeSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An id of zero marks a bill that was never saved. Such ids are filtered out so the load
        // requests only stored bills.
        Object[] ids = Arrays.stream(dataEntities)
                .map(e -> e.getDataEntity().getLong("id"))
                .filter(id -> id != 0)
                .toArray();
        if (ids.length == 0) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_examschedule");
        DynamicObject[] dbBills = helper.loadDynamicObjectArray(ids);
        // The merge function keeps the first object if the load returns the same id twice.
        Map<Long, DynamicObject> dbBillMap = Arrays.stream(dbBills)
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (v1, v2) -> v1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long id = bill.getLong("id");
            if (id == 0) {
                continue;
            }
            DynamicObject dbBill = dbBillMap.get(id);
            // A stored id that the load did not return passes without a message.
            if (dbBill != null) {
                String examineStatus = dbBill.getString("examinestatus");
                // The status is taken from the database copy rather than the submitted form, so a
                // start or termination made elsewhere since the page was opened is caught.
                if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus)) {
                    this.addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("当前员工的考核流程已启动/终止，请刷新状态。", "ArrangeSaveValidator_0", "tdc-caqm-opplugin", new Object[0]));
                }
            }
        }
    }
}
