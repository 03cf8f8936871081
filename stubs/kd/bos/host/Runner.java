// Stand-in for the host platform: command-line start that runs one data file through the stand-in host.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.common.validator.EntryCustomValidator;
import kd.tdc.caqm.opplugin.web.examine.ExamArrangeImportPlugin;

/**
 * Usage: Runner FILE. The file holds
 * {"user":{"id":11}, "rows":{"entity":[{row},...]},
 *  "operation":{"entity":"...","key":"...","ids":[1,2] | "entities":[{row},...],"variables":{"k":"v"}}}
 * or, instead of "operation", "import":{"headers":{"entry":[{"key":"...","value":"..."},...]},
 *  "rows":[{"column":value,...},...]}, run through the arrangement import plug-in.
 * JSON integers become Long, decimals BigDecimal, arrays of objects entry rows typed by the entry key,
 * an object a referenced row; a variable given as an array or object is passed as its Java-serialized
 * Base64 text (ArrayList / HashMap), one given as {"set":[...]} as a HashSet.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        JsonNode data = mapper.readTree(new File(args[0]));
        RequestContext.set(RequestContext.create(data.path("user").path("id").asLong(0L)));

        Store store = Store.get();
        data.path("rows").fields().forEachRemaining(table -> {
            for (JsonNode row : table.getValue()) {
                store.save(table.getKey(), toRow(row, table.getKey()));
            }
        });
        Map<String, Map<Long, String>> before = render(store);

        if (data.has("operation")) {
            runOperation(data.get("operation"));
        }
        if (data.has("import")) {
            runImport(data.get("import"));
        }
        ThreadPools.awaitAll();

        System.out.println("== messages");
        Recorder.messages().forEach(System.out::println);
        System.out.println("== workflow calls");
        Recorder.workflowCalls().forEach(System.out::println);
        System.out.println("== activity calls");
        Recorder.activityCalls().forEach(System.out::println);
        System.out.println("== changed rows");
        printChanges(before, render(store));
    }

    private static void runOperation(JsonNode operation) {
        String entity = operation.path("entity").asText();
        String key = operation.path("key").asText();
        OperateOption option = OperateOption.create();
        operation.path("variables").fields().forEachRemaining(variable -> {
            JsonNode value = variable.getValue();
            Object given = value.size() == 1 && value.path("set").isArray()
                    ? new HashSet<>((List<?>) plain(value.get("set"))) : plain(value);
            option.setVariableValue(variable.getKey(), value.isContainerNode()
                    ? SerializationUtils.serializeToBase64(given) : value.isNull() ? null : value.asText());
        });
        OperationResult result;
        if (operation.has("entities")) {
            List<DynamicObject> objs = new ArrayList<>();
            operation.get("entities").forEach(row -> objs.add(toRow(row, entity)));
            result = OperationServiceHelper.executeOperate(key, entity, objs.toArray(new DynamicObject[0]), option);
        } else {
            List<Object> ids = new ArrayList<>();
            operation.path("ids").forEach(id -> ids.add(id.asLong()));
            result = OperationServiceHelper.executeOperate(key, entity, ids.toArray(), option);
        }
        System.out.println("== result of " + entity + "." + key);
        System.out.println("success: " + result.isSuccess());
        System.out.println("success ids: " + result.getSuccessPkIds());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            System.out.println("error: " + error);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runImport(JsonNode spec) {
        HREntryImportPlugin plugin = new ExamArrangeImportPlugin();
        LinkedHashMap<String, List<KeyValue>> headers = new LinkedHashMap<>();
        spec.path("headers").fields().forEachRemaining(entry -> {
            List<KeyValue> columns = new ArrayList<>();
            for (JsonNode column : entry.getValue()) {
                columns.add(new KeyValue(column.path("key").asText(), column.path("value").asText(), columns.size()));
            }
            headers.put(entry.getKey(), columns);
        });
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(headers));
        BeforeInitValidatorEventArgs validatorArgs = new BeforeInitValidatorEventArgs();
        plugin.beforeInitValidator(validatorArgs);

        System.out.println("== import header");
        headers.forEach((entry, columns) -> System.out.println(entry + ": " + columns));
        EntryCustomValidator validator = validatorArgs.getValidator(EntryValidatorEnum.CUSTOM_VALIDATOR);
        List<Map<String, Object>> rows = new ArrayList<>();
        spec.path("rows").forEach(row -> rows.add((Map<String, Object>) plain(row)));
        List<List<String>> errors = validator == null ? new ArrayList<>() : validator.validateRows(rows);
        System.out.println("== import rows");
        for (int i = 0; i < rows.size(); i++) {
            List<String> rowErrors = i < errors.size() ? errors.get(i) : new ArrayList<>();
            System.out.println("row " + (i + 1) + " " + rows.get(i) + (rowErrors.isEmpty() ? " ok" : " errors " + rowErrors));
        }
    }

    /** A JSON object as a row of the given type (entity number or entry key). */
    private static DynamicObject toRow(JsonNode node, String type) {
        DynamicObject row = new DynamicObject(type);
        node.fields().forEachRemaining(field -> row.set(field.getKey(), toValue(field.getValue(), type, field.getKey())));
        return row;
    }

    private static Object toValue(JsonNode value, String owner, String field) {
        if (value.isObject()) {
            String entity = Store.refEntity(owner, field);
            return toRow(value, entity == null ? field : entity);
        }
        if (value.isArray() && (value.isEmpty() || value.get(0).isObject())) {
            DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(field));
            value.forEach(row -> entry.add(toRow(row, field)));
            return entry;
        }
        return plain(value);
    }

    /** Plain Java value: Long, BigDecimal, String, Boolean, null, ArrayList, LinkedHashMap. */
    private static Object plain(JsonNode value) {
        if (value.isIntegralNumber()) {
            return value.asLong();
        }
        if (value.isNumber()) {
            return value.decimalValue();
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isTextual()) {
            return value.asText();
        }
        if (value.isArray()) {
            List<Object> list = new ArrayList<>();
            value.forEach(item -> list.add(plain(item)));
            return list;
        }
        if (value.isObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            value.fields().forEachRemaining(field -> map.put(field.getKey(), plain(field.getValue())));
            return map;
        }
        return null;
    }

    private static Map<String, Map<Long, String>> render(Store store) {
        Map<String, Map<Long, String>> text = new LinkedHashMap<>();
        synchronized (store) {
            store.rows().forEach((entity, table) -> {
                Map<Long, String> rows = new LinkedHashMap<>();
                table.forEach((id, row) -> rows.put(id, row.toString()));
                text.put(entity, rows);
            });
        }
        return text;
    }

    private static void printChanges(Map<String, Map<Long, String>> before, Map<String, Map<Long, String>> after) {
        after.forEach((entity, rows) -> rows.forEach((id, row) -> {
            String old = before.getOrDefault(entity, Map.of()).get(id);
            if (old == null) {
                System.out.println("added   " + row);
            } else if (!old.equals(row)) {
                System.out.println("changed " + old);
                System.out.println("     -> " + row);
            }
        }));
        before.forEach((entity, rows) -> rows.forEach((id, row) -> {
            if (!after.getOrDefault(entity, Map.of()).containsKey(id)) {
                System.out.println("removed " + row);
            }
        }));
    }
}
