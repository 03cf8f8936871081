/*
 * Changes the reconsideration handler on appeal arrangements and restarts their reconsideration
 * work. In the transaction, a Base64-serialized map from the option changeResoerMapStr sets either
 * a user handler or an employee handler, plus the display text, and the arrangements are saved.
 * After the transaction, each arrangement goes back to reconsideration-in-progress when no exam
 * record is waiting for review or evaluation is off. The reconsideration activity linked to its
 * appeal is then reassigned to the handler user now stored on the arrangement. The reassign step
 * rereads the arrangement, so it depends on the save done in the transaction.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.activity.service.IActiveService;

/**
 * 重启复议任务——更换了处理人
 */
public final class AppealArrangeResoerChangeOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(AppealArrangeResoerChangeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "arrangestatus",
                "billno",
                "cerappeal.id",
                "empresoer",
                "cttresoer",
                "resoluteuser",
                "resoluteuser.id",
                "judgeseval"
        ));
        e.setFieldKeys(fieldKeys);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ResoApplicationService resoApplicationService = new ResoApplicationService();
        IAppealArrangeApplicationService appealArrangeApplicationService = IAppealArrangeApplicationService.getInstance();

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The same option string is read and decoded for every entity, so all selected
            // arrangements receive the same handler.
            String changeResoerMapStr = this.getOption().getVariableValue("changeResoerMapStr");
            Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
            // A resoluteuser entry wins; resolutemem only gates the employee path, which copies
            // empresoer and cttresoer instead.
            if (changeResoerMap.get("resoluteuser") != null) {
                dataEntity.set("resoluteuser", changeResoerMap.get("resoluteuser"));
            } else if (changeResoerMap.get("resolutemem") != null) {
                // 员工处理人
                dataEntity.set("empresoer", changeResoerMap.get("empresoer"));
                dataEntity.set("cttresoer", changeResoerMap.get("cttresoer"));

                // 如果员工是个人用户，赋值个人用户为处理人
                long userId = resoApplicationService.getUserId(dataEntity, "resoluteuser");
                if (userId != 0) {
                    dataEntity.set("resoluteuser", userId);
                }

            }
            // The display text is applied in either branch whenever the map carries it.
            Object resoertxtObj = changeResoerMap.get("resortxt");
            if (resoertxtObj != null) {
                dataEntity.set("resortxt", resoertxtObj.toString());
            }
        }

        // Saved here so that the reread in reassignResoActivityHandler sees the new handler.
        appealArrangeApplicationService.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        IAppealArrangeApplicationService appealArrangeApplicationService = IAppealArrangeApplicationService.getInstance();
        AppealExamApplicationService examApplicationService = new AppealExamApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            boolean judgesEval = dataEntity.getBoolean("judgeseval");
            DynamicObject[] examine = examApplicationService
                    .queryFromBillNoByFilter("id,appealexamstatus,appealexamresult", dataEntity.getString("billno"));
            // A value of -1 means no exam records were found, which differs from 0 pending
            // records. For example, no records with judgeseval true leaves the status alone, while
            // two records that are both reviewed give 0 and reset it.
            long noExamineBills = -1L;
            // 统计未审查的考试记录数
            if (HRArrayUtils.isNotEmpty(examine)) {
                noExamineBills = Arrays.stream(examine).filter(examineBill -> AppealExamStatusEnum.EXAMINE_NO
                        .getNumber().equals(examineBill.getString("appealexamstatus"))).count();
            }
            // The status is reset when every exam record is reviewed, or when evaluation is off
            // regardless of the exams.
            if (noExamineBills == 0 || !judgesEval) {
                dataEntity.set("arrangestatus", AppealArrangeStatusEnum.RESO_IN.getNumber());
                // Saved one entity at a time, and only when the status changed.
                appealArrangeApplicationService.save(dataEntity);
            }

            // 重新分派复议活动（复议任务与处理人一致）
            reassignResoActivityHandler(dataEntity);
        }
    }

    /**
     * 重新分派复议活动的处理人为最新的复议处理人（复议任务与安排的处理人一致）
     */
    private void reassignResoActivityHandler(DynamicObject dataEntity) {
        IAppealResoApplicationService APPEAL_RESO_SERVICE = IAppealResoApplicationService.getInstance();
        // 获取申诉记录ID
        long appealId = dataEntity.getLong("cerappeal.id");
        // 获取复议记录
        DynamicObject resoBill = APPEAL_RESO_SERVICE.queryResoByAppealId("activityins.id", appealId);
        if (resoBill == null) {
            return;
        }
        long activityInsId = resoBill.getLong("activityins.id");
        if (activityInsId == 0) {
            return;
        }

        // 获取最新的复议安排信息
        DynamicObject latestArrange = IAppealArrangeApplicationService.getInstance()
                .queryOne("resoluteuser.id", dataEntity.getPkValue());
        // Reads the handler from storage rather than the in-memory entity, so the value saved in
        // the transaction is used; 0 means no user handler is stored, and only a warning is
        // logged.
        long newResoerUserId = latestArrange != null ? latestArrange.getLong("resoluteuser.id") : 0L;
        if (newResoerUserId == 0) {
            LOG.warn("reassignResoActivityHandler: newResoerUserId is 0, appealId={}", appealId);
            return;
        }

        // 重新分派复议活动给最新处理人
        IActiveService.getInstance().assignTask(activityInsId, Lists.newArrayList(newResoerUserId), null);
    }
}
