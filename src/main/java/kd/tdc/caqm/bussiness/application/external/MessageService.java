/*
 * Sends platform template messages about one business record. Every public variant builds the same
 * link parameters (formId and pkId) and funnels into the private send. The variants differ only in
 * their receivers (a user list, one user, or one employee mapped to a user), a nobtn flag for
 * notice-only messages, and an optional explicit url. getMessageTemplate separately reads the
 * template numbers configured for a scene.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.message.service.IMessageService;

/**
 * description: 模板消息发送，委托平台消息服务
 */
public class MessageService {

    public void sendTemplateMessage(long bizId, long userId, String formId, String template) {
        sendTemplateMessage(bizId, Collections.singletonList(userId), formId, template);
    }

    public void sendTemplateMessage(long bizId, List<Long> userIds, String formId, String template) {
        send(bizId, userIds, template, urlParams(bizId, formId), null);
    }

    /**
     * 仅通知，消息不带操作按钮
     */
    public void sendTemplateMessageNoBtn(long bizId, List<Long> userIds, String formId, String template) {
        Map<String, Object> urlParams = urlParams(bizId, formId);
        // The flag is added to the map that already holds formId and pkId; the map is a fresh
        // HashMap per call, so the flag never reaches other sends.
        urlParams.put("nobtn", "true");
        send(bizId, userIds, template, urlParams, null);
    }

    public void sendTemplateMessageNoBtn(long bizId, Long userId, String formId, String template) {
        sendTemplateMessageNoBtn(bizId, Collections.singletonList(userId), formId, template);
    }

    /**
     * 按员工发送：接收人为员工对应的用户
     */
    public void sendTemplateMessageWithEmployeeId(long bizId, long employeeId, String formId, String template) {
        // The employee id is turned into a user id through the external service before sending;
        // the receiver list holds whatever the returned map gives for that employee.
        Map<Long, Long> userIdByEmpId = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(employeeId));
        sendTemplateMessage(bizId, Collections.singletonList(userIdByEmpId.get(employeeId)), formId, template);
    }

    /**
     * 场景下配置的消息模板编码（caqm_cermessconfig）
     */
    public List<String> getMessageTemplate(String scene) {
        // Only the number field is loaded, for every config row whose scene matches; no matching
        // rows gives an empty list.
        DynamicObject[] configs = new HRBaseServiceHelper("caqm_cermessconfig").load("number",
                new QFilter[]{new QFilter("scene", "=", scene)});
        return Arrays.stream(configs).map(config -> config.getString("number")).collect(Collectors.toList());
    }

    public void sendTemplateMessageWithSpecialUrl(Long bizId, List<Long> userIds, String formId, String template, String url) {
        send(bizId, userIds, template, urlParams(bizId, formId), url);
    }

    /**
     * A new mutable map is built on each call so that callers such as the no-button variant can
     * add keys to it.
     */
    private static Map<String, Object> urlParams(long bizId, String formId) {
        Map<String, Object> urlParams = new HashMap<>(4);
        urlParams.put("formId", formId);
        urlParams.put("pkId", bizId);
        return urlParams;
    }

    private static void send(long bizId, List<Long> userIds, String template, Map<String, Object> urlParams, String url) {
        // A null url selects the four-argument platform call; any non-null url, even an empty one,
        // goes to the overload that carries it.
        if (url == null) {
            IMessageService.getInstance().sendMessage(bizId, template, userIds, urlParams);
        } else {
            IMessageService.getInstance().sendMessage(bizId, template, userIds, urlParams, url);
        }
    }
}
