/*
 * Employee-side delete: refuses every bill that HR started (isempcer "1"), using the value
 * carried on the operated bill.
 */
package kd.tdc.caqm.opplugin.validator.apply;

import kd.bos.dataentity.resource.ResManager;

/**
 * HR发起的申请不可由员工删除
 */
public class EmpApplyIsHRValidator extends ApplyIsHrValidator {

    @Override
    protected String getRefuseMessage() {
        return ResManager.loadKDString("该申请由HR发起，不可删除。", "EmpApplyIsHRValidator_0", "tdc-caqm-opplugin", new Object[0]);
    }
}
