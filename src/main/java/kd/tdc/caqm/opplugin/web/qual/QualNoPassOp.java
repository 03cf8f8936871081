/*
 * Ends a qualification review as not passed, working directly on the bills in the operation, which
 * carry the certificate status, audit fields and workflow instance id themselves. Setting the
 * option variable isopcancel to "1" cancels it before the transaction. Inside the transaction each
 * bill is marked terminated and reviewed with a no-pass result, then saved through the service in
 * one batch. After the transaction the employee and the direct supervisor are messaged, and the
 * tasks for every bill's instanceid are terminated in one call.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.common.enums.certificate.AuditStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamResultEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineValidator;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @Description:退出不通过任职资格
 */
public final class QualNoPassOp extends HRDataBaseOp {
    // 重写回调函数，加载数据之前预加载数据
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field the transaction step writes, plus the fields the after-transaction
        // step reads, such as employee.id and instanceid.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("qualhandler","terreason","cerstatus","billstatus","qualhandletime",
                "cerstatus","instanceid","qualresult","qualstatus","qualopinion", "qualrejectreason","employee.id",
                "supervisor.id","terminater","terminatetime","companyhis","adminorghis","positionhis","jobhis",
                "billstatus", "auditstatus", "actvchain", "submiter.id"));
        e.setFieldKeys(fieldKeys);
    }


    // 重写回调函数，添加校验器
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new QualExamineValidator());
    }

    /**
     * 操作参数isopcancel为1时取消本次操作
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // Defaults to null, so an absent variable never cancels the operation.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    // 重写回调函数，事务开启前要处理的业务
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 实例化服务类和对象
        QualApplicationService QUAL_SERVICE = new QualApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();

        // 获取单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();


        OperateOption operateOption = this.getOption();
        // 循环遍历处理单据
        Date date = new Date();
        // All bills share one date and the current user as handler and terminator, so handle time
        // and terminate time are identical across the batch.
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("billstatus", AuditStatusEnum.SAVE.getCode());

            // The option variable qualopinion fills both the termination reason and the review
            // opinion.
            dataEntity.set("terreason", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("cerstatus", CerStatusEnum.CER_TERMINATE.getNumber());
            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));

            // Review status is set to done here, whereas the exam-bill no-pass operation sets it
            // to stopped; the result is no-pass in both.
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_DONE.getNumber());
            dataEntity.set("qualresult",QualExamResultEnum.QUALEXAM_NOPASS.getNumber());
            dataEntity.set("qualhandler", RequestContext.get().getCurrUserId());
            dataEntity.set("qualhandletime", date);
            dataEntity.set("billstatus", "C");
            dataEntity.set("auditstatus", "C");
            dataEntity.set("terminater", RequestContext.get().getCurrUserId());
            dataEntity.set("terminatetime", date);
            CommUtils.setPersonHisMsg(dataEntity);

            // One call per bill, keyed by the bill's own id, so a batch of n bills makes n calls
            // before the batch save below.
            APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("id"));
        }

        // Saves all bills together once every one has been updated.
        QUAL_SERVICE.updateApplyDates(dataEntities);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 实例化服务类对象
        MessageService MESSAGE_SERVICE = new MessageService();
        HrpiService HRPI_SERVICE = new HrpiService();
        ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();

        // 获取单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // 如果数组为空则跳过下面流程
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // Messaging works per bill: the employee's user id is looked up and sent the empdisapprove
        // template, and when a supervisor is found that supervisor gets leaddisapprove without
        // buttons.
        for (DynamicObject dataEntity : dataEntities) {
            long pkId = dataEntity.getLong("id");
            long employeeId = dataEntity.getLong("employee.id");

            // 消息提醒员工，资格审查不通过
            Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(employeeId));
            MESSAGE_SERVICE.sendTemplateMessage(pkId, Collections.singletonList(userIdByEmpIdMap.get(employeeId)),
                    "caqm_qualexamine", "caqm_qualexamine_empdisapprove");

            Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(employeeId);
            // An empty map means no supervisor was found, so only the employee is messaged.
            if(!supervisorMap.isEmpty()){
                long superiorEmployeeId = (Long) supervisorMap.get("employee.id");
                // 消息提醒直接上级，资格审查不通过
                Map<Long, Long> userIdByEmpIdSuperMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(superiorEmployeeId));
                MESSAGE_SERVICE.sendTemplateMessageNoBtn(pkId,Collections.singletonList(userIdByEmpIdSuperMap.get(superiorEmployeeId)),
                        "caqm_qualexamine", "caqm_qualexamine_leaddisapprove");
            }

        }
        //终止关联的待办任务
        List<Long> instanceIds = new ArrayList<>(dataEntities.length);
        // One instanceid per bill, in bill order, collected after messaging so tasks are
        // terminated only once every message has been sent.
        for(DynamicObject dataEntity :dataEntities ){
            instanceIds.add(dataEntity.getLong("instanceid"));
            }
        ACTV_EXTSERVICE.batchTerminateTask(instanceIds);

    }
}
