package kd.tdc.caqm.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Recorder;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

/** Shared fixture: an empty store, the current user 9, rows stored, operations run as the host runs them. */
public abstract class OpFixture {

    protected static final long USER = 9L;

    @BeforeEach
    void reset() {
        Store.get().clear();
        Recorder.clear();
        RequestContext.set(RequestContext.create(USER));
    }

    /** A detached row for an entry: field, value pairs. */
    protected static DynamicObject entryRow(Object... fields) {
        DynamicObject row = new DynamicObject("entry");
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        return row;
    }

    /** Stores a row of the entity: field, value pairs; a DynamicObject[] value fills an entry. */
    protected static DynamicObject row(String entity, Object... fields) {
        DynamicObject row = new DynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof DynamicObject[]) {
                row.getDynamicObjectCollection((String) fields[i]).addAll(List.of((DynamicObject[]) fields[i + 1]));
            } else {
                row.set((String) fields[i], fields[i + 1]);
            }
        }
        Store.get().save(entity, row);
        return row;
    }

    protected static DynamicObject stored(String entity, long id) {
        return Store.get().find(entity, id);
    }

    /** Stored fields of a row joined with "|" (absent values as ""). */
    protected static String f(String entity, long id, String... fields) {
        DynamicObject row = stored(entity, id);
        return String.join("|", Arrays.stream(fields).map(k -> Objects.toString(row.getString(k), "")).toArray(String[]::new));
    }

    protected static Object[] ids(Object... ids) {
        return ids;
    }

    protected static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }

    /** Saves the stored row with one field changed. */
    protected static OperationResult edit(String entity, long id, String field, String value) {
        DynamicObject bill = stored(entity, id);
        bill.set(field, value);
        return runOn(entity, "save", new DynamicObject[]{bill});
    }

    /** Runs entity.key on the stored rows with these ids, with variables as name, value pairs. */
    protected static OperationResult run(String entity, String key, Object[] ids, String... variables) {
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, ids, option(variables));
        ThreadPools.awaitAll();
        return result;
    }

    /** Runs entity.key on the given objects as they are. */
    protected static OperationResult runOn(String entity, String key, DynamicObject[] objs, String... variables) {
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, objs, option(variables));
        ThreadPools.awaitAll();
        return result;
    }

    private static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }

    protected static String errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("|"));
    }

    /** "template>receivers" of every recorded message that was sent (not dismissed). */
    protected static List<String> sent() {
        return Recorder.messages().stream().filter(m -> !m.dismissed)
                .map(m -> m.template + ">" + m.receivers).collect(Collectors.toList());
    }
}
