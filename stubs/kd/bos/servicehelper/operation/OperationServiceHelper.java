// Stand-in for the host platform: the operation engine (registry, plug-ins, validators, transaction).
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.host.Store;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /** `entity.key = action: plug-in class, ...`, action save | delete | none. */
    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/kd/tdc/caqm/operations.properties")) {
            if (in != null) {
                REGISTRY.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the operation on the stored rows with these pks; unknown pks are skipped. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] rows = new HRBaseServiceHelper(entity).loadDynamicObjectArray(pks == null ? new Object[0] : pks);
        return executeOperate(opKey, entity, rows, option);
    }

    /** Runs the operation on these objects as they are (not reloaded). */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        LOG.info("operation {}.{} on {} bill(s)", entity, opKey, objs == null ? 0 : objs.length);
        String registered = REGISTRY.getProperty(entity + "." + opKey);
        if (registered == null) {
            result.setSuccess(false);
            result.setMessage("Unknown operation " + entity + "." + opKey);
            return result;
        }
        if (objs == null || objs.length == 0) {
            return result;
        }
        OperateOption runOption = option == null ? OperateOption.create() : option;
        int colon = registered.indexOf(':');
        String action = (colon < 0 ? registered : registered.substring(0, colon)).trim();
        List<HRDataBaseOp> plugins = new ArrayList<>();
        for (String name : colon < 0 ? new String[0] : registered.substring(colon + 1).split(",")) {
            if (!name.isBlank()) {
                plugins.add(newPlugin(name.trim(), runOption, result));
            }
        }

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject obj : objs) {
            valid.add(new ExtendedDataEntity(obj));
        }
        for (HRDataBaseValidator validator : validatorArgs.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            validator.initialize(valid.toArray(new ExtendedDataEntity[0]), runOption, opKey, result);
            validator.validate();
            valid.removeIf(validator.getErrorEntities()::contains);
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] entities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);

        BeforeOperationArgs before = new BeforeOperationArgs(entities);
        for (HRDataBaseOp plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }

        Store store = Store.get();
        Object snapshot = store.snapshot();
        try {
            for (DynamicObject obj : entities) {
                if ((Long) obj.getPkValue() == 0L) {
                    obj.set("id", store.newId());
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, entities);
            plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
            for (DynamicObject obj : entities) {
                if ("save".equals(action)) {
                    store.save(entity, obj);
                } else if ("delete".equals(action)) {
                    store.delete(entity, obj.getPkValue());
                }
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(entities);
            plugins.forEach(plugin -> plugin.endOperationTransaction(end));
        } catch (RuntimeException e) {
            store.restore(snapshot);
            LOG.error("operation " + entity + "." + opKey + " failed", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return result;
        }
        for (DynamicObject obj : entities) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(entities);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
        return result;
    }

    private static HRDataBaseOp newPlugin(String className, OperateOption option, OperationResult result) {
        try {
            HRDataBaseOp plugin = (HRDataBaseOp) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.initialize(option, result);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }
}
