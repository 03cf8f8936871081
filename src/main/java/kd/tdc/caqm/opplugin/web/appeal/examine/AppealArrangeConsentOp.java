/*
 * Approves appeal arrangements by setting each one's arrangestatus to the
 * reconsideration-in-progress value inside the operation transaction. The field is added to the
 * loaded keys so that it is present on every entity being set.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;

/**
 * 考试安排审核通过
 * */
public final class AppealArrangeConsentOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("arrangestatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        // Every selected entity gets the same status, whatever its current one.
        for (DynamicObject dataEntity : dataEntities) {
            // 设置成复议中
            dataEntity.set("arrangestatus", AppealArrangeStatusEnum.RESO_IN.getNumber());
        }
    }
}
