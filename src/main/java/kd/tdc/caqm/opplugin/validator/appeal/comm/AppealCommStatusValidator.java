/*
 * Rejects an operation on an appeal communication bill once its stored commstatus has moved off
 * the not-yet-submitted value. Only the first selected bill is looked up, by its primary key, with
 * id and commstatus loaded. If no stored record is found, no error is added.
 */
package kd.tdc.caqm.opplugin.validator.appeal.comm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;

public class AppealCommStatusValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();

		validateStatus();
	}

	private void validateStatus() {
		AppealCommApplicationService  APPEALCOMM_SERVICE = new AppealCommApplicationService();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();


		// Only the first entity's key is queried, so when several bills are selected the others
		// are not checked here.
		DynamicObject appealCommDy = APPEALCOMM_SERVICE.queryOneById("id,commstatus",dataEntities[0].getBillPkId());
		if (appealCommDy == null) {
			return;
		}
		String commStatus = appealCommDy.getString("commstatus");
		if (!AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commStatus)) { // 单据已被处理 不是待提交
			addErrorMessage(dataEntities[0],
					ResManager.loadKDString("该单据已被处理，请重新打开页面。",
							"AppealCommStatusValidator_0",
							"tdc-caqm-opplugin", new Object[0]));
		}
	}

}
