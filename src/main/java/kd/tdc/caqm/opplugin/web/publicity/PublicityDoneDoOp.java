/*
 * Completes publicity bills. Validation uses the same PUBLICITY_DOING bill status check as the
 * done check. Inside the transaction the bills go to the application service's batch-done method,
 * together with a predicate that accepts records whose publicitystatus is PUBLICITY_DOING or
 * TIME_NOT_UP. The service decides what the predicate is applied to.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.publicity.PublicityApplicationService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicBillStatusEnum;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.publicity.PublicityManageStatusCheckValidator;

public final class PublicityDoneDoOp extends HRDataBaseOp implements PublicityConstants {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PublicityManageStatusCheckValidator(PublicBillStatusEnum.PUBLICITY_DOING.getNumber()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 执行完成
        PublicityApplicationService service = new PublicityApplicationService();
        // The predicate compares against the result status enum, not the bill status enum the
        // validator uses.
        service.publicityBatchDone(dataEntities, r -> CommUtils.anyMatchStr(r.getString("publicitystatus"), PublicResultStatusEnum.PUBLICITY_DOING.getNumber(),
                PublicResultStatusEnum.TIME_NOT_UP.getNumber()));
    }
}
