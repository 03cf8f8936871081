/*
 * Static helpers for examination arrangements. They load not-started arrangements and appeal
 * arrangements by id, copy certification members into examer rows, and resolve a user for each
 * examer row. setCerMemberInfo writes through fillExamer, whose refId stores null for empty
 * references, and getExamerUserIds reads those same examer fields back with a three-step fallback.
 */
package kd.tdc.caqm.bussiness.application.formservice.examine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @desc 考核安排表单服务
 */
public class ArrangeService {

    private ArrangeService() {
    }

    /**
     * 未开始的考核安排 (caqm_examschedule)
     */
    public static DynamicObject[] getNoStartArrangeData(Collection<Long> ids) {
        // Ids whose arrangement has a different examinestatus are left out, so the result can be
        // shorter than ids.
        return new HRBaseServiceHelper("caqm_examschedule").load("id", new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter("examinestatus", "=", ExamineArrangeEnum.ARRANGE_START.getNumber())});
    }

    /**
     * 未开始的申诉考核安排 (caqm_appealarrange)
     */
    public static DynamicObject[] getNoStartAppealArrangeData(Collection<Long> ids) {
        return new HRBaseServiceHelper("caqm_appealarrange").load("id", new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber())});
    }

    /**
     * 按认证成员设置考官信息: rows 不为空时每个成员新增一行, single 不为空时用第一个成员填充
     */
    public static void setCerMemberInfo(List<Long> memberIds, DynamicObjectCollection rows, DynamicObject single) {
        // Rows are added for each member in the returned array, not for each requested id.
        DynamicObject[] members = new HRBaseServiceHelper("caqm_cermember").loadDynamicObjectArray(memberIds.toArray());
        if (rows != null) {
            for (DynamicObject member : members) {
                fillExamer(rows.addNew(), member);
            }
        }
        // single takes only the first loaded member; with no members it is left untouched.
        if (single != null && members.length > 0) {
            fillExamer(single, members[0]);
        }
    }

    /**
     * 每个评委行的用户：评委用户（entityexamerbosuser），否则委员的用户，否则评委员工的用户；都没有时为 0
     */
    public static List<Long> getExamerUserIds(DynamicObjectCollection examers) {
        // Only non-zero employee ids are sent to the user lookup, so rows without an employee need
        // no mapping.
        List<Long> empIds = examers.stream().map(row -> row.getLong("examemployee"))
                .filter(empId -> empId != 0L).collect(Collectors.toList());
        Map<Long, Long> userIdByEmpId = new ExternalService().getUserIdByEmpIdList(empIds);
        // The result has one entry per examer row, in row order, with 0 where no user is found.
        // For example, rows (user 5), (no user, committee user 7) and (neither, employee 9 mapped
        // to user 12) give [5, 7, 12].
        List<Long> userIds = new ArrayList<>(examers.size());
        for (DynamicObject row : examers) {
            long userId = row.getLong("entityexamerbosuser");
            if (userId == 0L) {
                userId = row.getLong("ctteeper.bosuser");
            }
            if (userId == 0L) {
                userId = userIdByEmpId.getOrDefault(row.getLong("examemployee"), 0L);
            }
            userIds.add(userId);
        }
        return userIds;
    }

    private static void fillExamer(DynamicObject row, DynamicObject member) {
        row.set("examemployee", refId(member, "examemployee"));
        row.set("ctteeper", member.getPkValue());
        row.set("examername", member.getString("examername"));
        row.set("examernum", member.getString("examernum"));
        row.set("cergroupviewid", String.valueOf(member.getPkValue()));
        row.set("isemp", "1");
        row.set("entityexamerbosuser", refId(member, "bosuser"));
    }

    /**
     * 引用字段的id, 为空时返回 null (callers read these refs back with getString)
     */
    private static Long refId(DynamicObject obj, String field) {
        // An id of 0 means the reference is empty; returning null leaves the reference unset
        // rather than pointing it at id 0.
        long id = obj.getLong(field);
        return id == 0L ? null : id;
    }
}
