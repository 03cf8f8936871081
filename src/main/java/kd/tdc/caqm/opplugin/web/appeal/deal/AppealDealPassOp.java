/*
 * Pass operation for appeal handling bills. In the transaction it marks each linked appeal as
 * handled (SUBMIT_YES) and moves every still unsubmitted communication bill of those appeals to
 * HAS_ABANDON. It also flags each linked apply bill as having gone through appeal, by setting
 * isappreal to "1" and storing the appeal id in cerappealid. Apply bills and appeals are loaded in
 * bulk, indexed by id, updated for each handling bill and saved in two batch calls. After the
 * transaction, the employee on each bill receives the caqm_candeal template message.
 */
package kd.tdc.caqm.opplugin.web.appeal.deal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.cerapplybill.ICerApplyBillApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealDealStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.deal.AppealDealStatusValidator;

/**
 * @Description 申诉处理-通过保存
 */
public final class AppealDealPassOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AppealDealPassOp.class);

    /**
     * 添加校验器, 添加申诉处理单状态校验 如果申诉处理状态为 处理中 ，不允许手动提交
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppealDealStatusValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // cerappeal.id and cerapply.id drive the bulk queries below; employee.id is read only
        // after the transaction, as the message recipient.
        fieldKeys.addAll(Lists.newArrayList("cerappeal.dealstatus", "employee.id", "cerappeal.id", "cerapply.id"));
    }

    /**
     * beginOperationTransaction事务阶段
     * 1. 申诉单的处理状态置为【已处理】
     * 2. 申诉流程单，申诉关联申诉流程单字段，是否经过申诉
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AppealCommApplicationService appealCommApplicationService = new AppealCommApplicationService();
        ICerApplyBillApplicationService applyBillApplicationService = ICerApplyBillApplicationService.getInstance();
        IEmpAppealApplicationService appealApplicationService = IEmpAppealApplicationService.getInstance();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both id lists are sized to the batch, with one appeal id and one apply id for each
        // handling bill, in the same order.
        int length = dataEntities.length;
        List<Long> appealIds = new ArrayList<>(length);
        List<Long> applyIds = new ArrayList<>(length);
        for (DynamicObject dataEntity : dataEntities) {
            // 申诉单处理状态【已提交】
            dataEntity.set("cerappeal.dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber());

            appealIds.add(dataEntity.getLong("cerappeal.id"));
            applyIds.add(dataEntity.getLong("cerapply.id"));
        }

        //所有处于未提交状态的申诉沟通单更新为已放弃
        DynamicObject[] allCommBills = appealCommApplicationService.queryCommByAppealIds("commstatus", appealIds);
        List<DynamicObject> abandonList = Arrays.stream(allCommBills)
            .filter(comm -> AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(comm.getString("commstatus")))
            .collect(Collectors.toList());
        abandonList.forEach(comm -> comm.set("commstatus", AppealCommStatusEnum.HAS_ABANDON.getNumber()));
        if (!abandonList.isEmpty()) {
            appealCommApplicationService.updateDates(abandonList.toArray(new DynamicObject[0]));
        }

        // 更新申诉关联流程申请单；标记为经过申诉
        String applyFields = String.join(",", "isappreal", "cerappealid");
        DynamicObject[] applyBills = applyBillApplicationService.query(applyFields, applyIds.toArray());
        // The merge function keeps the first bill when an id comes back twice, so toMap does not
        // throw; two handling bills that point at one apply bill update the same object.
        Map<Long, DynamicObject> applyBillMap = Arrays.stream(applyBills).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
        // 更新申诉处理单处理状态为【已处理】
        DynamicObject[] appeals = appealApplicationService.query("dealstatus", appealIds.toArray());
        // Only dealstatus is loaded for the appeals, because it is the only field changed on them
        // here.
        Map<Long, DynamicObject> appealMap = Arrays.stream(appeals).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
        for (DynamicObject dataEntity : dataEntities) {
            // 标记申请单是申诉流程单
            long applyId = dataEntity.getLong("cerapply.id");
            long appealId = dataEntity.getLong("cerappeal.id");

            DynamicObject apply = applyBillMap.get(applyId);
            apply.set("cerappealid", appealId);
            // isappreal is stored as the string "1" to mark the apply bill as having gone through
            // an appeal.
            apply.set("isappreal", "1");

            // 申诉处理单处理状态置为【已处理】
            DynamicObject appeal = appealMap.get(appealId);
            appeal.set("dealstatus", AppealDealStatusEnum.SUBMIT_YES.getNumber());
        }

        // Both saves run once, after the loop, so each bill list is written in a single call
        // within the transaction.
        applyBillApplicationService.save(applyBills);
        appealApplicationService.save(appeals);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        final MessageService messageService = new MessageService();
        // The recipient is given as an employee id through sendTemplateMessageWithEmployeeId, not
        // as a user id as in the communication messages.
        Arrays.stream(args.getDataEntities()).forEach(
            dataEntity -> messageService.sendTemplateMessageWithEmployeeId(
                dataEntity.getLong("cerappeal.id"),
                dataEntity.getLong("employee.id"),
                "caqm_cerappealbill",
                "caqm_candeal"));
    }
}
