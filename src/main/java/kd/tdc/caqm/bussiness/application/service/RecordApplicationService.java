/*
 * Builds and queries certification records. generate is the central path: it reads the
 * application, works out the final result through getFinalResult and copies the resolution opinion
 * and items. On a pass it disables older enabled pass records of the same employee and standard,
 * then sets the enable and disable dates through getDisableDate. Records link to applications
 * through the text field applyid, so every lookup by application converts ids to strings.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.enums.baseconfig.ExpiryDateUnitEnum;
import kd.tdc.caqm.common.enums.certificate.AppealResultEnum;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionResultEnum;

/**
 * description: 认证记录（caqm_cerrecord）应用服务
 */
public class RecordApplicationService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("caqm_cerrecord");

    /**
     * 生成申请单的认证记录，已有时刷新。通过时启用该记录，并停用员工同一资格标准下更早的通过记录
     */
    public void generate(long applyId) {
        DynamicObject applyBill = new ApplyApplicationService().queryOne(applyId);
        if (applyBill == null) {
            return;
        }
        DynamicObject[] records = queryRecordByApplyIds("id", Collections.singletonList(applyId));
        // Calling generate again for the same application refreshes the first existing record
        // instead of adding a second one.
        DynamicObject record = records.length == 0 ? HELPER.generateEmptyDynamicObject() : records[0];
        String result = getFinalResult(applyBill);
        long employeeId = applyBill.getLong("employee.id");
        long standId = applyBill.getLong("cerstand.id");
        record.set("applyid", String.valueOf(applyId));
        record.set("employee", employeeId);
        record.set("cerstandid", standId);
        record.set("cerlevelid", applyBill.getLong("cerlevel.id"));
        record.set("cerstandtxt", applyBill.getString("cerstand.name"));
        record.set("cerresult", result);
        record.set("isappeal", "0");
        DynamicObject reso = new ResoApplicationService().queryByApplyIds("opinion,itemresoentry", applyId);
        if (reso != null) {
            record.set("ceropinion", reso.getString("opinion"));
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("itemresoentry");
            // The item rows are cleared before copying, so a refresh replaces them rather than
            // appending duplicates.
            recordEntry.clear();
            for (DynamicObject resoRow : reso.getDynamicObjectCollection("itemresoentry")) {
                DynamicObject recordRow = recordEntry.addNew();
                recordRow.set("resoitem", resoRow.get("resoitem"));
                recordRow.set("option", resoRow.get("option"));
            }
        }
        boolean pass = ResolutionResultEnum.PASS.getNumber().equals(result);
        if (pass) {
            Date now = new Date();
            // Older records are those of this employee that passed (by result or by appeal), are
            // enabled, have the same standard and are not the record being built; the level is not
            // compared.
            List<DynamicObject> olderRecords = Arrays.stream(queryPassRecordByEmployeeIds("id,cerstandid,isenable",
                            Collections.singletonList(employeeId)))
                    .filter(old -> old.getLong("id") != record.getLong("id"))
                    .filter(old -> old.getLong("cerstandid") == standId && "1".equals(old.getString("isenable")))
                    .collect(Collectors.toList());
            // They are disabled with the same timestamp that becomes the new record's enable date,
            // so the old record ends when the new one starts.
            olderRecords.forEach(old -> {
                old.set("isenable", "0");
                old.set("disenabledate", now);
            });
            updateDates(olderRecords.toArray(new DynamicObject[0]));
            record.set("enabledate", now);
            record.set("disenabledate", getDisableDate(standId, applyBill.getLong("cerlevel.id"), now));
        }
        // A result other than pass is saved disabled, and no validity dates are set for it.
        record.set("isenable", pass ? "1" : "0");
        HELPER.saveOne(record);
    }

    /**
     * 若已修改发证结果（公示结果 changeresult），返回修改后的结果，否则返回默认结果
     */
    public String getFinalResult(Long applyId, String defaultResult) {
        DynamicObject[] results = new PublicityDomainService().bResultQuery("changeresult",
                new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        // The first non-empty changeresult wins; with no publicity result, or only empty ones, the
        // default is returned. For example, a pass resolution with a changed result on file
        // returns the changed result.
        return Arrays.stream(results).map(result -> result.getString("changeresult"))
                .filter(HRStringUtils::isNotEmpty).findFirst().orElse(defaultResult);
    }

    /**
     * 申请单的最终认证结果：决议结果（为空时为通过），若已修改发证结果则取修改后的结果
     */
    String getFinalResult(DynamicObject applyBill) {
        String resoResult = applyBill.getString("cerresoluteresult");
        // An empty resolution result is read as pass before the publicity check.
        return getFinalResult(applyBill.getLong("id"),
                HRStringUtils.isEmpty(resoResult) ? ResolutionResultEnum.PASS.getNumber() : resoResult);
    }

    public DynamicObject[] queryRecordByApplyIds(String selectFields, List<Long> applyIds) {
        // applyid holds text, so the ids are converted to strings to match; 1001 becomes "1001".
        List<String> applyIdTexts = applyIds.stream().map(String::valueOf).collect(Collectors.toList());
        return HELPER.load(selectFields, new QFilter[]{new QFilter("applyid", "in", applyIdTexts)});
    }

    /**
     * 员工的通过记录：认证通过，或申诉通过
     */
    public DynamicObject[] queryPassRecordByEmployeeIds(String selectFields, List<Long> employeeIds) {
        // All records of the employees are loaded and filtered in memory; a record counts when its
        // result is certification pass or its appeal result is approved.
        return Arrays.stream(HELPER.load(selectFields, new QFilter[]{new QFilter("employee.id", "in", employeeIds)}))
                .filter(record -> CerResultEnum.CER_PASS.getNumber().equals(record.getString("cerresult"))
                        || AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(record.getString("appealresult")))
                .toArray(DynamicObject[]::new);
    }

    public void updateDates(DynamicObject[] records) {
        HELPER.save(records);
    }

    /**
     * 员工在该资格标准和等级下是否已有启用的记录
     */
    public boolean checkCreApplyIsRepeatSubmit(long employeeId, long cerStandId, long cerLevelId) {
        // Only enabled records count, so a disabled older pass does not block a new application.
        return HELPER.load("id", new QFilter[]{new QFilter("employee.id", "=", employeeId),
                new QFilter("cerstandid", "=", cerStandId), new QFilter("cerlevelid", "=", cerLevelId),
                new QFilter("isenable", "=", "1")}).length > 0;
    }

    /**
     * 失效日期：按资格标准中该等级的有效期计算；不限期或有效期为 0 时为 2199-12-31；未配置时为 null
     */
    private Date getDisableDate(long standId, long levelId, Date enableDate) {
        DynamicObject stand = new QualificationApplicationService().quaryQualiById(standId);
        // The requirement row is the one whose qualirankinfoid equals the level; a missing
        // standard or level gives null, and the record then gets no disable date.
        DynamicObject require = stand == null ? null : stand.getDynamicObjectCollection("qualirequireentity").stream()
                .filter(row -> row.getLong("qualirankinfoid") == levelId).findFirst().orElse(null);
        if (require == null) {
            return null;
        }
        BigDecimal duration = require.getBigDecimal("expirydate");
        // When neither the limit flag nor a duration is set, there is no rule to apply and null is
        // returned.
        if (!require.getBoolean("islimitexdate") && duration == null) {
            return null;
        }
        // A set islimitexdate flag or a zero duration gives a fixed far-future date instead of a
        // computed one.
        if (require.getBoolean("islimitexdate") || duration.intValue() == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2199, Calendar.DECEMBER, 31);
            return calendar.getTime();
        }
        // Any unit other than the year unit counts as months, and the duration is cut to an int.
        // For example, duration 3 with the year unit ends three years after enableDate, and with
        // another unit three months after it.
        return ExpiryDateUnitEnum.YEAR.getNumber().equals(require.getString("expirydateunit"))
                ? HRDateTimeUtils.addYear(enableDate, duration.intValue())
                : HRDateTimeUtils.addMonth(enableDate, duration.intValue());
    }
}
