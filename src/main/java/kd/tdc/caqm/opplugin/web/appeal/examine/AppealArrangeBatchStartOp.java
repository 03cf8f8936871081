/*
 * Applies a batch exam-arrangement form to the individual appeal arrangements it lists and pushes
 * them through review. After the transaction, the first data entity's appealentity rows supply
 * arrangement ids. Only the arrangements that ArrangeService returns as not started are filled
 * from their matching rows by setArrangeData and then run through startreview. If that succeeds,
 * the arrangements without judgeseval are also sent consent. Any failure copies the child errors
 * into this operation's result and marks it unsuccessful.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;

/**
 * @Description 批量考试安排 审核
 */
public final class AppealArrangeBatchStartOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loads the batch entry fields that afterExecuteOperationTransaction and setArrangeData
        // read from the appealentity rows.
        fieldKeys.addAll(Lists.newArrayList(
                "appealentity",
                "arrangeinfo_entry.id",
                "group_entry.id",
                "examer_entry", "bos_examer_entry",
                "resoer_entry", "resoer_entry.id", "bos_resoer_entry",
                "reviewform_entry.id", "reviewbegintime_entry", "reviewduration_entry", "reviewlocation_entry",
                "judgeseval", "resocontent"
        ));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // 考试安排信息
        DynamicObject dataEntity = dataEntities[0];
        DynamicObjectCollection empEntity = dataEntity.getDynamicObjectCollection("appealentity");
        // One id per appealentity row, in row order; repeated ids are kept here and resolved by
        // the map in setArrangeData.
        List<Long> arrangeIds = empEntity.stream().map(emp -> emp.getLong("arrangeinfo_entry.id"))
                .collect(Collectors.toList());

        DynamicObject[] arrangeObjs = ArrangeService.getNoStartAppealArrangeData(arrangeIds);

        // 只处理查询到的未开始的安排记录
        if (arrangeObjs.length > 0) {
            // The arrangements are filled in memory before startreview, so the review operation
            // receives them already carrying the batch values.
            setArrangeData(arrangeObjs, dataEntity);
            // 安排审核
            OperationResult result = OperationServiceUtil.executeOperate(arrangeObjs, "startreview");
            // On review failure the child errors are merged into this operation's result and
            // consent is skipped entirely.
            if (!result.isSuccess()) {
                operationResult.setSuccess(false);
                if (result.getAllErrorInfo() != null) {
                    operationResult.getAllErrorInfo().addAll(result.getAllErrorInfo());
                }
                return;
            }

            // 安排审核通过
            // 获取非评准的安排审核数据
            DynamicObject[] noEvalObjs = Arrays.stream(arrangeObjs).filter(obj -> !obj.getBoolean("judgeseval"))
                    .toArray(DynamicObject[]::new);
            // judgeseval was copied from the batch rows in setArrangeData, so flagged arrangements
            // stop after review while the rest are consented at once; for example, three
            // arrangements with one flagged send two to consent.
            if (noEvalObjs.length > 0) {
                OperationResult consentResult = OperationServiceUtil.executeOperate(noEvalObjs, "consent");
                // A consent failure also marks this operation unsuccessful and carries the child
                // errors over when there are any.
                if (!consentResult.isSuccess()) {
                    operationResult.setSuccess(false);
                    if (consentResult.getAllErrorInfo() != null) {
                        operationResult.getAllErrorInfo().addAll(consentResult.getAllErrorInfo());
                    }
                }

            }
        }
    }

    /**
     * 设置考试安排的数据
     *
     * @param empArrangeObjs 员工申诉考试安排数据
     * @param dataEntity     考试安排申请单
     */
    private void setArrangeData(DynamicObject[] empArrangeObjs, DynamicObject dataEntity) {
        // Null or empty input returns with nothing changed.
        if (empArrangeObjs == null || empArrangeObjs.length == 0) {
            return;
        }
        DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection("appealentity");
        // Keys the batch rows by arrangement id, and when two rows name the same arrangement the
        // first row wins.
        Map<Long, DynamicObject> batchArrangeInfoMap = entity.stream()
                .collect(Collectors.toMap(row -> row.getLong("arrangeinfo_entry.id"), Function.identity(), (v1, v2) -> v1));
        for (DynamicObject empObj : empArrangeObjs) {
            Long arrangeInfoId = empObj.getLong("id");
            DynamicObject batchArrangeInfoObj = batchArrangeInfoMap.get(arrangeInfoId);
            empObj.set("appealgroup", batchArrangeInfoObj.getLong("group_entry.id"));
            empObj.set("resocontent", batchArrangeInfoObj.getString("resocontent"));

            // 设置考试专家
            DynamicObjectCollection empExamerColl = empObj.getDynamicObjectCollection("examerentity");
            // 是否需要评准
            boolean judgesEval = batchArrangeInfoObj.getBoolean("judgeseval");
            empObj.set("judgeseval", judgesEval);
            // Experts are rebuilt only when evaluation is needed; otherwise the existing
            // examerentity rows are left as they were.
            if (judgesEval) {
                // Old experts are cleared first so the system-user and platform-user experts added
                // below are not appended to stale rows.
                empExamerColl.clear();
                //设置系统用户考试专家
                List<Long> examerIds = batchArrangeInfoObj.getDynamicObjectCollection("examer_entry").stream()
                        .map(d -> d.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());
                if (HRCollUtil.isNotEmpty(examerIds)) {
                    // ArrangeService fills the expert collection from the system-user ids.
                    ArrangeService.setCerMemberInfo(examerIds, empExamerColl, null);
                }
                // 设置平台用户考试专家
                DynamicObjectCollection bosExamerCollObj = batchArrangeInfoObj.getDynamicObjectCollection("bos_examer_entry");
                if (HRCollUtil.isNotEmpty(bosExamerCollObj)) {
                    for (DynamicObject batchBosExamer : bosExamerCollObj) {
                        // Platform-user experts are copied straight from their base data (name,
                        // number and id), with isemp set to 0 and the same id also stored as
                        // entityexamerbosuser.
                        DynamicObject empBosExamer = empExamerColl.addNew();
                        DynamicObject basedataObj = batchBosExamer.getDynamicObject("fbasedataid");
                        empBosExamer.set("examername", basedataObj.getString("name"));
                        empBosExamer.set("examernum", basedataObj.getString("number"));
                        empBosExamer.set("cergroupviewid", basedataObj.getString("id"));
                        empBosExamer.set("isemp", "0");
                        empBosExamer.set("entityexamerbosuser", basedataObj.getLong("id"));
                    }
                }
                // 获取专家名称字符串
                String examerNameStr = empExamerColl.stream().map(d -> d.getString("examername"))
                        .collect(Collectors.joining(";"));
                // Joins the names of both kinds of expert with semicolons, so experts A and B give
                // A;B.
                empObj.set("examertxt", examerNameStr);
            }

            // 设置处理人
            long cerResoerId = batchArrangeInfoObj.getLong("resoer_entry.id");
            // A nonzero resoer_entry.id selects the system-user handler path, and zero falls back
            // to the platform user in bos_resoer_entry.
            if (cerResoerId != 0) {
                // 系统用户处理人
                empObj.set("resolutemem", cerResoerId);
                // A scratch row of the expert entry type receives the member details so that the
                // employee, committee member and name can be read back from it; it is not added to
                // the collection.
                DynamicObject resoerObj = new DynamicObject(empExamerColl.getDynamicObjectType());
                ArrangeService.setCerMemberInfo(
                        Lists.newArrayList(cerResoerId), null, resoerObj);
                empObj.set("empresoer", resoerObj.getString("examemployee"));
                empObj.set("cttresoer", resoerObj.getString("ctteeper"));
                empObj.set("resortxt", resoerObj.getString("examername"));

                // 获取个人用户
                ResoApplicationService resoApplicationService = new ResoApplicationService();
                // Looks up a personal user for the handler just set; 0 means there is none, and
                // resoluteuser then keeps its earlier value.
                long resoUserId = resoApplicationService.getUserId(empObj, "resoluteuser");
                if (resoUserId != 0L) {
                    empObj.set("resoluteuser", resoUserId);
                }
            } else {
                // 平台用户处理人
                DynamicObject bosResoerObj = batchArrangeInfoObj.getDynamicObject("bos_resoer_entry");
                // When the batch row gives neither kind of handler, the arrangement's handler
                // fields stay as they were.
                if (!HRObjectUtils.isEmpty(bosResoerObj)) {
                    empObj.set("empresoer", null);
                    empObj.set("resoluteuser", bosResoerObj);
                    empObj.set("resortxt", bosResoerObj.getString("name"));
                }
            }

            // 设置答辩安排
            empObj.set("reviewform", batchArrangeInfoObj.getLong("reviewform_entry.id"));
            empObj.set("reviewbegintime", batchArrangeInfoObj.getDate("reviewbegintime_entry"));
            empObj.set("reviewduration", batchArrangeInfoObj.getInt("reviewduration_entry"));
            empObj.set("reviewlocation", batchArrangeInfoObj.getString("reviewlocation_entry"));
            empObj.set("appealgroup", batchArrangeInfoObj.getLong("group_entry.id"));
        }
    }
}
