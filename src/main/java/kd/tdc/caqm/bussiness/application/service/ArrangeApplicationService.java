/*
 * Drives examination arrangements from submission to examer notification. cerArrangeSubmitDataDeal
 * expects arranges loaded with the fields from getFieldList. It sets their status and handler,
 * creates pending examine bills through ExamineApplicationService when examers must judge, and
 * saves one empty resolution per arrange, leaving the arranges for the caller to save.
 * batchSendMsgToExamer later sends review to-dos for pending examine bills and returns the
 * applications that have no examine step; sendToExamers is the sender shared by both message
 * paths.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.domain.certificate.service.ExamineDomainService;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;

/**
 * description: 考核安排单（caqm_examschedule）应用服务
 */
public class ArrangeApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_examschedule");

    /**
     * 发起评审所需的安排单字段
     */
    public List<String> getFieldList() {
        // A new ArrayList is returned so callers can append fields without touching a shared list.
        return new ArrayList<>(Arrays.asList("billno", "examinestatus", "judgeseval", "cerapply", "employee",
                "cerplan", "cerstand", "cerlevel", "org", "reviewform", "reviewbegintime", "reviewduration",
                "reviewlocation", "examerentity", "examerentity.examemployee", "examerentity.ctteeper",
                "examerentity.ctteeper.bosuser", "examerentity.entityexamerbosuser", "examerentity.examername",
                "resoentry", "resoer", "empresoer", "cttresoer", "cttresoer.bosuser", "bos_resoer", "resoertxt",
                "examertxt", "dealuser", "activityins"));
    }

    public DynamicObject[] queryArrByIds(String selectFields, List<Long> ids) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 向安排单中这些评委的评审单发送评审待办
     */
    public void sendArrangeMessageDo(Long arrangeId, List<Long> userIds) {
        // Only examine bills of this arrangement whose handler is one of userIds are messaged, so
        // a subset of examers can be messaged again.
        sendToExamers(new ExamineDomainService().queryByQFilters("id,handler", new QFilter[]{
                new QFilter("examschedule.id", "=", arrangeId), new QFilter("handler.id", "in", userIds)}));
    }

    /**
     * 发起评审：设置评审状态和处理人，需评委评价时生成评审单，并生成申请单的评审决议单。由调用方保存安排单
     */
    public void cerArrangeSubmitDataDeal(DynamicObject[] arranges) {
        // The same current user becomes dealuser on every arrange in the batch.
        long currUserId = RequestContext.get().getCurrUserId();
        ExamineApplicationService examineService = new ExamineApplicationService();
        ResoApplicationService resoService = new ResoApplicationService();
        HRBaseServiceHelper resoHelper = new HRBaseServiceHelper("caqm_cerresolution");
        for (DynamicObject arrange : arranges) {
            DynamicObjectCollection examers = arrange.getDynamicObjectCollection("examerentity");
            // An arrange with judgeseval set but no examer rows is treated as not judged: it goes
            // straight to decision status and gets no examine bills.
            boolean judged = arrange.getBoolean("judgeseval") && !examers.isEmpty();
            arrange.set("examinestatus", judged ? ExamineArrangeEnum.ARRANGE_CHECKING.getNumber()
                    : ExamineArrangeEnum.ARRANGE_DECISION.getNumber());
            arrange.set("dealuser", currUserId);
            // An existing examertxt is kept; otherwise the examer names are joined with
            // semicolons, so two rows named A and B give "A;B".
            if (HRStringUtils.isEmpty(arrange.getString("examertxt"))) {
                arrange.set("examertxt", examers.stream().map(row -> row.getString("examername")).collect(Collectors.joining(";")));
            }
            if (judged) {
                // Rows whose user resolves to 0 are dropped, so examine bills exist only for
                // examers who have a user; passing true saves them at once.
                examineService.generateDy(arrange, ArrangeService.getExamerUserIds(examers).stream()
                        .filter(userId -> userId != 0L).collect(Collectors.toList()), true);
            }
            DynamicObject reso = resoHelper.generateEmptyDynamicObject();
            // The resolution handler is bos_resoer when it is set, otherwise the user that the
            // resolution service derives from resoer.
            long resoUserId = arrange.getLong("bos_resoer");
            reso.set("resostatus", ResolutionStatusEnum.RESOLUTION_NO.getNumber());
            reso.set("dealuser", resoUserId != 0L ? resoUserId : resoService.getUserId(arrange, "resoer"));
            reso.set("cerapply", arrange.getLong("cerapply.id"));
            reso.set("examschedule", arrange.getLong("id"));
            // Each resolution is saved inside the loop, one save per arrange, before the caller
            // saves the arranges.
            resoService.updateDates(new DynamicObject[]{reso});
        }
    }

    public void updateDates(DynamicObject[] arranges) {
        HELPER.save(arranges);
    }

    public void updateDate(DynamicObject arrange) {
        HELPER.saveOne(arrange);
    }

    /**
     * 需评委评价的安排单向待评审的评委发送评审待办；返回无评审环节的申请单 id
     */
    public List<Long> batchSendMsgToExamer(List<Long> arrangeIds) {
        List<Long> noExamApplyIds = new ArrayList<>();
        ExamineDomainService examineDomainService = new ExamineDomainService();
        for (DynamicObject arrange : queryArrByIds("id,judgeseval,cerapply", arrangeIds)) {
            DynamicObject[] examines = examineDomainService.queryByQFilters("id,handler", new QFilter[]{
                    new QFilter("examschedule.id", "=", arrange.getLong("id")),
                    new QFilter("examinestatus", "=", ExamineStatusEnum.EXAMINE_NO.getNumber())});
            // Both conditions are needed. An arrange that asks for judging but has no pending
            // examine bill is reported like one without judging; for example, when every examer is
            // already done, its application id is returned.
            if (arrange.getBoolean("judgeseval") && examines.length > 0) {
                sendToExamers(examines);
            } else {
                noExamApplyIds.add(arrange.getLong("cerapply.id"));
            }
        }
        return noExamApplyIds;
    }

    public DynamicObject[] queryByApplyId(String selectFields, List<Long> applyIds) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }

    /**
     * 申请单的第一张安排单，没有时为 null
     */
    public DynamicObject queryByApplyId(String selectFields, long applyId) {
        // The single-id form takes the first arrange when several exist.
        DynamicObject[] arranges = queryByApplyId(selectFields, Collections.singletonList(applyId));
        return arranges.length == 0 ? null : arranges[0];
    }

    /**
     * 申请单的安排单是否需评委评价；没有安排单时为 false
     */
    public Boolean queryJudgesevalByApplyId(Long applyId) {
        DynamicObject arrange = queryByApplyId("judgeseval", applyId);
        // A missing arrange counts as false, so the Boolean result is never null.
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    public DynamicObject queryForArrange(String selectFields, long id) {
        return HELPER.queryOne(selectFields, id);
    }

    private static void sendToExamers(DynamicObject[] examines) {
        MessageService messageService = new MessageService();
        for (DynamicObject examine : examines) {
            // Each message links to the examine bill itself and goes only to its handler.
            messageService.sendTemplateMessage(examine.getLong("id"), examine.getLong("handler.id"),
                    "caqm_cerexamine", "caqm_arrtoexamine");
        }
    }
}
