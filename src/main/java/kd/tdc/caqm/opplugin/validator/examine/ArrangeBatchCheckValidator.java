/*
 * Checks examination arrangement bills before a batch operation, reading either the appeal entry
 * or the examiner entry depending on the source passed to the constructor. For each bill it first
 * requires the employee entry to be non-empty. It then walks the rows checking judges, resolution
 * judges, start time and duration, and reports each kind of problem at most once per bill. Finally
 * it compares the rows' arrangement ids with those still not started in the database and adds a
 * fatal error naming the employees whose state has changed.
 */
package kd.tdc.caqm.opplugin.validator.examine;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 考核安排-批量校验
 */
public class ArrangeBatchCheckValidator extends HRDataBaseValidator {

    /**
     * "appeal" selects the appeal entry and the review wording. Any other value, including null,
     * selects the examiner entry.
     */
    private String source;

    public ArrangeBatchCheckValidator(String source) {
        this.source = source;
    }

    @Override
    public void validate() {
        super.validate();
        // A single timestamp is taken before the loop, so all rows of all bills are compared
        // against the same instant.
        Date currentDate = new Date();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String entryName = "appeal".equals(this.source) ? "appealentity" : "examerentity";
            DynamicObjectCollection empEntry = bill.getDynamicObjectCollection(entryName);
            if (HRCollUtil.isEmpty(empEntry)) {
                String errorMsg = "appeal".equals(this.source) ?
                        ResManager.loadKDString("请按要求填写“复核员工”。", "ArrangeStartValidator_14", "tdc-caqm-opplugin", new Object[0]) :
                        ResManager.loadKDString("请按要求填写“考核员工”。", "ArrangeStartValidator_4", "tdc-caqm-opplugin", new Object[0]);
                // This is a plain error, not a fatal one. continue skips the row and status
                // checks, since the bill has no rows to check.
                this.addErrorMessage(dataEntity, errorMsg);
                continue;
            }
            // Keyed by the resource id of each message already added and rebuilt for every bill,
            // so a message appears once per bill even when many rows fail.
            Map<String, Boolean> existsStrMap = new HashMap<>(empEntry.size());
            for (DynamicObject entry : empEntry) {
                DynamicObject cerGroup = entry.getDynamicObject("group_entry");
                boolean judgesEval = entry.getBoolean("judgeseval");
                DynamicObjectCollection examers = entry.getDynamicObjectCollection("examer_entry");
                DynamicObjectCollection bosExamers = entry.getDynamicObjectCollection("bos_examer_entry");
                // 考核评委是否必填
                boolean isNeedExamer = judgesEval &&
                        ((!HRObjectUtils.isEmpty(cerGroup) && HRCollUtil.isEmpty(examers)) || (HRObjectUtils.isEmpty(cerGroup) && HRCollUtil.isEmpty(bosExamers)));
                // isNeedExamer is true when judgeseval is set and the collection matching the
                // row's group state is empty. For example, a row with a group_entry but no
                // examer_entry rows fails even if bos_examer_entry has rows.
                if (existsStrMap.get("ArrangeStartValidator_2") == null && isNeedExamer) {
                    String errorMsg = "appeal".equals(this.source) ? ResManager.loadKDString("请按要求填写“复核评委”。", "ArrangeStartValidator_15", "tdc-caqm-opplugin", new Object[0]) :
                            ResManager.loadKDString("请按要求填写“考核评委”。", "ArrangeStartValidator_2", "tdc-caqm-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errorMsg);
                    // The key is "ArrangeStartValidator_2" for both sources, so the appeal message
                    // is also limited to once under this key.
                    existsStrMap.put("ArrangeStartValidator_2", Boolean.TRUE);
                }
                // 决议评委
                DynamicObject resoers = entry.getDynamicObject("resoer_entry");
                DynamicObject bosResoers = entry.getDynamicObject("bos_resoer_entry");
                // A resolution judge is required whether or not judgeseval is set. It is read from
                // resoer_entry when a group is present and from bos_resoer_entry when not.
                boolean resoerMissing = (!HRObjectUtils.isEmpty(cerGroup) && HRObjectUtils.isEmpty(resoers)) || (HRObjectUtils.isEmpty(cerGroup) && HRObjectUtils.isEmpty(bosResoers));
                if (existsStrMap.get("ArrangeStartValidator_3") == null && resoerMissing) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“决议评委”。", "ArrangeStartValidator_3", "tdc-caqm-opplugin", new Object[0]));
                    existsStrMap.put("ArrangeStartValidator_3", Boolean.TRUE);
                }
                // 评价开始时间须 >= 当前时间
                Date reviewbegintime = entry.getDate("reviewbegintime_entry");
                // An empty start time passes. Only a time strictly before currentDate fails, so an
                // equal instant is accepted.
                if (existsStrMap.get("ArrangeStartValidator_6") == null && (reviewbegintime != null && reviewbegintime.before(currentDate))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请确保“评价开始时间”大于当前时间。", "ArrangeStartValidator_6", "tdc-caqm-opplugin", new Object[0]));
                    existsStrMap.put("ArrangeStartValidator_6", Boolean.TRUE);
                }
                // 限定评价时长在[0,1000]
                Integer duration = entry.getInt("reviewduration_entry");
                // The bounds are inclusive: 0 and 1000 pass, while -1 and 1001 fail.
                boolean durationOutOfRange = duration < 0 || duration > 1000;
                if (existsStrMap.get("ArrangeStartValidator_7") == null && durationOutOfRange) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“评价时长”须在[0,1000]之间。", "ArrangeStartValidator_7", "tdc-caqm-opplugin", new Object[0]));
                    existsStrMap.put("ArrangeStartValidator_7", Boolean.TRUE);
                }
            }
            // 校验单据状态是否变更
            Map<Long, String> entityArrangeInfo = empEntry.stream().collect(Collectors.toMap(k -> k.getLong("arrangeinfo_entry.id"), v -> v.getDynamicObject("arrangeinfo_entry").getString("employee.name"), (v1, v2) -> v1));
            // entityArrangeInfo maps each row's arrangeinfo_entry id to that arrangement's
            // employee name, keeping the first name for a duplicate id. The service is then asked
            // for those ids still not started, using the appeal or normal lookup according to
            // source.
            DynamicObject[] noStartArrangeData = "appeal".equals(this.source) ?
                    ArrangeService.getNoStartAppealArrangeData(entityArrangeInfo.keySet()) :
                    ArrangeService.getNoStartArrangeData(entityArrangeInfo.keySet());
            Map<Long, String> dbArrangeInfo = Arrays.stream(noStartArrangeData).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("employee.name"), (v1, v2) -> v1));
            // The branches below take the size of changedArrangeInfo as the number of page
            // employees whose arrangement was not returned as not started.
            Map<Long, String> changedArrangeInfo = CommUtils.mapNotContainsElement(dbArrangeInfo, entityArrangeInfo);
            if (changedArrangeInfo.size() == entityArrangeInfo.size()) {
                // When every arrangement has changed, the bill gets one message without names.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前页面所有员工的单据状态已变更，请重新选择。", "ArrangeStartValidator_8", "tdc-caqm-opplugin", new Object[0]));
            } else if (changedArrangeInfo.size() > 5) {
                String statusChangeEmpName = "";
                List<String> names = changedArrangeInfo.values().stream().collect(Collectors.toList());
                // Only the first five names in the map's iteration order are listed, and the full
                // count is passed separately. For example, 7 changed arrangements show five names
                // and the number 7.
                for (int i = 0; i < 5; i++) {
                    statusChangeEmpName = CommUtils.appendStr(statusChangeEmpName, "、", names.get(i));
                }
                // substring(1) drops the first character of the built name string before it is
                // placed into the message.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}等{1}人的单据状态已变更，请重新选择。", "ArrangeStartValidator_9", "tdc-caqm-opplugin", new Object[]{statusChangeEmpName.substring(1), changedArrangeInfo.size()}));
            } else if (changedArrangeInfo.size() > 0) {
                // For one to five changes, all names are joined with "、" and shown in full.
                String statusChangeEmpName = changedArrangeInfo.values().stream().collect(Collectors.joining("、"));
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“{0}”的单据状态已发生变更，请重新选择。", "ArrangeStartValidator_10", "tdc-caqm-opplugin", new Object[]{statusChangeEmpName}));
            }
        }
    }
}
