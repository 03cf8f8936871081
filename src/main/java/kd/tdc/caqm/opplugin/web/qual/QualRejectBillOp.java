/*
 * Rejects qualification examine bills and rolls their linked qualification applications back a
 * step. After the extra fields are loaded and QualExamineBillValidator is registered, the
 * transaction step reads optional per-bill reject reasons from the JSON option variable
 * rejectParams. It then loads every application referenced by cerapply.id and clears each bill's
 * exam status and result. Each linked application loses its caqm_qualexamine node from actvchain,
 * is marked not overdue and records the current user and time. All loaded applications are then
 * passed together to ApplyApplicationService.updateApplyDates.
 */
package kd.tdc.caqm.opplugin.web.qual;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.ActvUtils;
import kd.tdc.caqm.opplugin.validator.qual.QualExamineBillValidator;

public final class QualRejectBillOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(QualRejectBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("qualresult", "qualstatus", "qualopinion", "qualrejectreason", "billstatus", "employee.id","modifytime","modifier", "cerapply.id"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QualExamineBillValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        QualRejectBillOp.LOGGER.info("kd.tdc.caqm.opplugin.web.qual.QualRejectBillOp.beginOperationTransaction");
        final DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before the JSON is parsed or any application is queried.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        Map<String,String> variables = this.getOption().getVariables();
        String rejectParams = variables.get("rejectParams");
        Map<String, Map<String,String>> rejectParamsMaps;
        // Without rejectParams an empty map is used, so no bill gets a reason and the stored
        // reasons stay as they are.
        if (HRStringUtils.isNotEmpty(rejectParams)) {
            rejectParamsMaps = SerializationUtils.fromJsonString(rejectParams,Map.class);
        }else{
            rejectParamsMaps = Maps.newHashMap();
        }

        // 资质申请Id
        List<Object> applyIds = Arrays.stream(dataEntities).map(dy -> dy.get("cerapply.id"))
            .collect(Collectors.toList());
        final DynamicObject[] applyDyArr = APPLY_SERVICE.queryApplyByIds("id ,modifytime, modifier,actvchain ,isoverdue", applyIds);
        // Applications are keyed by id; if the query returns the same id twice, the first record
        // is kept, and bills sharing one application all update that same object.
        final Map<Long, DynamicObject> applyMap = Arrays.stream(applyDyArr)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));

        Date date = new Date();
        for (final DynamicObject dataEntity : dataEntities) {
            // rejectParams maps the bill id, as a string, to a map holding "reason"; for example
            // {"101":{"reason":"expired"}} sets qualrejectreason to "expired" on the bill with id
            // 101 and leaves other bills untouched.
            final Map<String, String> rejectParam = rejectParamsMaps.get(String.valueOf(dataEntity.get("id")));
            if (rejectParam != null) {
                dataEntity.set("qualrejectreason", rejectParam.get("reason"));
            }
            // 资质申请更新最新日期
            long applyId = dataEntity.getLong("cerapply.id");
            DynamicObject applyDy = applyMap.get(applyId);
            // A bill whose application was not returned by the query is still cleared below, but
            // no application is changed on its behalf.
            if (!HRObjectUtils.isEmpty(applyDy)) {
                String chain = applyDy.getString("actvchain");
                if (!HRStringUtils.isEmpty(chain)) {
                    chain = ActvUtils.delNode(chain, "caqm_qualexamine");
                    applyDy.set("actvchain", chain);
                }
                applyDy.set("isoverdue", "0");
                applyDy.set("modifytime", date);
                applyDy.set("modifier", RequestContext.get().getCurrUserId());
            }
            // Status and result are overwritten with empty strings rather than left at their
            // previous values.
            dataEntity.set("qualstatus", "");
            dataEntity.set("qualresult", "");
            dataEntity.set("modifytime", date);
            dataEntity.set("modifier", RequestContext.get().getCurrUserId());
        }
        // 修改资质申请单
        // Sent once after the loop, so each application carries the changes from every bill that
        // refers to it.
        APPLY_SERVICE.updateApplyDates(applyMap.values().toArray(new DynamicObject[] {}));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}
