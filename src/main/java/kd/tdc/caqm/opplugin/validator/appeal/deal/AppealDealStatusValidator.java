/*
 * Blocks an operation on appeal bills whose stored handling status is no longer the
 * not-yet-submitted value. The selected bills' primary keys are collected into a list and passed
 * to one query through the appeal service. Each returned record's status is compared, and any
 * mismatch adds a fatal error.
 */
package kd.tdc.caqm.opplugin.validator.appeal.deal;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealDealStatusEnum;

public class AppealDealStatusValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();

		validateStatus();
	}

	private void validateStatus() {
		EmpAppealApplicationService EMPAPPEAL_SERVICE = new EmpAppealApplicationService();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		List<Object> idList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());

		DynamicObject[] appealDeals = EMPAPPEAL_SERVICE.queryAppealByIds("id,cerappeal.dealstatus",idList);
		for (DynamicObject dynamicObject : appealDeals) {
			String dealStatus = dynamicObject.getString("cerappeal.dealstatus");
			if (!AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(dealStatus)) {
				// Fatal errors from every returned record are attached to the first selected
				// entity.
				addFatalErrorMessage(dataEntities[0],
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "AppealDealStatusValidator_0", "tdc-caqm-opplugin", new Object[0]));
			}
		}

	}

}
