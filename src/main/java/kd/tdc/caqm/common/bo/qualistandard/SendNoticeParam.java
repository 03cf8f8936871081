/*
 * Bundles what a publicity notice needs: a primary key, a message template, the publicity results
 * and the empToBosUserMap lookup. All are exposed through getters.
 */
package kd.tdc.caqm.common.bo.qualistandard;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc 公示通知发送参数
 */
public class SendNoticeParam {

    private final Long pkValue;

    private final String messageTemplate;

    private final DynamicObject[] publicityResults;

    private final Map<Long, Long> empToBosUserMap;

    public SendNoticeParam(Long pkValue, String messageTemplate, DynamicObject[] publicityResults,
                           Map<Long, Long> empToBosUserMap, Date beginDate, Date endDate) {
        // Keeps the array and map by reference, with no copies or null checks.
        this.pkValue = pkValue;
        this.messageTemplate = messageTemplate;
        this.publicityResults = publicityResults;
        this.empToBosUserMap = empToBosUserMap;
    }

    public Long getPkValue() {
        return pkValue;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public DynamicObject[] getPublicityResults() {
        return publicityResults;
    }

    public Map<Long, Long> getEmpToBosUserMap() {
        return empToBosUserMap;
    }
}
