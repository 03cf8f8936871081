/*
 * Terminates certificate application bills and shuts down everything linked to them. Before the
 * transaction, an option can cancel the whole operation. Inside the transaction, each bill is
 * stamped as terminated, and its open self-assessment, qualification-review, arrangement, exam and
 * resolution records are moved to stop or terminate statuses. The handlers of those records are
 * collected along the way. Those handlers, the applicant, the applicant's direct supervisor and
 * any workflow approvers are then notified from a background pool, so messaging never holds or
 * rolls back the transaction. After the transaction commits, a separate "terminate_flow" operation
 * runs on the same bills with permission checks skipped.
 */
package kd.tdc.caqm.opplugin.web.apply;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.publicity.PublicityApplicationService;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.enums.certificate.CerAuditStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.EmpSelfStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.apply.TerminateProcessValidator;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * The static message pool is shared by every instance of this plugin, so message tasks from
 * concurrent terminations all queue on the same pool.
 */
public class ApplyTerminateOp extends HRDataBaseOp {

    /**
     * 创建线程池对象-发送终止提醒
     */
    private static final ThreadPool applyTerminateOpSendMsgThreadPool = ThreadPools.newCachedThreadPool("applyTerminateOpSendMsg", 2, 10);
    private static final Log logger = LogFactory.getLog(ApplyTerminateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list returned by the event is extended in place and then set back. These fields must
        // be loaded because the transaction step and the message step read or write them, such as
        // employee.id, actvchain, cerauditstatus and isoverdue.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "id",
                "cerstatus",
                "terreason",
                "actvstatus",
                "employee.id",
                "supervisor",
                "terminater",
                "terminatetime",
                "companyhis",
                "cerauditstatus",
                "adminorghis",
                "positionhis",
                "jobhis",
                "actvchain",
                "supervisor.id",
                "supervisor.id",
                "isoverdue"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The terminate validator is added after the base validators, so its checks run together
        // with theirs before any transaction work.
        e.addValidator(new TerminateProcessValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        OperateOption operateOption = this.getOption();
        // The variable defaults to null when absent, so only an explicit "1" cancels the
        // operation, and it does so before any bill or linked record is written.
        String isOpCancel = operateOption.getVariableValue("isopcancel", null);
        if (HRStringUtils.equals(isOpCancel,"1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // All transaction work is delegated to the public method, which receives the same entity
        // array the later hooks see.
        terminateBeginOperationTransaction(e.getDataEntities());
    }

    /**
     * 终止操作-同步事务
     *
     * @param dataEntities 申请单
     */
    public void terminateBeginOperationTransaction(DynamicObject[] dataEntities) {
        // The services are created per call rather than held in fields, so each termination uses
        // its own instances.
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        EmpSelfApplicationService EMPSELF_SERVICE = new EmpSelfApplicationService();
        QualApplicationService QUAL_SERVICE = new QualApplicationService();
        OperateOption operateOption = getOption();
        // 申请单ID
        List<Long> applyIdList = Lists.newArrayListWithCapacity(16);
        // One timestamp is shared by the whole batch, so modifytime and terminatetime are
        // identical on every bill terminated together.
        Date date = new Date();
        // Each bill gets the termination reason from the operation option, the terminated status,
        // the current user as modifier and terminater, and isoverdue reset to "0". The overdue
        // flag is also written separately through the service, by id.
        for (DynamicObject dataEntity : dataEntities) {
            logger.info("ApplyTerminateOp operation terreason ==== " + operateOption.getVariableValue("terreason"));
            // 终止原因
            dataEntity.set("terreason", operateOption.getVariableValue("terreason"));
            // 终止
            dataEntity.set("cerstatus", CerStatusEnum.CER_TERMINATE.getNumber());
            // 修改人
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
            // 修改时间
            dataEntity.set("modifytime", date);
            // 终止人
            dataEntity.set("terminater", RequestContext.get().getCurrUserId());
            // 终止时间
            dataEntity.set("terminatetime", date);
            // 增加报名是否逾期标志
            dataEntity.set("isoverdue", "0");
            // Only a bill waiting for audit has its audit status changed, to the terminated-audit
            // value; any other audit status is left as it is.
            modifyBillStatus(dataEntity);
            // Runs after the status fields are set, and fills the person history fields that were
            // added to the loaded field list.
            CommUtils.setPersonHisMsg(dataEntity);
            applyIdList.add(dataEntity.getLong("id"));
            // 后台修改是否逾期字段
            APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("id"));
        }

        // Persists the bill changes before linked records are loaded and changed. The id list can
        // be empty only when no bills were passed, because every bill adds its id above.
        APPLY_SERVICE.updateApplyDates(dataEntities);
        if (CollectionUtils.isEmpty(applyIdList)) {
            return;
        }
        setPublicityResultHis(applyIdList);
        // Each query selects only the fields used below. Qualification and arrangement rows carry
        // cerapply.id so their handlers can be keyed by bill id. Exam and resolution rows are
        // keyed by their own id and are matched back to a bill later.
        DynamicObject[] empSelfDys = EMPSELF_SERVICE.queryByApplyIds("id,selfassstatus,dealuser,cerapply.id", applyIdList);
        DynamicObject[] qualDys = QUAL_SERVICE.queryByApplyIds("id,qualstatus,billstatus,activityins.handlers,cerapply.id", applyIdList);
        DynamicObject[] arrangeDys = ARRANGE_SERVICE.queryByApplyId("id,examinestatus,billstatus,activityins.handlers,cerapply.id", applyIdList);
        DynamicObject[] examineDys = EXAMINE_SERVICE.queryDataByApplyIds("id,examinestatus,handler.id", applyIdList);
        DynamicObject[] resoDys = RESO_SERVICE.queryDataByApplyIds("id,resostatus,dealuser.id", applyIdList);
        // Every element is a single-entry map. The arrangement and qualification lists map a bill
        // id to that record's activity handler ids. The exam and resolution lists map a record id
        // to its single handler id.
        List<Map<Long, List<Long>>> arrangeHandlerIds = Lists.newArrayList();
        List<Map<Long, List<Long>>> qualHandlerIds = Lists.newArrayList();
        List<Map<Long, Long>> examHandlerIds = Lists.newArrayList();
        List<Map<Long, Long>> resoHandlerIds = Lists.newArrayList();
        // Only self-assessments still in the "no" state are moved to stop. No handler is collected
        // for them, so they produce no message.
        if (HRArrayUtils.isNotEmpty(empSelfDys)) {
            Stream.of(empSelfDys).filter(empSelfDy -> EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(empSelfDy.getString("selfassstatus")))
                    .forEach(empSelfDy -> empSelfDy.set("selfassstatus", EmpSelfStatusEnum.EMPSELF_STOP.getNumber()));
        }
        if (HRArrayUtils.isNotEmpty(qualDys)) {
            // Only qualification reviews in the pending state are stopped, with billstatus "F".
            // For example, a review for bill 100 with handlers 7 and 9 adds {100:[7,9]}.
            Stream.of(qualDys).filter(qualDy -> HRStringUtils.equals(qualDy.getString("qualstatus"), QualExamStatusEnum.QUALEXAM_NO.getNumber())).forEach(qualDy -> {
                Map<Long, List<Long>> map = Maps.newHashMap();
                DynamicObjectCollection handlerCol = qualDy.getDynamicObjectCollection("activityins.handlers");
                List<Long> handlerIdList = handlerCol.stream().map(handler -> handler.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                map.put(qualDy.getLong("cerapply.id"), handlerIdList);
                qualHandlerIds.add(map);
                qualDy.set("qualstatus", QualExamStatusEnum.QUALEXAM_STOP.getNumber());
                qualDy.set("billstatus", "F");
            });
        }
        // Only exams in the pending state are terminated, and each adds {examId: handler.id} for
        // the message step.
        Stream.of(examineDys).filter(examine -> ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examine.getString("examinestatus"))).forEach(examine -> {
            Map<Long, Long> map = Maps.newHashMap();
            map.put(examine.getLong("id"), examine.getLong("handler.id"));
            examHandlerIds.add(map);
            examine.set("examinestatus", ExamineStatusEnum.EXAMINE_TERMINATE.getNumber());
        });
        logger.info("ApplyTerminateOp examHandlerIds ==== " + examHandlerIds);
        // A resolution with a pending or blank status counts as open, so both cases are stopped
        // and their deal user is collected.
        Stream.of(resoDys).filter(reso -> ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(reso.getString("resostatus")) || HRStringUtils.isEmpty(reso.getString("resostatus"))).forEach(reso -> {
            Map<Long, Long> map = Maps.newHashMap();
            map.put(reso.getLong("id"), reso.getLong("dealuser.id"));
            resoHandlerIds.add(map);
            reso.set("resostatus", ResolutionStatusEnum.RESOLUTION_STOP.getNumber());
        });
        logger.info("ApplyTerminateOp resoHandlerIds ==== " + resoHandlerIds);
        // 本期抽考安排的终止
        Stream.of(arrangeDys).forEach(arrange -> {
            // An arrangement counts as active in the start, checking or decision state. Only those
            // are terminated with billstatus "F", and only their handlers are collected.
            if(ExamineArrangeEnum.ARRANGE_START.getNumber().equals(arrange.getString("examinestatus"))
                    || ExamineArrangeEnum.ARRANGE_CHECKING.getNumber().equals(arrange.getString("examinestatus"))
                    || ExamineArrangeEnum.ARRANGE_DECISION.getNumber().equals(arrange.getString("examinestatus"))) {
                Map<Long, List<Long>> map = Maps.newHashMap();
                DynamicObjectCollection examersCol = arrange.getDynamicObjectCollection("activityins.handlers");
                List<Long> examersAllList = examersCol.stream().map(handler -> handler.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                map.put(arrange.getLong("cerapply.id"), examersAllList);
                arrangeHandlerIds.add(map);
                arrange.set("examinestatus", ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber());
                arrange.set("billstatus", "F");
            }
        });
        logger.info("ApplyTerminateOp arrangeHandlerIds ==== " + arrangeHandlerIds);

        // The whole queried arrays are saved, including rows whose status was not changed above.
        EMPSELF_SERVICE.updateDates(empSelfDys);
        QUAL_SERVICE.updateApplyDates(qualDys);
        EXAMINE_SERVICE.updateDates(examineDys);
        RESO_SERVICE.updateDates(resoDys);
        ARRANGE_SERVICE.updateDates(arrangeDys);

        // 终止公示结果
        new PublicityApplicationService().terminatePublicityResult(dataEntities);

        try {
            // 发送终止提醒消息
            applyTerminateOpSendMsgThreadPool.execute(() -> {
                try {
                    for(DynamicObject dataEntity : dataEntities) {
                        sendTerminateMessage(dataEntity, arrangeHandlerIds, examHandlerIds, resoHandlerIds, qualHandlerIds);
                    }
                } catch (Exception e1) {
                    logger.error("发送终止消息异常", e1);
                }
            });
        } catch (Exception e) {
            // If submission itself fails, the error is only logged and the transaction still
            // commits without any messages.
            logger.error("ApplyTerminateOp 提交异步消息任务异常", e);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs after the transaction and uses the primary keys of the processed bills. The
        // "terminate_flow" operation is executed with the rights and data-permission flags set to
        // "true", and its result is not inspected.
        Object[] pks = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        OperateOption terminateOption = OperateOption.create();
        terminateOption.setVariableValue("ishasright", "true");
        terminateOption.setVariableValue("skipCheckDataPermission", "true");
        OperationServiceHelper.executeOperate("terminate_flow", "caqm_cerapplybill", pks, terminateOption);
    }

    /**
     * 修改审核状态
     *
     * @param dataEntity 申请单
     */
    private void modifyBillStatus(DynamicObject dataEntity) {
        if (CerAuditStatusEnum.TO_AUDIT.getCode().equals(dataEntity.getString("cerauditstatus"))) {
            dataEntity.set("cerauditstatus", CerAuditStatusEnum.TER_AUDIT.getCode());
        }
    }

    /**
     * 发送终止提醒消息
     *
     * @param applyInfo        申请单
     * @param arrangeHandlerIds 本期抽考安排处理人ID
     * @param examHandlerIds    本期抽考处理人ID
     * @param resoHandlerIds    补考处理人ID
     * @param qualHandlerIds    资格审查处理人ID
     */
    private void sendTerminateMessage(DynamicObject applyInfo, List<Map<Long, List<Long>>> arrangeHandlerIds,
                                      List<Map<Long, Long>> examHandlerIds, List<Map<Long, Long>> resoHandlerIds,
                                      List<Map<Long, List<Long>>> qualHandlerIds){

        // Runs on a pool thread, one bill per call, so the services are created fresh for each
        // bill.
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        MessageService MESSAGE_SERVICE = new MessageService();
        HrpiService HRPI_SERVICE = new HrpiService();

        // 申请发起人终止提醒
        // 申请ID
        long applyId = applyInfo.getLong("id");
        // The applicant is messaged through the employee-to-user id map, using the employee
        // template on caqm_empapplybill.
        logger.info("ApplyTerminateOp applyInfo.id ==== " + applyId);
        logger.info("ApplyTerminateOp applyInfo.terreason ==== " + applyInfo.get("terreason"));
        // 申请发起人userId
        Map<Long,Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(applyInfo.getLong("employee.id")));

        MESSAGE_SERVICE.sendTemplateMessage(applyId, Collections.singletonList(userIdByEmpIdMap.get(applyInfo.getLong("employee.id"))),"caqm_empapplybill", "caqm_terminate_employee");
        // 申请直接上级终止提醒
        // 申请人员工ID
        long employeeId = applyInfo.getLong("employee.id");
        // The supervisor message is sent only when the lookup returns a non-empty map, whose
        // "employee.id" value is read as a Long.
        Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(employeeId);
        if (!supervisorMap.isEmpty()) {
            // 直接上级ID
            long superiorEmployeeId = (Long) supervisorMap.get("employee.id");
            Map<Long,Long> userIdByEmpIdMapSuperior = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(superiorEmployeeId));
            MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, Collections.singletonList(userIdByEmpIdMapSuperior.get(superiorEmployeeId)),"caqm_cerapplybill", "caqm_terminate_audit");
        }
        // 资格审查处理人终止提醒
        if (!CollectionUtils.isEmpty(qualHandlerIds)) {
            // The lists hold entries for every bill in the batch, and a map for another bill
            // returns null and is skipped. For example, with [{100:[7,9]},{101:[4]}], bill 101
            // messages only handler 4.
            qualHandlerIds.forEach(qualHandlerIdMap -> {
                List<Long> handlerIdList = qualHandlerIdMap.get(applyId);
                if (!CollectionUtils.isEmpty(handlerIdList)) {
                    MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, handlerIdList,"caqm_cerapplybill", "caqm_terminate_audit");
                }
            });
        }
        // 本期抽考安排处理人终止提醒
        if (!CollectionUtils.isEmpty(arrangeHandlerIds)) {
            // Arrangement handlers are matched by bill id in the same way as qualification
            // handlers.
            arrangeHandlerIds.forEach(arrangeHandlerIdMap -> {
                List<Long> handlerIdList = arrangeHandlerIdMap.get(applyId);
                if (!CollectionUtils.isEmpty(handlerIdList)) {
                    MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, handlerIdList,"caqm_cerapplybill", "caqm_terminate_audit");
                }
            });
        }
        // 本期抽考处理人终止提醒
        if (!CollectionUtils.isEmpty(examHandlerIds)) {
            // Exam maps are keyed by exam id, not bill id, so each collected exam is reloaded to
            // compare its cerapply.id with this bill. With 3 bills and 2 collected exams, this
            // runs 6 lookups.
            examHandlerIds.forEach(examIdHandlerMap -> {
                Set<Long> examineIds = examIdHandlerMap.keySet();
                List<Long> newExamineIds = new ArrayList<>(examineIds.size());
                newExamineIds.addAll(examineIds);
                for (int i = 0; i < newExamineIds.size(); i++) {
                    Long examineId = newExamineIds.get(i);
                    DynamicObject examineInfo = EXAMINE_SERVICE.queryOneById("id,cerapply.id", examineId);
                    if (applyInfo.getLong("id") == examineInfo.getLong("cerapply.id")) {
                        Long handlerId = examIdHandlerMap.get(newExamineIds.get(i));
                        MESSAGE_SERVICE.sendTemplateMessageNoBtn(examineInfo.getLong("cerapply.id"), handlerId,"caqm_cerapplybill", "caqm_terminate_audit");
                    }
                }
            });
        }
        // 补考处理人终止提醒
        if (!CollectionUtils.isEmpty(resoHandlerIds)) {
            // Resolution entries are matched the same way as exam entries, reloading each
            // resolution to read its cerapply.id.
            resoHandlerIds.forEach(resoIdHandlerMap -> {
                Set<Long> resoIds = resoIdHandlerMap.keySet();
                List<Long> newResoIds = new ArrayList<>(resoIds.size());
                newResoIds.addAll(resoIds);
                for (int i = 0; i < newResoIds.size(); i++) {
                    Long resoId = newResoIds.get(i);
                    DynamicObject resoInfo = RESO_SERVICE.queryOne("id,cerapply.id", resoId);
                    if (applyInfo.getLong("id") == resoInfo.getLong("cerapply.id")) {
                        Long handlerId = resoIdHandlerMap.get(newResoIds.get(i));
                        MESSAGE_SERVICE.sendTemplateMessageNoBtn(resoInfo.getLong("cerapply.id"), handlerId, "caqm_cerapplybill", "caqm_terminate_audit");
                    }
                }
            });
        }
        // actvchain is a "->"-joined list of node keys. For example, "a->caqm_cerauditflowbill"
        // splits into two entries, and the match makes the workflow approvers for the bill id
        // (used as the business key) receive the message.
        String chain = applyInfo.getString("actvchain");
        List<String> chainList = Arrays.asList(chain.split("->"));
        if (chainList.contains("caqm_cerauditflowbill")) {
            List<Long> approvers = WorkflowServiceHelper.getApproverByBusinessKey(String.valueOf(applyId));
            MESSAGE_SERVICE.sendTemplateMessageNoBtn(applyId, approvers,"caqm_cerapplybill", "caqm_terminate_audit");
        }
    }

    /**
     * 设置公示结果模型
     *
     * @param applyIdList 申请单ID
     */
    private void setPublicityResultHis(List<Long> applyIdList) {
        // Publicity results whose cerapply is one of the bills have their adminorghis, position
        // and job replaced with the ids returned by CommUtils.getHisVersionId. They are then
        // written back in one batch, and nothing is written when none exist.
        PublicityDomainService publicityDomainService = new PublicityDomainService();
        QFilter filter = new QFilter("cerapply", "in", applyIdList);
        DynamicObject[] publicityResults = publicityDomainService.bResultQuery("id,adminorghis,position,job", new QFilter[]{filter});
        if (HRArrayUtils.isEmpty(publicityResults)) {
            return;
        }
        for (DynamicObject result : publicityResults) {
            result.set("adminorghis", CommUtils.getHisVersionId(result, "adminorghis"));
            result.set("position", CommUtils.getHisVersionId(result, "position"));
            result.set("job", CommUtils.getHisVersionId(result, "job"));
        }
        publicityDomainService.bResultUpdate(publicityResults);
    }
}
