/*
 * Moves publicity bills and publicity results through their statuses. In publicityBatchDone,
 * setEmpAndBillPublicityStatus first sets statuses in memory on the bills, their employee rows and
 * the matching results. The bills and results are then saved, and batchConsentPublicTask consents
 * the workflow tasks of the bills those results belong to. terminatePublicityResult runs
 * separately and cancels results still waiting for publicity. All persistence goes through
 * PublicityDomainService.
 */
package kd.tdc.caqm.bussiness.application.service.publicity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.enums.certificate.PublicBillStatusEnum;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;

/**
 * description: 公示应用服务
 */
public class PublicityApplicationService {

    private final PublicityDomainService domainService = new PublicityDomainService();

    /**
     * 终止申请单尚未公示（待公示、待重新公示）的公示结果
     */
    public void terminatePublicityResult(DynamicObject[] applyBills) {
        // Application ids are matched against the cerapply reference of each result.
        List<Long> applyIds = Arrays.stream(applyBills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // Only results at WAIT or RE_WAIT are loaded, so results already published or terminated
        // keep their status.
        DynamicObject[] results = domainService.bResultQuery("id,publicitystatus", new QFilter[]{
            new QFilter("cerapply", "in", applyIds),
            new QFilter("publicitystatus", "in", new String[]{PublicResultStatusEnum.WAIT.getNumber(),
                PublicResultStatusEnum.RE_WAIT.getNumber()})});
        for (DynamicObject result : results) {
            result.set("publicitystatus", PublicResultStatusEnum.TERMINATE.getNumber());
        }
        // Saves the changed results in one call; when nothing matched, an empty array is passed.
        domainService.bResultUpdate(results);
    }

    /**
     * 执行完成：公示单与符合条件的公示结果置为公示完成，保存并同意公示任务
     */
    public void publicityBatchDone(DynamicObject[] bills, Predicate<DynamicObject> resultFilter) {
        // Bills and results are only changed in memory here, so both saves below are needed for
        // the statuses to persist.
        List<DynamicObject> results = setEmpAndBillPublicityStatus(bills, PublicBillStatusEnum.PUBLICITY_DONE.getNumber(),
            PublicResultStatusEnum.PUBLICITY_DONE.getNumber(), resultFilter);
        domainService.bBillUpdate(bills);
        domainService.bResultUpdate(results.toArray(new DynamicObject[0]));
        // Runs after the saves and relies on the publicitybillno field loaded by
        // setEmpAndBillPublicityStatus.
        batchConsentPublicTask(results);
    }

    /**
     * 员工行按公示结果赋值公示状态、变更结果和变更说明
     */
    public void setEmpEntityValue(Map<Long, DynamicObject> resultsById, DynamicObjectCollection empRows, String resultStatus) {
        for (DynamicObject empRow : empRows) {
            // Rows whose result is not in the map, such as one the filter rejected, are left
            // unchanged.
            DynamicObject result = resultsById.get(empRow.getLong("publicityresult.id"));
            if (result != null) {
                empRow.set("publicitystatus", resultStatus);
                empRow.set("changeresult", result.getString("changeresult"));
                empRow.set("changedescription", result.getString("changedescription"));
            }
        }
    }

    /**
     * 设置公示单状态，以及其员工行中符合条件的公示结果的状态；返回这些公示结果（未保存）
     */
    public List<DynamicObject> setEmpAndBillPublicityStatus(DynamicObject[] bills, String billStatus, String resultStatus,
                                                            Predicate<DynamicObject> resultFilter) {
        // One timestamp for the whole batch, so every completed bill gets the same pubdonetime.
        Date now = new Date();
        List<DynamicObject> allResults = new ArrayList<>();
        for (DynamicObject bill : bills) {
            bill.set("publicitystatus", billStatus);
            // Only the completion status sets pubdonetime; other statuses leave it as it was.
            if (PublicBillStatusEnum.PUBLICITY_DONE.getNumber().equals(billStatus)) {
                bill.set("pubdonetime", now);
            }
            DynamicObjectCollection empRows = bill.getDynamicObjectCollection("empentryentity");
            // Example: rows pointing at results 11, 12 and 13 give resultIds [11, 12, 13], and one
            // query per bill loads them.
            List<Long> resultIds = empRows.stream().map(row -> row.getLong("publicityresult.id")).collect(Collectors.toList());
            // resultFilter sees each result with its stored status, before the new one is set. If
            // it keeps 11 and 13, only those two change status, only their rows get the status and
            // change fields copied, and only 11 and 13 join the returned list.
            List<DynamicObject> results = Arrays.stream(domainService.bResultQuery(
                    "id,publicitystatus,changeresult,changedescription,publicitybillno", new QFilter[]{new QFilter("id", "in", resultIds)}))
                .filter(resultFilter).collect(Collectors.toList());
            results.forEach(result -> result.set("publicitystatus", resultStatus));
            // The merge function keeps the first result for a repeated id, where toMap would
            // otherwise throw.
            setEmpEntityValue(results.stream().collect(Collectors.toMap(result -> result.getLong("id"),
                Function.identity(), (v1, v2) -> v1)), empRows, resultStatus);
            allResults.addAll(results);
        }
        return allResults;
    }

    /**
     * 同意公示结果所在公示单（按公示单号）的公示活动任务
     */
    public void batchConsentPublicTask(List<DynamicObject> results) {
        List<String> billNos = results.stream().map(result -> result.getString("publicitybillno"))
            .distinct().collect(Collectors.toList());
        // Without any bill number there is nothing to consent, so the query and the task call are
        // skipped.
        if (billNos.isEmpty()) {
            return;
        }
        DynamicObject[] bills = domainService.bBillQuery("activityins",
            new QFilter[]{new QFilter("billno", "in", billNos)});
        // Example: five results from two bills give two bill numbers; if both bills share one
        // activity instance, a single id is passed on.
        List<Long> activityInsIds = Arrays.stream(bills).map(bill -> bill.getLong("activityins"))
            .distinct().collect(Collectors.toList());
        new ActvGenerateExtService().batchConsentTask(activityInsIds);
    }
}
