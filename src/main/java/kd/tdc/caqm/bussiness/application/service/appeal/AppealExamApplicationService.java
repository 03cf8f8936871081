/*
 * Builds, reads, saves and notifies appeal review bills. genAppealExamList turns an arrangement's
 * judge rows into unsaved review bills that share the arrangement's bill number. After updateData
 * saves them, sendTemplatemessage finds them again by that number and messages each pending
 * handler. ENTITY names both the helper's entity and the message's source entity.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;

/**
 * description: 申诉评审单（caqm_appealexambill）应用服务
 */
public class AppealExamApplicationService {

    private static final String ENTITY = "caqm_appealexambill";

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryOneById(String selectFields, Object pk) {
        return HELPER.queryOne(selectFields, pk);
    }

    /**
     * 评审单沿用其评审安排单的单据编号
     */
    public DynamicObject[] queryFromBillNoByFilter(String selectFields, String billNo) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    /**
     * 为评审安排的每个评委生成一张待评审的评审单（未保存）。
     * 处理人：评委用户，否则委员的用户，否则评委员工的用户。
     */
    public List<DynamicObject> genAppealExamList(DynamicObject arrange) {
        // One user id per judge row; a 0 stands for a row with no resolvable user.
        List<Long> userIds = ArrangeService.getExamerUserIds(arrange.getDynamicObjectCollection("examerentity"));
        // Taken once, so every bill in the batch gets the same creation time.
        Date now = new Date();
        List<DynamicObject> exams = new ArrayList<>(userIds.size());
        for (long userId : userIds) {
            DynamicObject exam = HELPER.generateEmptyDynamicObject();
            exam.set("billno", arrange.getString("billno"));
            exam.set("cerappealarr", arrange.getLong("id"));
            exam.set("cerappeal", arrange.getLong("cerappeal.id"));
            // A 0 id is stored as null, leaving the handler empty; sendTemplatemessage later skips
            // bills whose handler id reads as 0.
            exam.set("handler", userId == 0L ? null : userId);
            exam.set("appealexamstatus", AppealExamStatusEnum.EXAMINE_NO.getNumber());
            exam.set("createtime", now);
            exams.add(exam);
        }
        return exams;
    }

    public void updateData(DynamicObject[] exams) {
        HELPER.save(exams);
    }

    /**
     * 通知该单据编号下待评审的评审人
     */
    public void sendTemplatemessage(String billNo) {
        MessageService messageService = new MessageService();
        for (DynamicObject exam : queryFromBillNoByFilter("id,handler,appealexamstatus", billNo)) {
            long handlerId = exam.getLong("handler.id");
            // Only bills that have a handler and are still at EXAMINE_NO are messaged. Finished
            // reviews are skipped, so calling this again reaches only pending reviewers.
            if (handlerId != 0L && AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(exam.getString("appealexamstatus"))) {
                messageService.sendTemplateMessage(exam.getLong("id"), handlerId, ENTITY, "caqm_appealexam");
            }
        }
    }
}
