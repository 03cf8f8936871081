/*
 * Row validator of the arrangement entry import. Each row needs every required column; the
 * employee (number and name) must exist and have a not-started arrangement for the named
 * standard and level; and the examiner and the resolver (number and name) must be committee
 * members. The hidden id columns arrangeentityid, arrexamerid and arrresoerid are filled from
 * the rows found.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hies.multientry.common.validator.EntryCustomValidator;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;

/**
 * 考核安排-引入行校验
 */
public class ExamArrangeImportCustomValidator extends EntryCustomValidator {

    /**
     * Every one of these columns must be non-blank before any database lookup runs.
     */
    private static final String[] REQUIRED_KEYS = {"empname", "empnumber", "cerstandname", "cerlevelname",
            "arrexamername", "arrexamernumber", "arrresoername", "arrresoernumber"};

    @Override
    public void validateRow(Map<String, Object> row, List<String> errors) {
        // The first blank column adds one message and returns, so a row missing several columns
        // reports only once and no lookups or id writes happen.
        for (String key : REQUIRED_KEYS) {
            // value trims the cell, so a cell holding only spaces counts as blank.
            if (HRStringUtils.isEmpty(value(row, key))) {
                errors.add(ResManager.loadKDString("请填写所有必填列。", "ExamArrangeImportCustomValidator_0", "tdc-caqm-opplugin", new Object[0]));
                return;
            }
        }
        String empName = value(row, "empname");
        String empNumber = value(row, "empnumber");
        String standName = value(row, "cerstandname");
        String levelName = value(row, "cerlevelname");
        // 员工
        DynamicObject[] emps = new HRBaseServiceHelper("hrpi_employee").load("id", new QFilter[]{
                new QFilter("number", "=", empNumber), new QFilter("name", "=", empName)});
        // The employee must match both number and name; when several rows match, the first row's
        // id is used.
        if (emps.length == 0) {
            errors.add(ResManager.loadKDString("员工“{0}”（{1}）不存在。", "ExamArrangeImportCustomValidator_2", "tdc-caqm-opplugin", empName, empNumber));
        } else {
            // 待启动的考核安排
            DynamicObject[] arranges = new HRBaseServiceHelper("caqm_examschedule").load("id", new QFilter[]{
                    new QFilter("employee", "=", emps[0].getLong("id")),
                    new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber()),
                    new QFilter("cerstand.name", "=", standName),
                    new QFilter("cerlevel.name", "=", levelName)});
            // The arrangement must belong to that employee, still be at ARRANGE_START "1", and
            // match the standard and level by name; again the first match wins.
            if (arranges.length == 0) {
                errors.add(ResManager.loadKDString("员工“{0}”不存在“{1}{2}”待启动的考核安排。", "ExamArrangeImportCustomValidator_3", "tdc-caqm-opplugin", empName, standName, levelName));
            } else {
                // The hidden id is written only on success, so a failed row leaves arrangeentityid
                // unset.
                row.put("arrangeentityid", arranges[0].getLong("id"));
            }
        }
        // 考核评委
        Long examerId = memberId(value(row, "arrexamernumber"), value(row, "arrexamername"));
        // The examiner and the resolver are checked even when the employee lookup failed, so one
        // row can report up to three errors.
        if (examerId == null) {
            errors.add(ResManager.loadKDString("考核评委“{0}”（{1}）不存在。", "ExamArrangeImportCustomValidator_4", "tdc-caqm-opplugin", value(row, "arrexamername"), value(row, "arrexamernumber")));
        } else {
            row.put("arrexamerid", examerId);
        }
        // 决议评委
        Long resoerId = memberId(value(row, "arrresoernumber"), value(row, "arrresoername"));
        if (resoerId == null) {
            errors.add(ResManager.loadKDString("决议评委“{0}”（{1}）不存在。", "ExamArrangeImportCustomValidator_5", "tdc-caqm-opplugin", value(row, "arrresoername"), value(row, "arrresoernumber")));
        } else {
            row.put("arrresoerid", resoerId);
        }
    }

    /**
     * Looks up caqm_cermember by examernum and examername together and returns the first id, or
     * null when none match; each call is a separate query.
     */
    private Long memberId(String number, String name) {
        DynamicObject[] members = new HRBaseServiceHelper("caqm_cermember").load("id", new QFilter[]{
                new QFilter("examernum", "=", number), new QFilter("examername", "=", name)});
        return members.length == 0 ? null : members[0].getLong("id");
    }

    private String value(Map<String, Object> row, String key) {
        Object value = row.get(key);
        // Any non-null cell goes through toString, so numeric cells are compared as their text.
        return value == null ? null : value.toString().trim();
    }
}
