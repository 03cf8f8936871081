// Stand-in for the host platform: employee card data and superiors, read from hrpi_employee rows.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new Stored();
    }

    /** employee id → {"empposorgrel_id", "company_id", "adminorg_id", "position_id", "job_id"} (Long ids). */
    Map<Long, Map<String, Object>> getCardField(List<Long> employeeIds);

    /** relation id → [{"employee.id": superior employee id}] for the employees holding that relation. */
    Map<Long, List<Map<String, Object>>> querySuperiorByEmpPosOrgRelId(List<Long> relIds);

    /** The stand-in over the store. */
    final class Stored implements IEmployeeService {

        @Override
        public Map<Long, Map<String, Object>> getCardField(List<Long> employeeIds) {
            Map<Long, Map<String, Object>> cards = new HashMap<>();
            for (Long employeeId : employeeIds) {
                DynamicObject employee = Store.get().find("hrpi_employee", employeeId);
                if (employee != null) {
                    Map<String, Object> card = new HashMap<>();
                    for (String field : new String[]{"empposorgrel", "company", "adminorg", "position", "job"}) {
                        card.put(field + "_id", employee.getLong(field));
                    }
                    cards.put(employeeId, card);
                }
            }
            return cards;
        }

        @Override
        public Map<Long, List<Map<String, Object>>> querySuperiorByEmpPosOrgRelId(List<Long> relIds) {
            Map<Long, List<Map<String, Object>>> superiors = new HashMap<>();
            for (DynamicObject employee : Store.get().query("hrpi_employee",
                    new QFilter[]{new QFilter("empposorgrel", "in", relIds)})) {
                long relId = employee.getLong("empposorgrel");
                long superior = employee.getLong("superior");
                if (superior != 0L) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("employee.id", superior);
                    superiors.computeIfAbsent(relId, key -> new ArrayList<>()).add(item);
                }
            }
            return superiors;
        }
    }
}
