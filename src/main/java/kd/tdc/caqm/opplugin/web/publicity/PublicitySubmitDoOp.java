/*
 * Submits publicity bills in two phases that share the operation option. Inside the transaction,
 * each bill's employee rows are matched to their publicity result records and only results waiting
 * or waiting again for publicity are kept. The bill and those results then get a status chosen by
 * comparing the current time with the bill's begin and end dates. The ids of bills that came out
 * done or in progress are serialized into option variables. Once the transaction has finished,
 * afterExecuteOperationTransaction reads them to finalize done bills and to run the sendnotice
 * operation for in-progress ones.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.publicity.PublicityApplicationService;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicBillStatusEnum;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.opplugin.validator.publicity.PublicitySubmitCheckValidator;

/**
 * @Description:任职资格模块 公示单 提交
 */
public final class PublicitySubmitDoOp extends HRDataBaseOp implements PublicityConstants {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PublicitySubmitCheckValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // One timestamp for the whole batch, so every bill and result submitted together gets the
        // same submit time, handler time and status decision.
        Date now = new Date();
        // Collects ids of bills whose bill and result status both came out done; they travel on as
        // doneObjIds, while ingObjIds below collects in-progress bills.
        List<Long> doneObjIds = new ArrayList<>();
        List<Long> ingObjIds = new ArrayList<>();
        OperateOption option = this.getOption();
        for (DynamicObject dataEntity : dataEntities) {
            // 员工分录集合
            DynamicObjectCollection empObjs = dataEntity.getDynamicObjectCollection("empentryentity");
            // 公示结果ID集合
            List<Long> ids = empObjs.stream().map(d->d.getLong("publicityresult.id")).collect(Collectors.toList());
            // 通过公示结果ID集合，查询对应的公示结果数据
            DynamicObject[] publicityObjs = new PublicityDomainService().bResultQuery("id,publicitystatus,changeresult,publicitybillno,submiter,handlertime,begindate,enddate,pubhandler,changeresult,changedescription,publicitystatus",
                    new QFilter[]{new QFilter("id", "in", ids)});
            // 过滤出 公示状态=待公示,待重新公示 的员工行数据
            DynamicObject[] rightPubObj = Arrays.stream(publicityObjs).filter(r -> CommUtils.anyMatchStr(r.getString("publicitystatus"),
                    PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber())).toArray(DynamicObject[]::new);
            // 如果筛选出来的员工行数据不存在，则抛出异常“不存在公示状态为待公示或待重新公示的数据，请退出页面，刷新后重新选择。”
            if (HRArrayUtils.isEmpty(rightPubObj)) {
                // Thrown inside the loop, so one bill with no eligible result stops the whole
                // batch: later bills are not processed and neither option variable is set.
                throw new KDBizException(ResManager.loadKDString("不存在公示状态为待公示或待重新公示的数据，请退出页面，刷新后重新选择。",
                        "PublicitySubmitDoOp_0", "tdc-caqm-opplugin", new Object[0]));
            }
            // 根据公示单的开始日期和结束日期计算单据状态及员工行公示结果状态
            Map<String, String> publicityStatusMap = getPublicityStatus(dataEntity, now);
            // Both keys are always present; they hold empty strings when the current time equals
            // the begin or end date exactly.
            String billStatus = publicityStatusMap.get("bill");
            String resultStatus = publicityStatusMap.get("result");
            // 给当前单据进行赋值
            dataEntity.set("publicitystatus", billStatus);
            // Counts only the eligible results, not all employee rows; with five rows of which
            // three are waiting, publicitynum becomes 3.
            dataEntity.set("publicitynum", rightPubObj.length);
            dataEntity.set("submiter", RequestContext.get().getCurrUserId());
            dataEntity.set("submittime", now);
            dataEntity.set("currentday", CommUtils.getCommonDate(now));
            // 设置单据编号
            if (HRStringUtils.isEmpty(dataEntity.getString("billno"))) {
                // A number is generated only when the bill has none, so a bill submitted again
                // keeps its number; it has to be set before the results below copy it as
                // publicitybillno.
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dataEntity.getDataEntityType().getName(), dataEntity, null);
                dataEntity.set("billno", CodeRuleServiceHelper.getNumber(codeRule, dataEntity));
            }
            // 公示结果数据(公示状态=待公示,待重新公示)，转换key=数据ID，value=该数据，最终转换成Map
            // Keyed by result id; the merge function keeps the first record if an id repeats,
            // so building the map never fails on duplicates.
            Map<Long, DynamicObject> empEntryMap = Arrays.stream(rightPubObj)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
            // 给公示单员工行数据进行赋值
            DynamicObjectCollection empEntity = dataEntity.getDynamicObjectCollection("empentryentity");
            // Receives the eligible results by id and the result status chosen for them, together
            // with this bill's employee rows.
            new PublicityApplicationService().setEmpEntityValue(empEntryMap, empEntity, resultStatus);
            // 给公示结果进行赋值，并且保存
            Arrays.stream(rightPubObj).forEach(r -> {
                // Each eligible result copies the bill's number, period and handler, and gets the
                // result status chosen for the bill.
                r.set("publicitystatus", resultStatus);
                r.set("publicitybillno", dataEntity.getString("billno"));
                r.set("submiter", RequestContext.get().getCurrUserId());
                r.set("handlertime", now);
                r.set("begindate", dataEntity.getDate("begindate"));
                r.set("enddate", dataEntity.getDate("enddate"));
                r.set("pubhandler", dataEntity.getLong("handler.id"));
            });
            new PublicityDomainService().bResultUpdate(rightPubObj);
            // getPublicityStatus always sets the two statuses as a matching pair, so this holds
            // when the current time is after the end date and not before the begin date.
            if (PublicBillStatusEnum.PUBLICITY_DONE.getNumber().equals(billStatus) && PublicResultStatusEnum.PUBLICITY_DONE.getNumber().equals(resultStatus)) {
                doneObjIds.add(dataEntity.getLong("id"));
            }
            // Bills whose statuses came out not-yet-started or empty go into neither list and get
            // no follow-up after the transaction.
            if (PublicBillStatusEnum.PUBLICITY_DOING.getNumber().equals(billStatus)) {
                ingObjIds.add(dataEntity.getLong("id"));
            }
        }
        if (HRCollUtil.isNotEmpty(doneObjIds)) {
            // Option variables hold strings, so the id list is Base64-serialized here and
            // deserialized after the transaction; when no bill qualifies the variable is never set
            // and that step is skipped.
            option.setVariableValue("doneObjIds", SerializationUtils.serializeToBase64(doneObjIds));
        }
        if (HRCollUtil.isNotEmpty(ingObjIds)) {
            option.setVariableValue("ingObjIds", SerializationUtils.serializeToBase64(ingObjIds));
        }
    }

    /**
     * Relies only on the option variables written by beginOperationTransaction; with neither
     * variable set it does nothing.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Map<String, String> variables = this.getOption().getVariables();
        String doneObjIdsStr = variables.get("doneObjIds");
        if (HRStringUtils.isNotEmpty(doneObjIdsStr)) {
            List<Long> doneObjIds = (List<Long>)SerializationUtils.deSerializeFromBase64(doneObjIdsStr);
            if (HRCollUtil.isNotEmpty(doneObjIds)) {
                PublicityApplicationService service = new PublicityApplicationService();
                // Done bills are read again from storage with their employee rows and linked
                // results, rather than reusing the in-memory packages.
                DynamicObject[] billObjs = new PublicityDomainService().bBillQuery("id,publicitystatus,pubdonetime,empentryentity,empentryentity.publicityresult,activityins",
                        new QFilter[]{new QFilter("id", "in", doneObjIds)});
                // The filter passed in matches results whose status is already done; the returned
                // results are saved below and handed to batchConsentPublicTask, which is called
                // even when that list is empty.
                List<DynamicObject> resultObjs = service.setEmpAndBillPublicityStatus(billObjs, PublicBillStatusEnum.PUBLICITY_DONE.getNumber(),
                        PublicResultStatusEnum.PUBLICITY_DONE.getNumber(), (r) -> {
                            return CommUtils.anyMatchStr(r.getString("publicitystatus"), PublicResultStatusEnum.PUBLICITY_DONE.getNumber());
                        });
                new PublicityDomainService().bBillUpdate(billObjs);
                if (HRCollUtil.isNotEmpty(resultObjs)) {
                    new PublicityDomainService().bResultUpdate(resultObjs.toArray(new DynamicObject[0]));
                }
                service.batchConsentPublicTask(resultObjs);
            }
        }
        String ingObjIdsStr = variables.get("ingObjIds");
        if (HRStringUtils.isNotEmpty(ingObjIdsStr)) {
            List<Long> ingObjIds = (List<Long>)SerializationUtils.deSerializeFromBase64(ingObjIdsStr);
            // A fresh option rather than this operation's, so only the two variables set here
            // reach the sendnotice operation on caqm_publicitybill.
            OperateOption sendOption = OperateOption.create();
            sendOption.setVariableValue("ishasright", "true");
            sendOption.setVariableValue("skipCheckDataPermission", "true");
            OperationServiceHelper.executeOperate("sendnotice", "caqm_publicitybill",ingObjIds.toArray(), sendOption);
        }
    }

    /**
     * Chooses bill and result status as a pair from where now falls. With begindate two days ahead
     * both are not-up; with begindate yesterday and enddate tomorrow both are in progress; with
     * enddate yesterday both are done. When now equals either date exactly no branch matches.
     */
    private Map<String, String> getPublicityStatus(DynamicObject dataEntity, Date now) {
        Map<String, String> map = new HashMap<>();
        Date beginDate = dataEntity.getDate("begindate");
        Date endDate = dataEntity.getDate("enddate");
        if (now.before(beginDate)) {
            map.put("result", PublicResultStatusEnum.TIME_NOT_UP.getNumber());
            map.put("bill", PublicBillStatusEnum.TIME_NOT_UP.getNumber());
        } else if (now.after(beginDate) && now.before(endDate)) {
            map.put("result", PublicResultStatusEnum.PUBLICITY_DOING.getNumber());
            map.put("bill", PublicBillStatusEnum.PUBLICITY_DOING.getNumber());
        } else if (now.after(endDate)) {
            map.put("result", PublicResultStatusEnum.PUBLICITY_DONE.getNumber());
            map.put("bill", PublicBillStatusEnum.PUBLICITY_DONE.getNumber());
        } else {
            map.put("result", "");
            map.put("bill", "");
        }

        return map;
    }
}
