/*
 * Rejects qualification examine records and rejects their workflow tasks. QualExamineValidator is
 * registered, and the operation is cancelled when isopcancel is "1". Otherwise, inside the
 * transaction, each record has its exam status and result cleared and the current user recorded as
 * handler and modifier. Each record also has isoverdue reset to "0" and the caqm_qualexamine node
 * removed from a non-empty actvchain. The batch is passed to
 * QualApplicationService.updateApplyDates. After the transaction, the instanceid of every record
 * is sent to batchRejectTask.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.ActvUtils;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;

public final class QualRejectOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        // actvchain and instanceid are loaded because the transaction step edits the chain and the
        // after step reads the task instance ids.
        fieldKeys.addAll(Lists.newArrayList("qualhandler", "qualhandletime", "billstatus", "instanceid", "qualresult", "qualstatus",
                "qualopinion", "qualrejectreason", "billstatus", "supervisor.id","employee.id","actvchain","submiter.id","creator.id","auditstatus","isoverdue","modifytime","modifier"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // A missing variable gives null, so only an explicit "1" stops the operation.
        final String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final QualApplicationService QUAL_SERVICE = new QualApplicationService();
        final DynamicObject[] dataEntities = e.getDataEntities();

        // An empty batch changes nothing and skips the service call.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        OperateOption operateOption = this.getOption();

        // One timestamp serves both qualhandletime and modifytime for every record in the batch.
        Date date = new Date();
        for (final DynamicObject dataEntity : dataEntities) {
            // The reason is written only when the caller sent qualopinion; otherwise the stored
            // reason stays as it was.
            if(operateOption.containsVariable("qualopinion")){
                dataEntity.set("qualrejectreason", operateOption.getVariableValue("qualopinion"));
            }
            dataEntity.set("qualstatus", "");
            dataEntity.set("qualresult", "");
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("qualhandletime", date);
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", date);
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // 驳回时在审批链中删除任职资格审核节点
            String chain = dataEntity.getString("actvchain");
            // Records without a chain are left as they are instead of being passed to
            // ActvUtils.delNode.
            if (!HRStringUtils.isEmpty(chain)) {
                chain = ActvUtils.delNode(chain, "caqm_qualexamine");
                dataEntity.set("actvchain", chain);
            }
        }
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();
        final DynamicObject[] dataEntities = e.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Holds one instance id per record in array order, sent in a single batchRejectTask call.
        final List<Long> instanceIds = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            instanceIds.add(dataEntity.getLong("instanceid"));
        }
        ACTV_EXTSERVICE.batchRejectTask(instanceIds);
    }
}
