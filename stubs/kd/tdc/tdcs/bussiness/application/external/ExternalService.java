// Stand-in for the host platform: employee to user mapping (hrpi_employee.user).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ExternalService {

    /** employee id → user id; employees that are unknown or have no user are absent. */
    public Map<Long, Long> getUserIdByEmpIdList(List<Long> empIds) {
        Map<Long, Long> users = new HashMap<>();
        for (Long empId : empIds) {
            DynamicObject employee = Store.get().find("hrpi_employee", empId);
            if (employee != null && employee.getLong("user") != 0L) {
                users.put(empId, employee.getLong("user"));
            }
        }
        return users;
    }
}
