/*
 * Checks the first selected appeal examination bill against its stored record. The examination
 * status must still be the awaiting-examination value, and the record's handler must be the user
 * making the request. Either mismatch adds a fatal error with the same changed-status message. A
 * missing record skips both checks.
 */
package kd.tdc.caqm.opplugin.validator.appeal.examine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;

public class AppealExamStatusValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();

		validateStatus();
	}

	private void validateStatus() {
		AppealExamApplicationService APPEALEXAM_SERVICE = new AppealExamApplicationService();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();


		DynamicObject appealExamDy = APPEALEXAM_SERVICE.queryOneById("id,appealexamstatus,handler",dataEntities[0].getBillPkId());
		if (HRObjectUtils.isEmpty(appealExamDy)) {
			return;
		}

		String examStatus = appealExamDy.getString("appealexamstatus");
		if (!AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examStatus)) { // 单据已被处理 不是待评审
			addFatalErrorMessage(dataEntities[0],
					ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
							"AppealExamStatusValidator_0",
							"tdc-caqm-opplugin", new Object[0]));
		}

		// This runs even when the status check above has failed, so a bill failing both gets two
		// errors. A user other than the assigned handler is blocked even while the status is still
		// open.
		long handlerId = appealExamDy.getLong("handler.id");
		if ( handlerId != RequestContext.get().getCurrUserId()){
				addFatalErrorMessage(this.getDataEntities()[0],
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
								"ExamineHandlerValidator_0",
								"tdc-caqm-opplugin", new Object[0]));
			}
	}

}
