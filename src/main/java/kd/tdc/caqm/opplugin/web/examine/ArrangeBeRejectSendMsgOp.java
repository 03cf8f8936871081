/*
 * On an assigned rejection, this updates the overdue flag of each application bill and loads its
 * arrangement handlers. onPreparePropertys adds actvchain, employee.id and submiter.id to the
 * loaded fields. In the transaction, for each entity, the application service updates isoverdue by
 * bill id, and the arrangement service fetches the arrangement with its arrangehandlers by
 * application id.
 */
package kd.tdc.caqm.opplugin.web.examine;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;

/**
 * 指定驳回后更新申请单超期状态并查询安排单处理人
 */
public final class ArrangeBeRejectSendMsgOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ArrangeBeRejectSendMsgOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These keys are appended to those already requested, so the fields are present on the
        // entities during the transaction.
        fieldKeys.addAll(Lists.newArrayList("actvchain", "employee.id", "submiter.id"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 初始化安排服务
        ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();
        // 初始化资格申请单服务
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        DynamicObject[] dataEntitys = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntitys) {
            // 获取申请单id
            long billId = dataEntity.getLong("id");
            // 更新是否超期
            APPLY_SERVICE.updateIsOverDue(billId);
            // 根据申请id查出安排信息
            DynamicObject arrangeInfo = APPLYARR_SERVICE.queryByApplyId("id,arrangehandlers", billId);
            if (HRObjectUtils.isEmpty(arrangeInfo)) {
                logger.info(MessageFormat.format(
                        "ArrangeBeRejectSendMsgOp--beginOperationTransaction-- arrangeInfo is null,applyId = {0}",
                        billId));
                continue;
            }
            DynamicObjectCollection arrangeHandlers = arrangeInfo.getDynamicObjectCollection("arrangehandlers");
            arrangeHandlers.forEach(arrangeHandler -> {
                long mulHandlerId = (null == arrangeHandler) ? 0 : arrangeHandler.getDynamicObject("fbasedataid").getLong("id");
            });
        }
    }
}
