/*
 * Finds an employee's direct superior in two lookups. The employee card gives the
 * position-organization relation id, and that id gives the list of superiors, of which only the
 * first is returned.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * description: 人员信息查询
 */
public class HrpiService {

    /**
     * 员工的直接上级（第一位），含 "employee.id"；没有时为空 map
     */
    public Map<String, Object> getSupervisor(long employeeId) {
        IEmployeeService employeeService = IEmployeeService.getInstance();
        Map<Long, Map<String, Object>> cardFields = employeeService.getCardField(Collections.singletonList(employeeId));
        Map<String, Object> personInfo = HRMapUtils.isEmpty(cardFields) ? null : cardFields.get(employeeId);
        Long empPosOrgRelId = HRMapUtils.isEmpty(personInfo) ? null : (Long) personInfo.get("empposorgrel_id");
        // A missing card, a missing relation id or a relation id of 0 all end here with an empty
        // immutable map, so callers can test for emptiness instead of null.
        if (empPosOrgRelId == null || empPosOrgRelId == 0L) {
            return Collections.emptyMap();
        }
        List<Map<String, Object>> superiors = employeeService
                .querySuperiorByEmpPosOrgRelId(Collections.singletonList(empPosOrgRelId)).get(empPosOrgRelId);
        // When several superiors come back, only the first is used; an empty or missing list again
        // yields the empty map.
        return HRCollUtil.isNotEmpty(superiors) ? superiors.get(0) : Collections.emptyMap();
    }
}
