/*
 * Submits appeal exam bills and consents to the arrangement once all its reviews are finished.
 * The transaction marks each bill EXAMINE_DONE and records the handle time and a day count. After
 * commit, it reloads every exam bill that shares each submitted bill number. Where none are still
 * EXAMINE_NO, it runs the "consent" operation on the linked arrangements, grouped by deal user,
 * under that user's request context. Consent failures are copied onto this operation's result
 * against the exam bill, and the original context is always restored.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealExamStatusValidator;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;
import kd.tdc.tdcs.bussiness.infrastructure.utils.RequestContextUtils;

/**
 * <p>申诉评审提交</p>
 *
 */
public final class AppealExamSubmitOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(AppealExamSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the status, duration and time fields written below, plus the arrangement and
        // appeal references read after the transaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "appealexamstatus", "dealduration", "handletime", "cerappealarr", "cerappeal"
        ));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealExamStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 设置评审状态、处理时间及处理时长
            Date currDate = new Date();
            dataEntity.set("appealexamstatus", AppealExamStatusEnum.EXAMINE_DONE.getNumber());
            dataEntity.set("handletime", currDate);
            Date createTime = dataEntity.getDate("createtime");
            if (createTime != null) {
                // 处理时长需要加1天
                long days = TimeUnit.DAYS.convert(currDate.getTime() - createTime.getTime(), TimeUnit.MILLISECONDS) + 1;
                dataEntity.set("dealduration", days);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // This runs after the transaction, so the reload below sees the EXAMINE_DONE status just
        // saved for the submitted bills.
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> billNos = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            billNos.add(dataEntity.getString("billno"));
        }
        // 申诉评审
        HRBaseServiceHelper examHelper = new HRBaseServiceHelper("caqm_appealexambill");
        QFilter billNoFilter = new QFilter("billno", "in", billNos);
        // 极简查询指定字段
        DynamicObject[] allExamines = examHelper.load("appealexamstatus,appealexamresult,billno", new QFilter[]{billNoFilter});
        Map<String, List<DynamicObject>> examineByBillNo = new HashMap<>(dataEntities.length);
        // 按单据编号分组
        for (DynamicObject exam : allExamines) {
            // Groups the loaded bills by bill number so each submitted bill can be checked against
            // all bills under its number.
            examineByBillNo.computeIfAbsent(exam.getString("billno"), k -> new ArrayList<>()).add(exam);
        }
        // 申诉安排单
        List<Object> arrangeIdsToConsent = new ArrayList<>();
        Map<Long, Object> arrangeToExamPkMap = new HashMap<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            // 取同一单据编号下的所有申诉评审单
            List<DynamicObject> examines = examineByBillNo.getOrDefault(billNo, Collections.emptyList());
            // Counts the bills under this number still in EXAMINE_NO; zero means every reviewer
            // has finished.
            long noExamineBills = examines.stream().filter(examineBill ->
                            AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("appealexamstatus")))
                    .count();
            // 如果评审人都已评审，则对申诉安排单执行同意操作
            if (noExamineBills == 0) {
                DynamicObject arrange = dataEntity.getDynamicObject("cerappealarr");
                if (arrange == null) {
                    continue;
                }
                long arrangeId = arrange.getLong("id");
                // The arrangement id is queued for consent and mapped back to the submitting exam
                // bill's primary key, so a consent error can be reported against that bill.
                arrangeIdsToConsent.add(arrangeId);
                arrangeToExamPkMap.put(arrangeId, dataEntity.getPkValue());
            }
        }
        // Returns early when no submitted bill has finished all its reviews, so no arrangement is
        // queried.
        if (arrangeIdsToConsent.isEmpty()) {
            return;
        }
        IAppealArrangeApplicationService arrangeService = IAppealArrangeApplicationService.getInstance();
        // 极简查询指定字段
        String arrangeSelectFields = String.join(",", "id", "dealuser.id", "dealuser.name");
        // Loads only the id and the deal user's id and name for the arrangements to consent.
        DynamicObject[] arrangeBills = arrangeService.query(arrangeSelectFields, arrangeIdsToConsent.toArray(new Object[0]));
        Map<String, List<Object>> dealUserArrangeMap = new HashMap<>(arrangeBills.length);
        Map<String, String> dealUserNameMap = new HashMap<>(arrangeBills.length);
        for (DynamicObject arr : arrangeBills) {
            // Arrangements are grouped by deal user because consent runs once per user under that
            // user's identity; the name kept is the first one seen for that id.
            String dealUserId = String.valueOf(arr.getLong("dealuser.id"));
            dealUserArrangeMap.computeIfAbsent(dealUserId, k -> new ArrayList<>()).add(arr.getLong("id"));
            dealUserNameMap.putIfAbsent(dealUserId, arr.getString("dealuser.name"));
        }
        // 保存原始RequestContext，用于在finally中恢复
        RequestContext originalContext = RequestContext.get();
        try {
            // 按处理人分组，以处理人身份执行同意操作
            for (Map.Entry<String, List<Object>> entry : dealUserArrangeMap.entrySet()) {
                String dealUserId = entry.getKey();
                List<Object> arrangeIds = entry.getValue();
                // A deal user id of "0" leaves the context unchanged, so consent runs as the
                // current user; otherwise a copy of the original context carrying the deal user's
                // id and name is set.
                if (!"0".equals(dealUserId)) {
                    // 使用RequestContextUtils构建RequestContext副本并设置
                    RequestContext switchedContext = RequestContextUtils.copyRequestContext(
                            originalContext, dealUserId, dealUserNameMap.get(dealUserId));
                    RequestContext.set(switchedContext);
                }
                LOG.info("AppealExamSubmitOp consent: arrangeIds={}, dealUser={}", arrangeIds, dealUserId);
                // Runs the "consent" operation on caqm_appealarrange for all arrangements of this
                // deal user in one call.
                OperationResult consentResult = OperationServiceUtil.executeOperate(
                        arrangeIds.toArray(new Object[0]), "caqm_appealarrange", "consent");
                if (!consentResult.isSuccess()) {
                    LOG.error("AppealExamSubmitOp consent failed: arrangeIds={}", arrangeIds);
                    // 将同意操作的错误回报到原申诉评审单
                    Object examPkValue = arrangeToExamPkMap.get(((Number) arrangeIds.get(0)).longValue());
                    // 注意类型：operationResult 当前操作结果 consentResult 目标操作结果
                    OperationServiceUtil.addCrossEntityErrors(consentResult, operationResult, examPkValue);
                }
            }
        } finally {
            // 无论执行结果如何，都恢复原始RequestContext
            RequestContext.set(originalContext);
        }
    }

}
