// Stand-in for the host platform: data access on one entity, over the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Whole rows matching every filter; the selector is not needed in memory. */
    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        // Ignores selectFields and returns whole rows, unlike the platform, which loads only the
        // listed fields.
        return Store.get().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().find(entityName, pk);
            if (row != null) {
                found.add(row);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return pk == null ? null : Store.get().find(entityName, pk);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().save(entityName, obj);
        }
        return objs;
    }

    public void saveOne(DynamicObject obj) {
        Store.get().save(entityName, obj);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(entityName, pk);
        }
    }
}
