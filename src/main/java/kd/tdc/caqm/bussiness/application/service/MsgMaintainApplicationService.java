/*
 * Withdraws messages or to-dos sent for a business record under a template by passing the record
 * id and the template to the platform message service.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.tdc.tdcs.bussiness.infrastructure.client.message.service.IMessageService;

/**
 * description: 消息维护
 */
public class MsgMaintainApplicationService {

    /**
     * 撤回为单据按模板发送的待办或消息
     */
    public void dismissingMsg(long bizId, String formId, String template) {
        IMessageService.getInstance().dismissMessage(bizId, template);
    }
}
