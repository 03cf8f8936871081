/*
 * Rejects publicity bills after the same two-status validator as the reject check. Each bill is
 * marked REJECTION, with the current user, one shared time, the "details" variable as reject
 * description, and billstatus "F". The bill's employee rows point at publicity result records.
 * Those still in PUBLICITY_DOING or TIME_NOT_UP are reset to RE_WAIT, have their period, handler,
 * submitter and handler time cleared, and are saved per bill. All bills are then saved together in
 * one batch.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicBillStatusEnum;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.publicity.PublicityManageStatusCheckValidator;

public final class PublicityRejectDoOp extends HRDataBaseOp implements PublicityConstants {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PublicityManageStatusCheckValidator(PublicBillStatusEnum.PUBLICITY_DOING.getNumber(),
                PublicBillStatusEnum.TIME_NOT_UP.getNumber()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 执行驳回到待公示
        DynamicObject[] dataEntities = e.getDataEntities();
        // Taken once before the loop, so every bill rejected in this call gets the same
        // rejecttime.
        Date now = new Date();
        Map<String, String> variables = this.getOption().getVariables();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection empObjs = dataEntity.getDynamicObjectCollection("empentryentity");
            // Each bill queries only the result records its own employee rows point to.
            List<Long> ids = empObjs.stream().map(d -> d.getLong("publicityresult.id")).collect(Collectors.toList());
            dataEntity.set("publicitystatus", PublicBillStatusEnum.REJECTION.getNumber());
            dataEntity.set("rejecter", RequestContext.get().getCurrUserId());
            dataEntity.set("rejecttime", now);
            // If the caller passed no "details" variable, Map.get gives null and that is stored.
            dataEntity.set("rejectdesc", variables.get("details"));
            dataEntity.set("billstatus", "F");
            // 更新所有人待公示
            DynamicObject[] publicityObjs = new PublicityDomainService().bResultQuery("id,publicitystatus,changeresult,publicitybillno,submiter,handlertime,begindate,enddate,pubhandler"
                , new QFilter[]{new QFilter("id", "in", ids)});
            // Results in other statuses are neither reset nor saved.
            DynamicObject[] rightPubObj = Arrays.stream(publicityObjs).filter(r -> CommUtils.anyMatchStr(r.getString("publicitystatus"),
                    PublicResultStatusEnum.PUBLICITY_DOING.getNumber(), PublicResultStatusEnum.TIME_NOT_UP.getNumber()))
                .toArray(DynamicObject[]::new);
            if (!HRArrayUtils.isEmpty(rightPubObj)) {
                Arrays.stream(rightPubObj).forEach(r -> {
                    r.set("publicitystatus", PublicResultStatusEnum.RE_WAIT.getNumber());
                    // These fields were named in the query field list, so the loaded objects carry
                    // them and the cleared values are written back.
                    r.set("begindate", null);
                    r.set("enddate", null);
                    r.set("pubhandler", null);
                    r.set("submiter", null);
                    r.set("handlertime", null);
                });
                // Results are saved per bill inside the loop; the bills themselves are saved once
                // after it.
                new PublicityDomainService().bResultUpdate(rightPubObj);
            }
        }
        new PublicityDomainService().bBillUpdate(dataEntities);
    }
}
