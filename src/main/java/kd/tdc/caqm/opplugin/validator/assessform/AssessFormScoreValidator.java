/*
 * Checks the scores of an assessment form on save: every item score of the entry itementry must
 * lie between 0 and the form's totalscore. A missing score or total is not checked.
 */
package kd.tdc.caqm.opplugin.validator.assessform;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 考核表单-分值校验
 */
public class AssessFormScoreValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            BigDecimal totalScore = bill.getBigDecimal("totalscore");
            if (totalScore == null) {
                continue;
            }
            for (DynamicObject item : bill.getDynamicObjectCollection("itementry")) {
                BigDecimal score = item.getBigDecimal("score");
                if (score != null && (score.signum() < 0 || score.compareTo(totalScore) > 0)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("“{0}”的分值须在0到总分之间。", "AssessFormScoreValidator_0", "tdc-caqm-opplugin", item.getString("itemname")));
                }
            }
        }
    }
}
