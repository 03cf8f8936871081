// Stand-in for the host platform: the admin org tree, stored as haos_adminorg rows {name, parent, businessstatus}.
package kd.tdc.tdcs.bussiness.infrastructure.client.adminorg.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public interface IAdminOrgService {

    static IAdminOrgService getInstance() {
        return new Stored();
    }

    /** The given orgs and all orgs below them, each as {"orgId": id text, "businessStatus": "1" when active}. */
    List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date);

    /** The stand-in: walks the stored tree by parent. */
    final class Stored implements IAdminOrgService {

        @Override
        public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
            List<DynamicObject> orgs = Store.get().query("haos_adminorg", null);
            Set<Long> found = new LinkedHashSet<>();
            List<Long> todo = new ArrayList<>(orgIds);
            while (!todo.isEmpty()) {
                Long id = todo.remove(0);
                if (id != null && found.add(id)) {
                    orgs.stream().filter(org -> org.getLong("parent") == id)
                            .forEach(org -> todo.add((Long) org.getPkValue()));
                }
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (DynamicObject org : orgs) {
                if (found.contains((Long) org.getPkValue())) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("orgId", String.valueOf(org.getPkValue()));
                    item.put("businessStatus", org.getString("businessstatus"));
                    result.add(item);
                }
            }
            return result;
        }
    }
}
