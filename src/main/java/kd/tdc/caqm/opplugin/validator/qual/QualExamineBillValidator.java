/*
 * Rejects each bill whose review status, read again from the database, is no longer the
 * not-yet-reviewed value. A page opened before someone else changed the bill therefore cannot act
 * on it.
 */
package kd.tdc.caqm.opplugin.validator.qual;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;

/**   
 * @Description 资料审核单校验器
 */
public class QualExamineBillValidator extends HRDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		validateQual();
	}

	/**
	 * 数据校验
	 */
	private void validateQual() {
		QualApplicationService QUAL_SERVICE = new QualApplicationService();
		// One service instance serves the whole batch, but each bill still costs its own query by
		// id, which reads only id and qualstatus.
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			// 查询最新的审核状态
			DynamicObject qualBill = QUAL_SERVICE.queryQualById("id,qualstatus", bill.getLong("id"));
			// 数据库中的单据审核状态
			String qualStatus = qualBill.getString("qualstatus");
			// 只允许未审核的单据进行审核
			if(!QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)) 
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "QualExamineBillValidator_0", "tdc-caqm-opplugin", new Object[0]));
		}
	}
}
