/*
 * Handles submission of a pending review bill. Before the save, it marks the bill as reviewed by
 * the current user and records how long the bill waited. If the bill is the last pending review of
 * its application, it also moves the review arrangement to the decision stage, touches the
 * resolution bill and moves the application to review resolution. After the save, it checks the
 * reviews again and runs the consent operation on the arrangement bill under the arrangement
 * handler's identity. That happens when every review is done, or when the application needs no
 * review step. Both steps re-query review bills by application id, so they depend on what is
 * stored at that moment.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.common.enums.certificate.ActvStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.opplugin.validator.examine.ExamineHandlerValidator;
import kd.tdc.caqm.opplugin.validator.examine.ExamineStatusValidator;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;
import kd.tdc.tdcs.bussiness.infrastructure.utils.RequestContextUtils;

/**
 * description: 待评审处理人 操作-提交
 */
public final class ExamineSubmitOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ExamineSubmitOp.class);

    /**
     * 加载操作所需字段
     *
     * @param e 展开属性预处理事件对象
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the application, arrangement and handler references so that the transaction steps
        // below can read cerapply.id and examschedule.id from the data entity.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("instanceid",
                "cerapply",
                "cerapply.id",
                "examschedule.id",
                "handler",
                "handler.id",
                "dealduration",
                "cerapply.id"
        ));
        e.setFieldKeys(fieldKeys);
    }


    /**
     * 添加校验器
     *
     * @param e 添加校验器事件对象
     */

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The status check is registered before the handler check; both run before any transaction
        // step, so the code below can assume the bill passed them.
        e.addValidator(new ExamineStatusValidator());
        e.addValidator(new ExamineHandlerValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Services are created on each call and not kept in fields, so no service state is shared
        // between operations.
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        //获取待评审数据
        final DynamicObject[] dataEntitys = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }
        final List<Long> doneIds = Lists.newArrayList();
        for (final DynamicObject dataEntity : dataEntitys) {
            // 修改待评审单 为已评审
            dataEntity.set("examinestatus", ExamineStatusEnum.EXAMINE_DONE.getNumber());
            // 处理人 必填
            dataEntity.set("handler", RequestContext.get().getCurrUserId());

            //评审处理时间
            dataEntity.set("handletime", new Date());
            //处理时长
            Date createTime = dataEntity.getDate("createtime");
            if (createTime != null) {
                // convert truncates to whole days, so a bill created 36 hours ago gives 1 and is
                // stored as 2, and one created 5 hours ago gives 0 and is stored as 1; with no
                // create time the duration is left unset.
                long days = TimeUnit.DAYS.convert(System.currentTimeMillis() - createTime.getTime(), TimeUnit.MILLISECONDS);
                //处理时长最少为1天
                dataEntity.set("dealduration", days + 1);
            }
            // 是否为评审结束
            //1.获取当前的申请单 所对应的所有评审单
            long applyId = dataEntity.getLong("cerapply.id");
            // Statuses come from stored data, where the bill being submitted still reads as not
            // reviewed because the change above is not saved yet; bills handled earlier in this
            // loop are left out, so a count of exactly 1 means it is the last pending review for
            // this application.
            DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyIds("id,examinestatus,examineresult",
                    applyId);
            //未评审的
            long noExamineBills = Arrays.stream(examine).filter(examineBill ->
                    ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("examinestatus"))
                            && !doneIds.contains(examineBill.getLong("id")))
                    .count();
            //如果是最后一张评审单
            if (noExamineBills == 1) {
                //修改 待评审安排单 评审状态为决议中
                Long arrangeId = dataEntity.getLong("examschedule.id");
                //1. 先查询到 arrange这条信息
                DynamicObject arrangeBill = ARRANGE_SERVICE.queryForArrange("id,examinestatus",
                        arrangeId);
                // The arrangement moves to the decision stage only once, when the final pending
                // review is submitted.
                arrangeBill.set("examinestatus", ExamineArrangeEnum.ARRANGE_DECISION.getNumber());
                ARRANGE_SERVICE.updateDate(arrangeBill);

                //修改 评审决议单修改时间
                DynamicObject[] resoObjs = RESOLUTE_SERVICE.queryDatasByBillNo("id,modifytime", applyId);
                // Only the first resolution bill found gets a new modify time; if none is found
                // this step is skipped.
                if (resoObjs != null && resoObjs.length != 0) {
                    resoObjs[0].set("modifytime", new Date());
                    RESOLUTE_SERVICE.updateDates(resoObjs);
                }
                //修改 申请表的申请状态为评审决议中
                DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,actvstatus",
                        applyId);
                // A missing application is skipped here, but the overdue update below still runs
                // with the same application id.
                if (!Objects.isNull(applyBill)) {
                    applyBill.set("actvstatus", ActvStatusEnum.EXAMINE_RESOLUTION.getNumber());
                    APPLY_SERVICE.updateOne(applyBill);
                }
                //修改 申请单中 的 逾期特判字段
                APPLY_SERVICE.updateIsOverDue(dataEntity.getLong("cerapply.id"));
            }
            doneIds.add(dataEntity.getLong("id"));
        }
    }

    /**
     * Runs after the save, so the review statuses queried here already include this bill's new
     * status and a count of 0 means none is pending.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        //获取待评审数据
        final DynamicObject[] dataEntitys = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntitys)) {
            return;
        }
        // Each application of the submitted bills is checked once.
        for (long applyId : Arrays.stream(dataEntitys).mapToLong(d -> d.getLong("cerapply.id")).distinct().toArray()) {
            //是否需要经历评审环节
            Boolean needExamProcess = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);

            //查询全部的待评审单
            DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyIds("id,examinestatus",
                    applyId);
            // With no review bills for the application there is nothing to advance.
            if (HRArrayUtils.isEmpty(examine)) {
                continue;
            }
            //未评审的
            long noExamineBills = Arrays.stream(examine).filter(examineBill ->
                            ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("examinestatus")))
                    .count();
            //都评审完成
            if (needExamProcess && noExamineBills == 0) {
                //需要经历评审环节 : 查询对应的评审安排单
                DynamicObject arrangeDy = ARRANGE_SERVICE.queryByApplyId("id,dealuser,dealuser.id,dealuser.name"
                        , applyId);
                // Without an arrangement bill the consent operation cannot run, so the case is
                // only logged.
                if (HRObjectUtils.isEmpty(arrangeDy)) {
                    logger.info("ExamineSubmitOp afterExecuteOperationTransaction: arrangeDy is null, applyId={}", applyId);
                    continue;
                }
                //切换到安排单处理人的上下文执行
                final RequestContext originalContext = RequestContext.get();
                // The consent operation runs as the arrangement's handler, so the current request
                // context is swapped for a copy carrying that user's id and name.
                try {
                    final String dealUserId = arrangeDy.getString("dealuser.id");
                    final String dealUserName = arrangeDy.getString("dealuser.name");
                    final RequestContext switchedContext = RequestContextUtils.copyRequestContext(originalContext, dealUserId, dealUserName);
                    RequestContext.set(switchedContext);
                    // Runs the consent operation on caqm_examschedule with the arrangement's
                    // primary key; in this branch that only happens once no review bill is still
                    // pending.
                    OperationServiceUtil.executeOperate(new Object[]{arrangeDy.getPkValue()}, "caqm_examschedule", "consent");

                } finally {
                    // Restoring in finally keeps the submitting user's context for the rest of
                    // the request even if the consent operation throws.
                    RequestContext.set(originalContext);
                }
            } else if (!needExamProcess) {
                DynamicObject arrangeDy = ARRANGE_SERVICE.queryByApplyId("id,dealuser,dealuser.id,dealuser.name"
                        , applyId);
                // Unlike the branch above, a missing arrangement here is skipped without a log
                // entry.
                if (HRObjectUtils.isEmpty(arrangeDy)) {
                    continue;
                }
                final RequestContext originalContext = RequestContext.get();
                try {
                    final String dealUserId = arrangeDy.getString("dealuser.id");
                    final String dealUserName = arrangeDy.getString("dealuser.name");
                    final RequestContext switchedContext = RequestContextUtils.copyRequestContext(originalContext, dealUserId, dealUserName);
                    RequestContext.set(switchedContext);
                    OperationServiceUtil.executeOperate(new Object[]{arrangeDy.getPkValue()}, "caqm_examschedule", "consent");
                } finally {
                    RequestContext.set(originalContext);
                }
            }
        }
    }
}
