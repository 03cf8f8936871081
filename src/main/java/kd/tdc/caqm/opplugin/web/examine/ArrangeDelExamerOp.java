/*
 * Cancels the review to-dos and review bills of selected reviewers on one arrangement, inside the
 * operation's transaction. The caller passes two operation variables: the arrangement id as a
 * decimal string and a Base64-serialized list of user ids. Examine bills linked to that
 * arrangement and handled by those users are found, their messages dismissed one by one, and then
 * the bills are deleted in one call. Messages are dismissed first because the lookup needs each
 * bill's id.
 */
package kd.tdc.caqm.opplugin.web.examine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.domain.certificate.service.ExamineDomainService;

/**
 * 安排推送给评审人后，取消指定评审人的评审待办
 */
public final class ArrangeDelExamerOp extends HRDataBaseOp {
    private static final Log                         logger          = LogFactory.getLog(ArrangeDelExamerOp.class);



    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String arrangeBillIdStr = this.operateOption.getVariableValue("arrangeBillId");
        String examerIdsStr = this.operateOption.getVariableValue("examerIds");

        // When either variable is missing, only a log line is written and no data is touched; the
        // operation still completes normally.
        if(HRStringUtils.isEmpty(arrangeBillIdStr) || HRStringUtils.isEmpty(examerIdsStr)) {
            logger.info("arrangeBillIdStr is null or examerIdsStr is null" );
            return;
        }
        // A non-numeric id throws NumberFormatException here and aborts the transaction.
        Long arrangeId = Long.parseLong(arrangeBillIdStr);
        // Unchecked cast: the variable must hold a serialized List<Long> of user ids.
        List<Long> examerIds = (List<Long>) SerializationUtils.deSerializeFromBase64(examerIdsStr);
        logger.info("arrangeId value is {}, userId value is {}",arrangeId, examerIds );
        ExamineDomainService examineDomainService = new ExamineDomainService();
        QFilter arrangeFilter = new QFilter("examschedule", "=", arrangeId);
        QFilter userIdFilter = new QFilter("handler", "in", examerIds );

        // Only the id is loaded; it is all the dismiss and delete steps below need.
        DynamicObject[] examineBills = examineDomainService.queryByQFilters("id",new QFilter[]{arrangeFilter,userIdFilter});

        if(HRArrayUtils.isEmpty(examineBills)) {
            return;
        }
        //真删数据
        //删除消息
        MsgMaintainApplicationService MSG_SERVICE = new MsgMaintainApplicationService();
        for (DynamicObject examineBill : examineBills) {
            MSG_SERVICE.dismissingMsg(examineBill.getLong("id"),"caqm_cerexamine","caqm_arrtoexamine");
        }
        //删除单据
        examineDomainService.deleteExamineBills(examineBills);





    }


}
