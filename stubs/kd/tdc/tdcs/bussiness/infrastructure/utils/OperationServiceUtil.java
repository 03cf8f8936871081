// Stand-in for the host platform: nested operation runs through the engine, with rights checks skipped.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceUtil {

    /** Runs the operation on these objects; the entity is the objects' type. */
    public static OperationResult executeOperate(DynamicObject[] objs, String opKey) {
        String entity = objs.length == 0 ? "" : objs[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(opKey, entity, objs, newOption());
    }

    public static OperationResult executeOperate(Object[] pks, String entity, String opKey) {
        return OperationServiceHelper.executeOperate(opKey, entity, pks, newOption());
    }

    /** Copies the messages of one result onto another, against the given bill, and marks it unsuccessful. */
    public static void addCrossEntityErrors(OperationResult from, OperationResult to, Object pk) {
        for (OperateErrorInfo info : from.getAllErrorInfo()) {
            to.getAllErrorInfo().add(new OperateErrorInfo(pk, info.getLevel(), info.getMessage()));
        }
        if (from.getMessage() != null && from.getAllErrorInfo().isEmpty()) {
            to.getAllErrorInfo().add(new OperateErrorInfo(pk, OperateErrorInfo.ERROR, from.getMessage()));
        }
        to.setSuccess(false);
    }

    private static OperateOption newOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return option;
    }
}
