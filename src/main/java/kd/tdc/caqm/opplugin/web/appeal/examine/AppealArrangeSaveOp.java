/*
 * Checks the status of appeal arrangements before they are saved and fills their handler fields
 * from the reconsideration entry. Within the transaction, the committee member and employee ids of
 * the first resoentry row are copied to cttresoer and empresoer. Entities with an empty entry keep
 * their existing handler values, and later entry rows are never read.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrangeStatusValidator;

/**
 * @Description 保存申诉考试安排前填充相关信息
 */
public final class AppealArrangeSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fieldKeys = args.getFieldKeys();
        // Adds the reconsideration entry and both handler fields used in the transaction, together
        // with several arrangement fields.
        fieldKeys.addAll(Lists.newArrayList(
                "judgeseval", "examerentity", "reviewbegintime", "reviewduration", "arrangestatus",
                "resoentry", "cttresoer", "empresoer"
        ));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 考试安排状态校验
        args.addValidator(new AppealArrangeStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 用复议分录首行填充处理人
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection resoEntry = dataEntity.getDynamicObjectCollection("resoentry");
            // An empty entry leaves both handler fields untouched.
            if (!CollectionUtils.isEmpty(resoEntry)) {
                dataEntity.set("cttresoer", resoEntry.get(0).getLong("resoctteeper.id"));
                dataEntity.set("empresoer", resoEntry.get(0).getLong("resoemployee.id"));
            }
        }

    }
}
