/*
 * Rejects each bill whose review status, as carried on the submitted entity rather than re-read
 * from the database, is not the not-yet-reviewed value, blocking a repeat review of finished or
 * terminated bills.
 */
package kd.tdc.caqm.opplugin.validator.qual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;

/**   
 * @Description 资料审核单审核校验器
 */
public class QualExamineValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		validateQual();
	}
	
	/**
	 * 数据校验
	 */
	private void validateQual() {
		// Each entity is checked on its own; a failing bill gets a fatal error and the loop goes
		// on.
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			// 页面上的单据审核状态
			String qualStatus = bill.getString("qualstatus");
			// 只允许未审核的单据进行审核
			if(!QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)) 
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("单据已完成审查或已终止，请勿重复操作。", "QualExamineValidator_0", "tdc-caqm-opplugin", new Object[0]));
		}
	}

}
