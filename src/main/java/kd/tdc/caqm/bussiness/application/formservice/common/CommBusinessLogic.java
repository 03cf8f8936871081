/*
 * Keeps a bill's pccontenttag field in step with whether its attachmentpanel currently holds
 * attachments, without saving the bill itself.
 */
package kd.tdc.caqm.bussiness.application.formservice.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * @desc 单据公共业务逻辑
 */
public class CommBusinessLogic {

    private static final String PC_CONTENT_TAG = "pccontenttag";

    private CommBusinessLogic() {
    }

    /**
     * 判断附件上传状态和pc端附件标志是否一致, 不一致时更新标志
     *
     * @param bill   单据
     * @param formId 单据标识
     * @return 标志是否已修改 (the caller then saves the bill)
     */
    public static boolean getAndSetPcContentTag(DynamicObject bill, String formId) {
        List<Map<String, Object>> attachments =
                AttachmentServiceHelper.getAttachments(formId, bill.getPkValue(), "attachmentpanel");
        // A null or empty attachment list gives "0", and one or more attachments give "1". For
        // example, a bill with two attachments and tag "0" is changed to "1" and true is returned.
        String tag = attachments == null || attachments.isEmpty() ? "0" : "1";
        if (tag.equals(bill.getString(PC_CONTENT_TAG))) {
            return false;
        }
        bill.set(PC_CONTENT_TAG, tag);
        return true;
    }
}
