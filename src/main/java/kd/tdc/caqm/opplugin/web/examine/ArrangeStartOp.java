/*
 * Starts the review of certificate arrangements. The loaded fields are the caller's optional extra
 * fields plus the arrangement service's list, and ArrangeStartValidator runs before the
 * transaction. Inside the transaction the service processes the submitted arrangements. After
 * commit, each arrangement sends review to-dos to its reviewers. For applications the service
 * reports as having no review step, the "consent" operation is run on the arrangement so the whole
 * flow can finish.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.opplugin.validator.examine.ArrangeStartValidator;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;

public final class ArrangeStartOp extends HRDataBaseOp {

    private static final Log                             logger = LogFactory.getLog(ArrangeStartOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        Map<String, String> variables = this.getOption().getVariables();
        if (HRMapUtils.isNotEmpty(variables)) {
            //解析queryFieldKey参数返回值
            if ( !HRObjectUtils.isEmpty( variables.get( "queryFieldKey" ) ) ) {
                List<String> extendFieldList = (List<String>) SerializationUtils.deSerializeFromBase64( variables.get( "queryFieldKey" ) );
                fieldKeys.addAll( extendFieldList );
            }
        }

        ArrangeApplicationService service = new ArrangeApplicationService();
        fieldKeys.addAll(service.getFieldList());
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ArrangeStartValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        DynamicObject[] dataEntities = e.getDataEntities();

        // All selected arrangements are handed to the service in one call, inside the same
        // transaction.
        ARRANGE_SERVICE.cerArrangeSubmitDataDeal(dataEntities);

    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        //评审人员会决议人发送消息
        DynamicObject[] dataEntities = e.getDataEntities();

        for(DynamicObject dataEntity:dataEntities) {
            long arrangeId = dataEntity.getLong("id");
            // Each arrangement is sent separately; the returned list holds ids of applications
            // that have no review step.
            List<Long> noExamProcessApplyIdList =  ARRANGE_SERVICE.
                batchSendMsgToExamer(Lists.newArrayList(arrangeId));//当前安排向所有评审人员发送评审待办
            //无调流程的单据全流程结束
            if (HRCollUtil.isNotEmpty(noExamProcessApplyIdList)) {
                // The lambda does not use applyid: every returned id runs "consent" on the same
                // arrangement id, so two ids run it twice.
                noExamProcessApplyIdList.forEach(applyid -> OperationServiceUtil
                    .executeOperate(new Object[]{arrangeId}, "caqm_examschedule", "consent"));
            }

        }





    }
}
