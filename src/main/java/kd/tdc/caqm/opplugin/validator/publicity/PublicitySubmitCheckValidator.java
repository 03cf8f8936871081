/*
 * Checks a publicity bill before submission: the begin date must not follow the end date, and
 * every employee row must still map to an existing publicity result. Those results must also still
 * be waiting or re-waiting for publicity. Row ids are collected from the entry, the results are
 * reloaded in one query, and their stored statuses are compared. A stale row blocks the submit
 * with a fatal message, and each failure moves on to the next bill of the batch.
 */
package kd.tdc.caqm.opplugin.validator.publicity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 提交服务
 */
public class PublicitySubmitCheckValidator extends HRDataBaseValidator implements PublicityConstants {
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 公示开始/结束日期
            Date beginDate = bill.getDate("begindate");
            Date endDate = bill.getDate("enddate");
            // Equal dates pass, and a missing date on either side skips this check.
            if (beginDate != null && endDate != null && beginDate.after(endDate)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("公示开始日期需小于/等于公示结束日期。", "PublicitySubmitCheckValidator_0", "tdc-caqm-opplugin", new Object[]{}));
                continue;
            }
            // 公示人员
            DynamicObjectCollection empEntry = bill.getDynamicObjectCollection("empentryentity");
            // Each row contributes the id of its linked publicity result.
            List<Long> publicityResultIds = empEntry.stream().map(r -> r.getLong("publicityresult.id")).collect(Collectors.toList());
            // 公示结果
            DynamicObject[] publicityResults = new PublicityDomainService().bResultQuery("id,publicitystatus,person,employee.name,changeresult,changedescription,org,cerapply,cerstand,cerlevel", new QFilter[]{new QFilter("id", "in", publicityResultIds)});
            if (HRArrayUtils.isEmpty(publicityResults)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("公示员工信息不能为空，请录入至少一行数据。", "PublicitySubmitCheckValidator_5", "tdc-caqm-opplugin", new Object[]{}));
                continue;
            }
            // A mismatch in counts means some rows no longer have a stored result; for example,
            // three rows with only two results found fail here.
            if (publicityResultIds.size() != publicityResults.length) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("当前页面员工存在删除的情况，请退出页面，刷新后重新选择。", "PublicitySubmitCheckValidator_1", "tdc-caqm-opplugin", new Object[]{}));
                continue;
            }
            // 找出DB中状态已不是待公示或重新待公示的公示结果
            List<DynamicObject> errorPubObj = Arrays.stream(publicityResults).filter(r -> CommUtils.noneMatchStr(r.getString("publicitystatus"), new String[]{PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber()})).collect(Collectors.toList());
            if (HRCollUtil.isEmpty(errorPubObj)) {
                // When every result is still waiting, the bill passes without a message.
                continue;
            }
            // If every result has changed, the message names nobody; otherwise the changed rows
            // are listed by name.
            if (errorPubObj.size() == publicityResults.length) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("当前页面员工的单据状态已变更，请重新选择。", "PublicitySubmitCheckValidator_3", "tdc-caqm-opplugin", new Object[]{}));
                continue;
            }
            String nameStr = errorPubObj.stream().map(r -> r.getString("employee.name")).collect(Collectors.joining("、"));
            // Names are joined with "、" and passed to CommUtils.getSubString with a limit of five.
            // Seven changed rows use the first form, which includes the count 7; five or fewer use
            // the second form, which has no count.
            if (errorPubObj.size() > 5) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("{0}等{1}人的单据状态已变更，请重新选择。", "PublicitySubmitCheckValidator_2", "tdc-caqm-opplugin", CommUtils.getSubString(nameStr, "、", 5), errorPubObj.size()));
            } else {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("{0}的单据状态已变更，请重新选择。", "PublicitySubmitCheckValidator_4", "tdc-caqm-opplugin", CommUtils.getSubString(nameStr, "、", 5)));
            }
        }
    }
}
