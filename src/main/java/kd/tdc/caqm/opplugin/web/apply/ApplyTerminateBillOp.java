/*
 * Terminates a certificate application bill by reloading the selected record through
 * ApplyDomainService and passing that freshly queried object to the inherited termination logic.
 */
package kd.tdc.caqm.opplugin.web.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.tdc.caqm.bussiness.domain.certificate.service.ApplyDomainService;

/**
 * 证书申请 - 单据终止
 */
public final class ApplyTerminateBillOp extends ApplyTerminateOp {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Only the primary key of the first selected entity is used.
        DynamicObject applyObject = new ApplyDomainService().queryOne(dynamicObjects[0].getPkValue());
        terminateBeginOperationTransaction(new DynamicObject[]{applyObject});
    }
}
