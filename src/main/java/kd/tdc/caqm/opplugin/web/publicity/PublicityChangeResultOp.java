/*
 * Applies a requested change result and description to publicity result records picked by the
 * caller, then reports the ones it could not change. The ids, result and description come from
 * operation variables. The records are loaded once and split by publicitystatus. Records in WAIT
 * or RE_WAIT get the new values plus the current user as changer and are saved through the domain
 * service; records in any other status are left untouched. A summary comes back as a Base64
 * message only when some records fall outside those two statuses.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

public final class PublicityChangeResultOp extends HRDataBaseOp implements PublicityConstants {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        Map<String, String> paramMap = this.getOption().getVariables();
        // The variable must hold a Base64-serialized set of Long ids, since the result is cast
        // straight to Set<Long>.
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(paramMap.get("primaryId"));
        String changeResult = paramMap.get("changeresult");
        String changeDescription = paramMap.get("changedescription");
        // Stays null when no record is eligible, which the success count below turns into zero.
        Object[] successObjs = null;

        // billno is loaded for the failure report and publicitystatus for the split.
        DynamicObject[] publicityObjs = new PublicityDomainService().bResultQuery("id,billno,publicitystatus,changeresult,changedescription,changer",
            new QFilter[]{new QFilter("id", "in", ids)});
        // 处理成功的
        DynamicObject[] needChangeObjs = Arrays.stream(publicityObjs).filter(d -> CommUtils.anyMatchStr(d.getString("publicitystatus"),
                PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber()))
            .toArray(DynamicObject[]::new);
        if (HRArrayUtils.isNotEmpty(needChangeObjs)) {
            for (DynamicObject needChangeObj : needChangeObjs) {
                needChangeObj.set("changeresult", changeResult);
                needChangeObj.set("changedescription", changeDescription);
                needChangeObj.set("changer", RequestContext.get().getCurrUserId());
            }
            successObjs = new PublicityDomainService().bResultUpdate(needChangeObjs);
        }

        // Counts what the update returned, not what was submitted.
        int successNum = successObjs == null ? 0 : successObjs.length;

        // 处理失败的
        DynamicObject[] failChangeObjs = Arrays.stream(publicityObjs).filter(d -> CommUtils.noneMatchStr(d.getString("publicitystatus"),
                PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber()))
            .toArray(DynamicObject[]::new);
        // Every loaded record not in WAIT or RE_WAIT is reported by bill number; with no such
        // record no message is set, even if nothing was saved.
        if (HRArrayUtils.isNotEmpty(failChangeObjs)) {
            List<String> billnos = Arrays.stream(failChangeObjs).map(r -> r.getString("billno")).collect(Collectors.toList());
            // Example: 5 records loaded, 3 in WAIT or RE_WAIT saved and returned, and 2 in other
            // statuses give successNum 3, totalNum 5, failNum 2 and those 2 bill numbers; ids with
            // no record are not in totalNum.
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("successNum", successNum);
            resultMap.put("totalNum", publicityObjs.length);
            resultMap.put("failNum", failChangeObjs.length);
            resultMap.put("billnos", billnos);
            // Callers must decode the message from Base64 to read the map.
            this.getOperationResult().setMessage(SerializationUtils.serializeToBase64(resultMap));
        }
    }

}
