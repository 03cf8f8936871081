// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Ignores selectFields and returns whole rows, not only the listed fields.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        rows.addAll(Store.get().query(entityName, filters));
        return rows;
    }
}
