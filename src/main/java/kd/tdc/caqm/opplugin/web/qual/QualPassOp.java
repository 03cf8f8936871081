/*
 * Approves qualification examine records and advances their workflow tasks. After the extra fields
 * are loaded and QualExamineValidator is registered, the operation is cancelled when the option
 * variable isopcancel is "1". Otherwise, inside the transaction, every record gets the caller's
 * opinion, the pass result and the done status. Each record also gets the current user as handler
 * and modifier, billstatus and auditstatus "C" and isoverdue "0". The whole batch is then passed
 * to QualApplicationService.updateApplyDates. Once the transaction has run, the instanceid of
 * every record is collected and the matching tasks are consented in one batch call.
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
import kd.tdc.caqm.common.enums.certificate.QualExamResultEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;

public final class QualPassOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        // instanceid must be loaded here because afterExecuteOperationTransaction reads it to find
        // each record's workflow task.
        fieldKeys.addAll(Lists.newArrayList("qualhandler", "qualhandletime", "instanceid", "qualresult",
            "qualstatus", "qualopinion", "qualrejectreason", "billstatus", "auditstatus", "isoverdue", "modifytime",
            "modifier"));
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
        // An absent variable yields null, which does not equal "1", so only an explicit "1"
        // cancels the operation.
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
        OperateOption operateOption = this.getOption();
        // This shared timestamp feeds qualhandletime; modifytime below takes a fresh Date per
        // record, so the two values can differ slightly.
        Date date = new Date();
        for (final DynamicObject dataEntity : dataEntities) {
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_PASS.getNumber());
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("billstatus", "C");
            dataEntity.set("auditstatus", "C");
            dataEntity.set("qualhandletime", date);
            dataEntity.set("isoverdue", "0");
            dataEntity.set("modifytime", new Date());
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
        // Called once after the loop, so the service receives every record with all its new values
        // already set.
        QUAL_SERVICE.updateApplyDates(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        final ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();
        final DynamicObject[] dataEntities = e.getDataEntities();
        // With no records there is no task to consent, so the service call is skipped.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Holds one id per record in array order; duplicate ids are passed through unchanged.
        final List<Long> instanceIds = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            instanceIds.add(dataEntity.getLong("instanceid"));
        }
        ACTV_EXTSERVICE.batchConsentTask(instanceIds);
    }
}
