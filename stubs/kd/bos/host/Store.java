// Stand-in for the host platform: the in-memory data store, one per process.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Store INSTANCE = new Store();

    private static final Properties REFS = new Properties();

    static {
        try (InputStream in = Store.class.getResourceAsStream("/kd/tdc/caqm/refs.properties")) {
            if (in != null) {
                REFS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Map<Long, DynamicObject>> rows = new LinkedHashMap<>();

    private long nextId = 1000L;

    public static Store get() {
        return INSTANCE;
    }

    /** The entity a reference field points at: `owner.field` first, then `field` (owner = entity or entry key). */
    public static String refEntity(String owner, String field) {
        return REFS.getProperty(owner + "." + field, REFS.getProperty(field));
    }

    public synchronized DynamicObject find(String entity, Object id) {
        Long key = DynamicObject.toId(id);
        DynamicObject row = key == null ? null : table(entity).get(key);
        return row == null ? null : copy(row);
    }

    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = copy(row);
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i] == null || filters[i].test(copy);
            }
            if (match) {
                found.add(copy);
            }
        }
        return found;
    }

    /** Stores a copy of the row; a row (or entry row) with id 0 gets a new id, set on the given object too. */
    public synchronized void save(String entity, DynamicObject obj) {
        assignIds(obj);
        DynamicObject stored = new DynamicObject(new DynamicObjectType(entity));
        stored.getValues().putAll(copy(obj).getValues());
        table(entity).put((Long) stored.getPkValue(), stored);
    }

    public synchronized void delete(String entity, Object id) {
        table(entity).remove(DynamicObject.toId(id));
    }

    public synchronized long newId() {
        return nextId++;
    }

    public synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        rows.forEach((entity, table) -> {
            Map<Long, DynamicObject> tableCopy = new LinkedHashMap<>();
            table.forEach((id, row) -> tableCopy.put(id, copy(row)));
            copy.put(entity, tableCopy);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        rows = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    public synchronized void clear() {
        rows = new LinkedHashMap<>();
    }

    /** The live tables, entity by entity. */
    public synchronized Map<String, Map<Long, DynamicObject>> rows() {
        return rows;
    }

    private Map<Long, DynamicObject> table(String entity) {
        return rows.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private void assignIds(DynamicObject obj) {
        long id = (Long) obj.getPkValue();
        if (id == 0L) {
            obj.set("id", newId());
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(this::assignIds);
            }
        }
    }

    /** A deep copy: entries copied row by row, references kept as bare ids. */
    private static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        src.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) value;
                DynamicObjectCollection to = copy.getDynamicObjectCollection(key);
                from.forEach(row -> to.add(copy(row)));
            } else {
                copy.getValues().put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        });
        return copy;
    }
}
