package kd.tdc.caqm.bussiness.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 资格审查单（caqm_qualexamine）应用服务
 */
public class QualApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_qualexamine");

    public DynamicObject queryQualById(String selectFields, long id) {
        return HELPER.queryOne(selectFields, id);
    }

    public DynamicObject[] queryByApplyIds(String selectFields, List<Long> applyIds) {
        return HELPER.load(selectFields, new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }

    /**
     * 保存单据，每张单据存入其自身的实体
     */
    public void updateApplyDates(DynamicObject[] bills) {
        Arrays.stream(bills).collect(Collectors.groupingBy(bill -> bill.getDataEntityType().getName()))
                .forEach((entity, rows) -> new HRBaseServiceHelper(entity).save(rows.toArray(new DynamicObject[0])));
    }
}
