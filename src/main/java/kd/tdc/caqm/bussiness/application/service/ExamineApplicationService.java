/*
 * Reads, builds and saves examine bills. Queries by application go through ExamineDomainService,
 * while direct reads and saves use the shared helper. generateDy turns one arrangement and a list
 * of examer users into pending examine bills, which it either saves itself or leaves to the
 * caller.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.certificate.service.ExamineDomainService;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;

/**
 * description: 评审单（caqm_cerexamine）应用服务
 */
public class ExamineApplicationService {

    private static final String ENTITY = "caqm_cerexamine";

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(ENTITY);

    public DynamicObject queryOneById(String selectFields, long id) {
        return HELPER.queryOne(selectFields, id);
    }

    public DynamicObject[] queryDataByApplyIds(String selectFields, List<Long> applyIds) {
        // The singular and plural forms differ only in the filter: "in" for a list, "=" for one
        // id.
        return new ExamineDomainService().queryByQFilters(selectFields, new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }

    /**
     * 一张申请单的全部评审单
     */
    public DynamicObject[] queryByApplyIds(String selectFields, long applyId) {
        return new ExamineDomainService().queryByQFilters(selectFields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    public void updateDates(DynamicObject[] examineBills) {
        HELPER.save(examineBills);
    }

    /**
     * 按安排单为每位评委组装一张待评审单
     *
     * @param arrange 安排单
     * @param userIds 评委用户
     * @param save    是否立即保存；为 false 时由调用方保存
     */
    public DynamicObjectCollection generateDy(DynamicObject arrange, List<Long> userIds, boolean save) {
        DynamicObjectCollection examineBills = new DynamicObjectCollection(new DynamicObjectType(ENTITY));
        // One timestamp is shared by every bill in a call, so bills from the same arrangement have
        // equal createtime.
        Date now = new Date();
        // One bill is made per entry, duplicates included. An empty list yields an empty
        // collection, which is still passed to save when save is true.
        for (Long userId : userIds) {
            DynamicObject examine = HELPER.generateEmptyDynamicObject();
            // The arrangement must be loaded with billno, id and the cerapply, employee, cerstand,
            // cerlevel and reviewform references, as getFieldList provides.
            examine.set("billno", arrange.getString("billno"));
            examine.set("examschedule", arrange.getLong("id"));
            examine.set("cerapply", arrange.getLong("cerapply.id"));
            examine.set("employee", arrange.getLong("employee.id"));
            examine.set("cerstand", arrange.getLong("cerstand.id"));
            examine.set("cerlevel", arrange.getLong("cerlevel.id"));
            examine.set("reviewform", arrange.getLong("reviewform.id"));
            examine.set("handler", userId);
            examine.set("examinestatus", ExamineStatusEnum.EXAMINE_NO.getNumber());
            examine.set("createtime", now);
            examineBills.add(examine);
        }
        if (save) {
            save(examineBills);
        }
        return examineBills;
    }

    public void save(DynamicObjectCollection examineBills) {
        HELPER.save(examineBills.toArray(new DynamicObject[0]));
    }
}
