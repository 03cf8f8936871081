/*
 * Starts review arrangements: it sets each arrangement's status, the linked employee appeal's
 * status and the review records, then notifies reviewers once the transaction is done. When
 * judgeseval is true, the transaction fills a blank reviewer-name text, generates appeal exam
 * records, moves the arrangement to EXAMINE_IN and stamps the deal user and time. When it is
 * false, the arrangement goes straight to RESO_IN. In both cases the employee appeal's actvstatus
 * is set to match, and all appeals are saved in one batch before the exam records.
 * afterExecuteOperationTransaction then sends one template message per judged bill number.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealActvStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealArrangeStatusValidator;

/**
 * <p>申诉评审安排开始操作插件</p>
 *
 */
public final class AppealArrangeStartOp extends HRDataBaseOp {
    /**
     * Adds these fields to those loaded with each arrangement, because the transaction reads or
     * writes them (judgeseval, examertxt, examerentity, arrangestatus, dealuser, dealtime,
     * cerappeal.id); an entity loaded without a field listed here would not carry it.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "judgeseval", "examerentity", "reviewbegintime", "reviewduration",
                "arrangestatus", "resoentry", "cttresoer", "empresoer", "cerappeal.id", "dealuser", "dealtime",
                "activityins", "examertxt", "resortxt", "resolutemem", "resoluteuser",
                "examerentity.examemployee", "examerentity.ctteeper", "examerentity.ctteeper.bosuser", "examerentity.entityexamerbosuser",
                "examerentity.examername"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // The validator runs before the transaction, so only arrangements that pass its status
        // check reach beginOperationTransaction.
        args.addValidator(new AppealArrangeStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // 一、查询服务准备
        DynamicObject[] dataEntities = args.getDataEntities();

        // 二、更新数据准备
        AppealExamApplicationService appealExamApplicationService = new AppealExamApplicationService();
        IEmpAppealApplicationService empAppealApplicationService = IEmpAppealApplicationService.getInstance();

        // Collects every linked appeal id first so the employee appeals are loaded by a single
        // query that fetches only actvstatus.
        final Long[] appealIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("cerappeal.id")).toArray(Long[]::new);
        DynamicObject[] empAppeals = empAppealApplicationService.query("actvstatus", appealIds);
        // Keys appeals by id so the loop can find each one directly; the merge function keeps the
        // first object if the query returns an id twice.
        Map<Long, DynamicObject> empAppealMap = Arrays.stream(empAppeals)
                .collect(Collectors.toMap(appeal -> appeal.getLong("id"), appeal -> appeal, (v1, v2) -> v1));
        // Exam records from all arrangements are gathered here so they can be saved in one batch
        // after the loop.
        List<DynamicObject> appealExamList = new ArrayList<>(10);
        // One timestamp is taken for the whole batch, so every judged arrangement gets the same
        // dealtime.
        Date now = new Date();
        for (DynamicObject dataEntity : dataEntities) {
            // 当开始评审后，更新申诉评审安排中申诉评审人名称文本
            boolean judgesEval = dataEntity.getBoolean("judgeseval");
            if(judgesEval){
                String examertxt = dataEntity.getString("examertxt");
                // Only a blank text is filled, so a value already present is kept; reviewer names
                // are joined with ";" and empty ones are skipped, e.g. names "A", "" and "B" give
                // "A;B".
                if(examertxt == null || examertxt.isEmpty()){
                    DynamicObjectCollection examerEntry = dataEntity.getDynamicObjectCollection("examerentity");
                    if(examerEntry != null && !examerEntry.isEmpty()){
                        String examerNames = examerEntry.stream()
                                .map(d -> d.getString("examername"))
                                .filter(name -> name != null && !name.isEmpty())
                                .collect(Collectors.joining(";"));
                        dataEntity.set("examertxt", examerNames);
                    }
                }
                // 生成申诉评审数据
                appealExamList.addAll(appealExamApplicationService.genAppealExamList(dataEntity));
            }
            // Review by judges leads to EXAMINE_IN, and no review leads straight to resolution
            // with RESO_IN.
            String arrangeStatus = judgesEval
                    ? AppealArrangeStatusEnum.EXAMINE_IN.getNumber()
                    : AppealArrangeStatusEnum.RESO_IN.getNumber();
            dataEntity.set("arrangestatus", arrangeStatus);

            if(judgesEval){
                dataEntity.set("dealuser", RequestContext.get().getCurrUserId());
                dataEntity.set("dealtime", now);
            }

            // 员工申诉
            long appealId = dataEntity.getLong("cerappeal.id");
            // The employee appeal's activity status mirrors the arrangement's branch: examining
            // when judged, resolution otherwise.
            String appealActStatus = judgesEval ? AppealActvStatusEnum.APPEAL_EXAMING.getNumber()
                    : AppealActvStatusEnum.APPEAL_RESO.getNumber();
            empAppealMap.get(appealId).set("actvstatus", appealActStatus);
        }
        // The appeals changed in the loop are the same objects held in this array, so one save
        // writes all the status changes.
        empAppealApplicationService.save(empAppeals);

        // 保存申诉评审数据
        if(!appealExamList.isEmpty()){
            appealExamApplicationService.updateData(appealExamList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        AppealExamApplicationService appealExamApplicationService = new AppealExamApplicationService();

        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            // 是否需要评审
            boolean judgesEval = dataEntity.getBoolean("judgeseval");
            // This runs after the transaction, so messages go out only for data that was saved;
            // one message is sent per bill number.
            if(judgesEval) {
                // 发送模板消息通知申诉评审人
                appealExamApplicationService.sendTemplatemessage(billNo);
            }
        }
    }
}
