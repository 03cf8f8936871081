/*
 * Adds examiners to an assessment arrangement bill in two phases that share the operation options
 * arrangeBillId and examerIds. Inside the transaction it parses the arrangement id, decodes the
 * examiner id list and loads the arrangement together with its application fields. It then builds
 * and saves examine records for each loaded arrangement. After the transaction it reads the same
 * two options again and sends the arrangement message to those examiners, once the examine data
 * has been saved.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;

/**
 * 安排单添加考官，生成考核数据并发送安排消息
 *
 */
public final class ArrangeAddExamerOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ArrangeAddExamerOp.class);

    /**
     * BeginOperationTransaction
     *
     * @param e 参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String arrangeBillIdStr = this.operateOption.getVariableValue("arrangeBillId");
        String examerIdsStr = this.operateOption.getVariableValue("examerIds");
        // Both options must be non-empty; otherwise nothing is generated, and
        // afterExecuteOperationTransaction skips the message using the same test.
        if (HRStringUtils.isEmpty(arrangeBillIdStr) || HRStringUtils.isEmpty(examerIdsStr)) {
            logger.info("arrangeBillIdStr is null or examerIdsStr is null");
            return;
        }
        // Long.parseLong throws NumberFormatException on a non-numeric value.
        Long arrangeId = Long.parseLong(arrangeBillIdStr);
        // The examiner list arrives as a Base64 string holding a serialized List<Long>; it is
        // decoded here and again after the transaction.
        List<Long> examerIds = (List<Long>) SerializationUtils.deSerializeFromBase64(examerIdsStr);
        logger.info("arrangeId value is {}, userId value is {}", arrangeId, examerIds);
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        List<String> fieldList = new ArrangeApplicationService().getFieldList();
        // The application reference fields are added to the service's standard field list before
        // it is joined into the comma-separated select string.
        fieldList.addAll(Lists.newArrayList("cerapply", "cerapply.id"));
        String fields = fieldList.stream().collect(Collectors.joining(","));
        ExamineApplicationService EXAMINE_APPSERVICE = new ExamineApplicationService();
        // 查询数据对象
        DynamicObject[] arrangeObjs = ARRANGE_SERVICE.queryArrByIds(fields, Lists.newArrayList(arrangeId));
        for (DynamicObject arrangeObj : arrangeObjs) {
            // 组装安排数据
            DynamicObjectCollection examInfo = EXAMINE_APPSERVICE.generateDy(arrangeObj, examerIds, false);
            // 保存
            EXAMINE_APPSERVICE.save(examInfo);
        }
    }

    /**
     * afterExecuteOperationTransaction
     *
     * @param e 参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String arrangeBillIdStr = this.operateOption.getVariableValue("arrangeBillId");
        String examerIdsStr = this.operateOption.getVariableValue("examerIds");
        if (HRStringUtils.isEmpty(arrangeBillIdStr) || HRStringUtils.isEmpty(examerIdsStr)) {
            logger.info("arrangeBillIdStr is null or examerIdsStr is null");
            return;
        }
        Long arrangeId = Long.parseLong(arrangeBillIdStr);
        List<Long> examerIds = (List<Long>) SerializationUtils.deSerializeFromBase64(examerIdsStr);
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        // 发送安排消息
        ARRANGE_SERVICE.sendArrangeMessageDo(arrangeId, examerIds);
    }

}
