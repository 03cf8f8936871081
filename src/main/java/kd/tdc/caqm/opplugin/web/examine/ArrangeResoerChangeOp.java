/*
 * Changes the resolver of certificate arrangements and their linked application. In the
 * transaction, a Base64-serialized map from the operation option supplies the new resolver; its
 * user id is written to the application bill, and the arrangement is saved. After commit, each
 * arrangement's application decides whether the resolution task is reassigned now. If that
 * application needs a review, the reassignment waits until no review is left in the not-reviewed
 * state; otherwise the task goes straight to the resolver. The application is read again after
 * commit, so the resolver written in the transaction is the one that receives the task.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.activity.service.IActiveService;

/**
 * 更改决议人
 */
public final class ArrangeResoerChangeOp extends HRDataBaseOp {

    private static final Log                             logger          = LogFactory.getLog(ArrangeResoerChangeOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        // Loads the resolver, reviewer, handler and linked-application fields that the transaction
        // and the service calls read from each arrangement.
        fieldKeys.addAll(Lists.newArrayList("id","billno","person","applytype","examinestatus"
            ,"cergroup","examer","resoer","cerapply.id",
            "cerapply.person","resoertxt", "cerplan","cerstand","cerlevel","org",
            "actvid","instanceid","createtime","handler","handletime","examerentity",
            "examerentity.examemployee", "examerentity.ctteeper","examerentity.ctteeper.bosuser","empresoer" , "cttresoer"
            , "cttresoer.bosuser"
            , "bos_resoer"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        ApplyApplicationService APPLY_APPSERVICE = new ApplyApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            String changeResoerMapStr = this.getOption().getVariableValue("changeResoerMapStr");
            // The same option variable is read and deserialized again for every entity, so all
            // selected arrangements get the same new resolver.
            Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
            //修改决议人血缘
            Long resoerId = 0L;
            // A direct user id under "bos_resoer" takes priority; it must be a Long, or the cast
            // throws ClassCastException.
            if (changeResoerMap.get("bos_resoer") != null) {
                resoerId = (Long)changeResoerMap.get("bos_resoer");
            } else if (changeResoerMap.get("resoer") != null) {
                // The employee and committee resolver values from the map are copied onto the
                // arrangement, and the user id is then derived by the service from the
                // arrangement's "resoer" field.
                dataEntity.set("empresoer",changeResoerMap.get("empresoer"));
                dataEntity.set("cttresoer",changeResoerMap.get("cttresoer"));
                resoerId = RESOLUTE_SERVICE.getUserId(dataEntity,"resoer");
            }
            Object resoertxtObj = changeResoerMap.get("resoertxt");
            if (resoertxtObj != null) {
                dataEntity.set("resoertxt", resoertxtObj.toString());
            }

            // Reads the linked application by the arrangement's "cerapply.id"; when none is found,
            // only the arrangement is updated.
            DynamicObject applyBill = APPLY_APPSERVICE.queryApplyById("id,actvstatus,resoer",dataEntity.getLong("cerapply.id"));
            if (!Objects.isNull(applyBill)) {
                applyBill.set("resoer",resoerId);
                APPLY_APPSERVICE.updateOne(applyBill);
            }
            //更新数据
            ARRANGE_SERVICE.updateDate(dataEntity);
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        ApplyApplicationService APPLY_APPSERVICE = new ApplyApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            Long applyId = dataEntity.getLong("cerapply.id");

            Boolean needExamProcess = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
            DynamicObject[] examine = EXAMINE_SERVICE.queryByApplyIds("id,examinestatus,examineresult"
                ,applyId);
            DynamicObject applyBill = APPLY_APPSERVICE.queryApplyById("id,actvstatus,resoer",applyId);


            // Reviews are needed but none exist yet: neither branch runs, and no task is assigned.
            if (needExamProcess && HRArrayUtils.isNotEmpty(examine)) {
                // Counts reviews still in the EXAMINE_NO state; for example, 3 reviews with 1
                // still unreviewed gives 1, and nothing is pushed yet.
                long noExamineBills =
                    Arrays.stream(examine).filter(examineBill ->
                        ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString("examinestatus"))
                    ).count();
                if (noExamineBills == 0L) {
                    //评审已结束
                    //将任务推送给决议人
                    DynamicObject resoBill = RESOLUTE_SERVICE.
                        queryByApplyIds("activityins.id", dataEntity.getLong("cerapply.id"));
                    // All reviews are finished, so the resolution activity instance's task is
                    // assigned to the application's current resolver.
                    IActiveService.getInstance().assignTask(resoBill.getLong("activityins.id")
                        , Lists.newArrayList(applyBill.getLong("resoer.id")), null);
                }
            } else if(!needExamProcess){
                //没有评审流程,将任务推送给决议人
                DynamicObject resoBill = RESOLUTE_SERVICE.
                    queryByApplyIds("activityins.id", dataEntity.getLong("cerapply.id"));
                // No review step: the resolution task is assigned to the new resolver at once.
                IActiveService.getInstance().assignTask(resoBill.getLong("activityins.id")
                    , Lists.newArrayList(applyBill.getLong("resoer.id")), null);
            }
        }





    }
}
