/*
 * Carries the objects that the appeal write-back of certification records works on. These are the
 * current entity, the appeal resolution and the record info. It also holds a standard lookup map,
 * pass records grouped under a Long key, and a list collecting pass records to disable. Every
 * field is final, but only the references are; the maps, list and objects themselves stay mutable.
 */
package kd.tdc.caqm.common.bo.qualistandard;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc 申诉回写认证记录的参数 (keeps the given references, the caller mutates them)
 */
public class ProcessRecordParam {

    private final DynamicObject dataEntity;

    private final DynamicObject appealReso;

    private final DynamicObject recordInfo;

    private final Map<Long, DynamicObject> standMap;

    private final Map<Long, List<DynamicObject>> passRecordByEmpMap;

    private final List<DynamicObject> passRecordsToDisable;

    public ProcessRecordParam(DynamicObject dataEntity, DynamicObject appealReso, DynamicObject recordInfo,
                              Map<Long, DynamicObject> standMap, Map<Long, List<DynamicObject>> passRecordByEmpMap,
                              List<DynamicObject> passRecordsToDisable) {
        // Stores each argument as given, without copies or null checks. Anything added through
        // getPassRecordsToDisable or the maps is therefore seen by whoever built this object.
        this.dataEntity = dataEntity;
        this.appealReso = appealReso;
        this.recordInfo = recordInfo;
        this.standMap = standMap;
        this.passRecordByEmpMap = passRecordByEmpMap;
        this.passRecordsToDisable = passRecordsToDisable;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getAppealReso() {
        return appealReso;
    }

    public DynamicObject getRecordInfo() {
        return recordInfo;
    }

    public Map<Long, DynamicObject> getStandMap() {
        return standMap;
    }

    public Map<Long, List<DynamicObject>> getPassRecordByEmpMap() {
        return passRecordByEmpMap;
    }

    public List<DynamicObject> getPassRecordsToDisable() {
        return passRecordsToDisable;
    }
}
