/*
 * Applies a batch assessment arrangement to the individual qualification arrangement bills it
 * covers when the batch is submitted. Inside the transaction it loops over each batch bill. It
 * collects the arrangement ids from the examerentity rows, loads those arrangements and stores
 * their ids in the operation option arrangeIdList followed by the batch bill id. It then copies
 * group, resocontent, examiners, reconsideration member and review meeting details from the
 * matching row into each arrangement. Each bill's arrangements are then passed to submit
 * processing and saved. After the transaction, each bill's list is read back to send examiner
 * messages and to run the consent operation on arrangements that need no reconsideration
 * explanation.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;

/**
 * @desc 考核安排提交时更新数据
 */
public final class ArrangeBatchStartOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject[] arrangeObjs = null;
        for (DynamicObject dataEntity : dataEntities) {
            // Each examerentity row carries its arrangement id in arrangeinfo_entry.id, and
            // setArrangeData later uses that value as the key to match rows to loaded
            // arrangements.
            DynamicObjectCollection empEntry = dataEntity.getDynamicObjectCollection("examerentity");
            // 获取安排信息id
            List<Long> arrangeIds =
                    empEntry.stream().map(emp -> emp.getLong("arrangeinfo_entry.id")).collect(Collectors.toList());
            // 获取该申请单对应的安排
            arrangeObjs = ArrangeService.getNoStartArrangeData(arrangeIds);
            // The returned arrangements, not the raw row ids, decide what is updated and what is
            // recorded in arrangeIdList followed by the batch bill id.
            List<Long> arrangeIdList = Arrays.stream(arrangeObjs).map(a -> a.getLong("id")).collect(Collectors.toList());
            // The ids are serialized to Base64 in the operation option because
            // afterExecuteOperationTransaction runs separately and reads them back from there.
            getOption().setVariableValue("arrangeIdList" + dataEntity.getPkValue(), SerializationUtils.serializeToBase64(arrangeIdList));
            // 挨个给安排单赋值
            setArrangeData(arrangeObjs, dataEntity);
            // 处理提交数据
            APPLYARR_SERVICE.cerArrangeSubmitDataDeal(arrangeObjs);
            // updateDates runs only when at least one arrangement was loaded, so a null or empty
            // result skips the save.
            if (null != arrangeObjs && arrangeObjs.length > 0) {
                APPLYARR_SERVICE.updateDates(arrangeObjs);
            }
        }
    }

    /**
     * 从批量安排单中将值赋值给资格考核安排单
     *
     * @param empArrangeObjs ： 资格考核安排单
     * @param dataEntity     ： 批量安排单
     */
    private void setArrangeData(DynamicObject[] empArrangeObjs, DynamicObject dataEntity) {
        // With no loaded arrangements there is nothing to copy into.
        if (null == empArrangeObjs || empArrangeObjs.length == 0) {
            return;
        }
        // 获取批量安排单中的安排信息集合
        DynamicObjectCollection entity = dataEntity.getDynamicObjectCollection("examerentity");
        // 将批量安排单的安排信息集合变为map
        Map<Long, DynamicObject> batchArrangeInfoMap =
                entity.stream().collect(Collectors.toMap(row -> row.getLong("arrangeinfo_entry.id"), Function.identity(),
                        (v1, v2) -> v1));
        for (DynamicObject empObj : empArrangeObjs) {
            Long arrangeInfoId = empObj.getLong("id");
            // Each arrangement was loaded from these same row ids, so its own id is used to find
            // its row.
            DynamicObject batchArrangeInfoObj = batchArrangeInfoMap.get(arrangeInfoId);
            empObj.set("cergroup", batchArrangeInfoObj.getLong("group_entry.id"));
            empObj.set("resocontent", batchArrangeInfoObj.getString("resocontent"));
            // 考官分录，开启考官评价时清空原有数据后重新录入
            DynamicObjectCollection empExamerColl = empObj.getDynamicObjectCollection("examerentity");
            // 设置考核人
            boolean judgesEval = batchArrangeInfoObj.getBoolean("judgeseval");
            empObj.set("judgeseval", judgesEval);
            // Examiners are rebuilt only when judgeseval is on; otherwise the existing examiner
            // rows and examertxt stay as they were.
            if (judgesEval) {
                empExamerColl.clear();
                List<Long> examerIds = batchArrangeInfoObj.getDynamicObjectCollection("examer_entry").stream()
                        .map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
                if (HRCollUtil.isNotEmpty(examerIds)) {
                    // Called with the collection and a null single object, which is the reverse of
                    // the reconsideration member call further down.
                    ArrangeService.setCerMemberInfo(examerIds, empExamerColl, null);
                }
                // bos用户
                DynamicObjectCollection bosExamerCollObj = batchArrangeInfoObj.getDynamicObjectCollection("bos_examer_entry");
                if (HRCollUtil.isNotEmpty(bosExamerCollObj)) {
                    for (DynamicObject batchBosExamer : bosExamerCollObj) {
                        // Platform user examiners are appended after the employee examiners and
                        // marked with isemp "0". The user id is stored both as text in
                        // cergroupviewid and as the entityexamerbosuser reference.
                        DynamicObject empBosExamer = empExamerColl.addNew();
                        DynamicObject basedataObj = batchBosExamer.getDynamicObject("fbasedataid");
                        empBosExamer.set("examername", basedataObj.getString("name"));
                        empBosExamer.set("examernum", basedataObj.getString("number"));
                        empBosExamer.set("cergroupviewid", basedataObj.getString("id"));
                        empBosExamer.set("isemp", "0");
                        empBosExamer.set("entityexamerbosuser", basedataObj.getLong("id"));
                    }
                }
                // examertxt joins every examiner name with semicolons; for example, names A and B
                // give "A;B".
                String examerNameStr = empExamerColl.stream().map(d -> d.getString("examername"))
                        .collect(Collectors.joining(";"));
                empObj.set("examertxt", examerNameStr);
            }

            // 设置复议员信息
            Long cerResoerId = batchArrangeInfoObj.getLong("resoer_entry.id");
            // A null or zero id is treated as having no employee reconsideration member.
            if (null != cerResoerId && cerResoerId != 0) {
                empObj.set("resoer", cerResoerId);
                // A scratch row of the examiner entry type receives the member details, and its
                // examemployee, ctteeper and examername values are then copied onto the
                // arrangement.
                DynamicObject resoerObj = new DynamicObject(empExamerColl.getDynamicObjectType());
                ArrangeService.setCerMemberInfo(Lists.newArrayList(cerResoerId), null, resoerObj);
                empObj.set("empresoer", resoerObj.getString("examemployee"));
                empObj.set("cttresoer", resoerObj.getString("ctteeper"));
                empObj.set("resoertxt", resoerObj.getString("examername"));
            }

            // A platform user reconsideration member, when present, is applied after the employee
            // one. It clears empresoer and overwrites resoertxt, while the resoer and cttresoer
            // values set above are kept.
            DynamicObject bosResoerObj = batchArrangeInfoObj.getDynamicObject("bos_resoer_entry");
            if (!HRObjectUtils.isEmpty(bosResoerObj)) {
                empObj.set("empresoer", null);
                empObj.set("bos_resoer", bosResoerObj.getLong("id"));
                empObj.set("resoertxt", bosResoerObj.getString("name"));
            }

            // 设置复议会信息
            empObj.set("reviewform", batchArrangeInfoObj.getLong("reviewform_entry.id"));
            empObj.set("reviewbegintime", batchArrangeInfoObj.getDate("reviewbegintime_entry"));
            empObj.set("reviewduration", batchArrangeInfoObj.getInt("reviewduration_entry"));
            empObj.set("reviewlocation", batchArrangeInfoObj.getString("reviewlocation_entry"));
            empObj.set("cergroup", batchArrangeInfoObj.getLong("group_entry.id"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 初始化安排服务
        ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 从操作变量中获取安排id
            String arrangeIdListStr = getOption().getVariableValue("arrangeIdList" + dataEntity.getPkValue());
            List<Long> arrangeIdList = (List<Long>) SerializationUtils.deSerializeFromBase64(arrangeIdListStr);
            // 给考官发考核单并获取已经无需复议说明的申请单id
            List<Long> noExamProcessApplyIdList = APPLYARR_SERVICE.batchSendMsgToExamer(arrangeIdList);
            DynamicObject[] arrangeDy = APPLYARR_SERVICE.queryByApplyId("id , cerapply.id", noExamProcessApplyIdList);
            // 查询出无需复议说明的安排单，以申请单id：安排单id的格式组装成map
            Map<Long, Object> applyIdToArrangeIdMap =
                    Arrays.stream(arrangeDy).collect(
                            Collectors.toMap(dy -> dy.getLong("cerapply.id"), dy -> dy.get("id"), (v1, v2) -> v1));
            if (HRCollUtil.isNotEmpty(noExamProcessApplyIdList)) {
                // For each such application, the consent operation of caqm_examschedule is run on
                // the arrangement id found in the map.
                noExamProcessApplyIdList.forEach(
                        applyId -> OperationServiceUtil.executeOperate(new Object[]{applyIdToArrangeIdMap.get(applyId)},
                                "caqm_examschedule", "consent"));
            }

        }
    }
}
