/*
 * Ends a qualification exam as not passed, both on the exam bill and on the certification
 * application it points to through cerapply. Setting the option variable isopcancel to "1" cancels
 * the operation before the transaction. Inside the transaction the linked applications are loaded
 * in one query, marked terminated and saved, while the exam bills are marked stopped with a
 * no-pass result. After the transaction, any running workflow keyed by an application id is
 * abandoned, and then the employee and the direct supervisor of each bill get a message.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamResultEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @Description:任职资格单 退出不通过任职资格 单据操作
 */

public final class QualNoPassBillOp extends HRDataBaseOp{

    private static final Log LOGGER = LogFactory.getLog(QualNoPassBillOp.class);

    // 重写回调函数，加载数据之前预加载数据
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded into the bill packages because the transaction step writes them
        // and the after-transaction step reads employee.id and cerapply.id.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("qualresult","cerapply",
                "companyhis","adminorghis","positionhis", "jobhis","qualstatus","qualopinion","employee.id",
                "supervisor.id","billstatus"));
        e.setFieldKeys(fieldKeys);
    }


    /**
     * 操作参数isopcancel为1时取消本次操作
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // Defaults to null, so when the variable is absent the comparison fails and the operation
        // goes on.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel, "1")) {
            e.setCancel(true);
        }
    }

    // 重写回调函数，添加校验器
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new QualExamineBillValidator());
    }

    // 重写回调函数，事务开启前要处理的业务
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 实例化服务类和对象
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();

        // 获取单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();

        // Several bills may point to the same application; its id then appears more than once, and
        // the merge function below keeps the first record so toMap does not fail.
        List<Object> applyIds = Arrays.stream(dataEntities).map(dy -> dy.get("cerapply.id")).collect(Collectors.toList());
        DynamicObject[] applyDyArr = APPLY_SERVICE.queryApplyByIds("id , " +
                "terreason,modifytime, modifier,cerstatus, billstatus , auditstatus , terminater , " +
                "terminatetime,companyhis,adminorghis,positionhis,jobhis,isoverdue", applyIds);
        Map<Long, DynamicObject> applyMap = Arrays.stream(applyDyArr).collect(
                Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1)
        );

        OperateOption operateOption = this.getOption();
        Date date = new Date();
        // 循环遍历处理单据
        for (DynamicObject dataEntity : dataEntities) {
            // A bill whose application was not returned by the query still gets its own status
            // fields set; only the application update is skipped.
            long applyId = dataEntity.getLong("cerapply.id");
            DynamicObject applyDy = applyMap.get(applyId);
            if (!HRObjectUtils.isEmpty(applyDy)){
                applyDy.set("billstatus", "C");
                applyDy.set("auditstatus", "C");
                CommUtils.setPersonHisMsg(applyDy);
                // The termination reason comes from the option variable qualopinion, the same text
                // that is written to the bill as its opinion.
                applyDy.set("terreason", operateOption.getVariableValue("qualopinion"));
                applyDy.set("cerstatus", CerStatusEnum.CER_TERMINATE.getNumber());
                applyDy.set("terminater", RequestContext.get().getCurrUserId());
                applyDy.set("terminatetime", date);
                applyDy.set("isoverdue", "0");

                applyDy.set("modifytime", new Date());
                applyDy.set("modifier", RequestContext.get().getCurrUserId());
            }

            dataEntity.set("qualopinion", operateOption.getVariableValue("qualopinion"));
            dataEntity.set("qualstatus", QualExamStatusEnum.QUALEXAM_STOP.getNumber());
            dataEntity.set("qualresult", QualExamResultEnum.QUALEXAM_NOPASS.getNumber());
            // The bill is closed with the same "C" status its application received above.
            dataEntity.set("billstatus", "C");

            CommUtils.setPersonHisMsg(dataEntity);

        }

        // Saves every application the query returned, in one batch after the loop; each was
        // updated in the loop because every key came from some bill's cerapply.id.
        APPLY_SERVICE.updateApplyDates(applyMap.values().toArray(new DynamicObject[0]));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 实例化服务类对象
        MessageService MESSAGE_SERVICE = new MessageService();
        HrpiService HRPI_SERVICE = new HrpiService();

        // 获取单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        // 如果数组为空则跳过下面流程
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
            // The workflow business key is the application id as text, not the exam bill id.
            String applyId = String.valueOf(dataEntity.getLong("cerapply.id"));

                //中断流程
                try {
                    if (WorkflowServiceHelper.inProcess(applyId)) {
                        LOGGER.info("abandonByBusienssKey:{}", applyId);
                        WorkflowServiceHelper.abandonByBusienssKey(applyId);
                    }
                } catch (WFEngineException exception) {
                    // Only WFEngineException is logged and swallowed, so one failed abandon does
                    // not stop the other bills or the messages; other exceptions propagate.
                    LOGGER.error("QualNoPassBillOp abandonByBusienssKey error, applyId: {}",applyId, exception);
                }

        }

        // A separate loop, so every workflow is dealt with before any message is sent.
        for (DynamicObject dataEntity : dataEntities) {
            long pkId = dataEntity.getLong("id");
            long employeeId = dataEntity.getLong("employee.id");

            // 消息提醒员工，资格审查不通过
            Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(employeeId));
            MESSAGE_SERVICE.sendTemplateMessage(pkId, Collections.singletonList(userIdByEmpIdMap.get(employeeId)),
                    "caqm_qualexamine", "caqm_qualexamine_empdisapprove");

            // An empty map means no supervisor was found, and only the employee is messaged.
            Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(employeeId);
            if(!supervisorMap.isEmpty()){
                long superiorEmployeeId = (Long) supervisorMap.get("employee.id");
                // 消息提醒直接上级，资格审查不通过
                Map<Long, Long> userIdByEmpIdSuperMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(superiorEmployeeId));
                // The supervisor gets the leaddisapprove template through the no-button variant,
                // while the employee gets empdisapprove through sendTemplateMessage.
                MESSAGE_SERVICE.sendTemplateMessageNoBtn(pkId, Collections.singletonList(userIdByEmpIdSuperMap.get(superiorEmployeeId)),
                        "caqm_qualexamine", "caqm_qualexamine_leaddisapprove");
            }

        }
    }
}
