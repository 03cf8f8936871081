// Stand-in for the host platform: base class of operation validators.
package kd.hr.hbp.opplugin.validator;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public abstract class HRDataBaseValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private OperateOption option;

    private String operateKey;

    private OperationResult result;

    private final Set<ExtendedDataEntity> errorEntities = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Called by the engine before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
            OperationResult result) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.result = result;
    }

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, OperateErrorInfo.ERROR, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, OperateErrorInfo.FATAL, message);
    }

    /** The bills given an error by this validator (read by the engine). */
    public Set<ExtendedDataEntity> getErrorEntities() {
        return errorEntities;
    }

    private void addMessage(ExtendedDataEntity dataEntity, String level, String message) {
        errorEntities.add(dataEntity);
        result.getAllErrorInfo().add(new OperateErrorInfo(dataEntity.getBillPkId(), level, message));
    }
}
