/*
 * Sends publicity notices after a bill operation's transaction, but only for bills whose begindate
 * to enddate range contains the current time. Extra fields are requested at load so the dates,
 * organisation rows and result links are present. Each eligible bill then becomes its own task on
 * a shared cached thread pool and runs with the caller's request context. A task reads the message
 * templates of the notice scene. The employee template sends one message per publicity result to
 * that employee's BOS user. Any other template sends one batched message to the users of talent
 * files in the bill's organisation scope. Task failures are only logged.
 */
package kd.tdc.caqm.opplugin.web.publicity;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.bussiness.infrastructure.utils.UrlBuilder;
import kd.tdc.caqm.common.bo.qualistandard.SendNoticeParam;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.adminorg.service.IAdminOrgService;
import kd.tdc.tdcs.bussiness.infrastructure.client.message.service.IMessageService;

public final class PublicitySendNoticeOp extends HRDataBaseOp {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(PublicitySendNoticeOp.class);

    /**
     * 线程池
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("PublicitySendNoticeOp", 1, 10);

    /**
     * 公示通知消息场景代码
     */
    private static final String MSG_SCENE_VALUE = "caqm_publicnoticeperiod";

    /**
     * 所有公示人收到公示通知模版
     */
    private static final String MSG_TEMPLATE_EMP = "caqm_publicnoticeperiod_emp";

    /**
     * 认证对象名
     */
    private static final String CERAPPLY_CERSTAND_NAME = "cerapply.cerstand.name";
    /**
     * 认证模型名
     */
    private static final String CERAPPLY_CERLEVEL_NAME = "cerapply.cerlevel.name";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys supply the dates, organisation rows and result links read later, including on
        // the worker threads, since the operation loads only requested fields.
        List<String> fields = e.getFieldKeys();
        fields.addAll(Lists.newArrayList("begindate", "enddate", "pubtemplte",
                "orgentryentity.adminorgvid", "orgentryentity.includesuborg", "empentryentity.publicityresult"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        Date now = new Date();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> needSendNoticeDyns = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Date startDate = dataEntity.getDate("begindate");
            Date endDate = dataEntity.getDate("enddate");
            // 只有是当前公示期间才发送公示通知信息
            boolean isInPublicityDate = startDate != null && endDate != null && !startDate.after(now) && !endDate.before(now);
            // Both ends are inclusive: a bill whose begindate or enddate equals the current
            // instant still qualifies, and a missing date excludes it.
            if (isInPublicityDate) {
                needSendNoticeDyns.add(dataEntity);
            }
        }
        // An empty list is passed on as well; sendNotice logs it and returns.
        sendNotice(needSendNoticeDyns);
    }

    /**
     * 发送消息通知
     *
     * @param needSendNoticeDyns 待发送通知的单据
     */
    private void sendNotice(List<DynamicObject> needSendNoticeDyns) {
        if (needSendNoticeDyns.isEmpty()) {
            LOG.info("No data needs to send a notice");
            return;
        }
        // The outer catch covers task submission: if execute throws, the loop stops and the
        // remaining bills are not submitted.
        try {
            for (DynamicObject needSendNoticeDyn : needSendNoticeDyns) {
                // The current request context is handed to the task, so RequestContext.get()
                // inside asyncSendNotice, used for the trace id, finds a context off the calling
                // thread.
                THREAD_POOL.execute(() -> {
                    try {
                        asyncSendNotice(needSendNoticeDyn);
                    } catch (Exception e1) {
                        // Each bill is its own task, so an exception is logged with that bill's id
                        // and does not stop other bills.
                        LOG.error("异步发送公示通知异常, billId: {}", needSendNoticeDyn.getPkValue(), e1);
                    }
                }, RequestContext.getOrCreate());
            }
        } catch (Exception e) {
            LOG.error("sendNotice 提交异步通知任务异常", e);
        }
    }

    /**
     * 异步发送消息
     *
     * @param needSendNoticeDyn 待发送通知的单据
     */
    private static void asyncSendNotice(DynamicObject needSendNoticeDyn) {
        // The cast requires the bill's primary key to be a Long.
        Long pkValue = (Long) needSendNoticeDyn.getPkValue();
        LOG.info("#asyncSendNotice start, publicity billId: {}, traceId : {}", pkValue, RequestContext.get().getTraceId());
        MessageService messageService = new MessageService();

        List<String> messageTemplates = messageService.getMessageTemplate(MSG_SCENE_VALUE);
        LOG.info("send message, messageTemplates: {}", messageTemplates);

        // With no template configured for the scene, nothing is queried or sent for this bill.
        if (messageTemplates.isEmpty()) {
            return;
        }

        // The organisation scope is resolved before the template loop, even when only the employee
        // template is configured.
        List<Long> orgScopeBosUserIds = queryOrgScopeBosUserIds(needSendNoticeDyn);
        // Detail link to the caqm_pubbasebill_ly form with formPkId set to the bill id; only the
        // organisation-scope messages use it.
        String contentSelfUrl = new UrlBuilder(UrlService.getDomainContextUrl(), "caqm_pubbasebill_ly")
                .setParameter("formPkId", String.valueOf(pkValue)).builder();
        // 构造公示人信息
        DynamicObjectCollection empEntryRows = needSendNoticeDyn.getDynamicObjectCollection("empentryentity");
        // Both stay null when the bill has no employee rows or the query finds no results, and
        // sendNoticeToPublicityEmp then skips sending.
        DynamicObject[] publicityResults = null;
        Map<Long, Long> empToBosUserMap = null;
        if (!CollectionUtils.isEmpty(empEntryRows)) {
            // Result ids come from the employee rows' publicityresult link requested in
            // onPreparePropertys.
            List<Long> resultIds = empEntryRows.stream().map(row -> row.getLong("publicityresult.id")).collect(Collectors.toList());
            String selectFields = String.join(",",
                    "employee.id",
                    // 认证申请
                    "cerapply.id",
                    CERAPPLY_CERSTAND_NAME,
                    CERAPPLY_CERLEVEL_NAME);
            publicityResults = new PublicityDomainService().bResultQuery(selectFields, new QFilter[]{new QFilter("id", "in", resultIds)});
            // employee.id from each result feeds the user lookup; a result whose employee is
            // missing from the map is skipped when sending.
            if (publicityResults != null && publicityResults.length > 0) {
                List<Long> empIds = Lists.newArrayListWithExpectedSize(publicityResults.length);
                for (DynamicObject result : publicityResults) {
                    empIds.add(result.getLong("employee.id"));
                }
                // 获取员工 - BOS 用户映射关系
                empToBosUserMap = new ExternalService().getUserIdByEmpIdList(empIds);
            }
        }

        Date beginDate = needSendNoticeDyn.getDate("begindate");
        Date endDate = needSendNoticeDyn.getDate("enddate");
        // Example: if the scene returns caqm_publicnoticeperiod_emp and one other template, each
        // result's employee gets one message and the organisation scope gets one batched message
        // with the other template.
        for (String messageTemplate : messageTemplates) {
            if (MSG_TEMPLATE_EMP.equals(messageTemplate)) {
                sendNoticeToPublicityEmp(new SendNoticeParam(pkValue, messageTemplate, publicityResults, empToBosUserMap, beginDate, endDate));
            } else {
                // 公示机构范围人员
                sendNoticeToOrgScope(pkValue, messageService, messageTemplate, orgScopeBosUserIds, contentSelfUrl);
            }
        }
    }

    /**
     * 查询公示机构范围 BOS 用户集合
     *
     * @param needSendNoticeDyn 待发送通知的单据
     * @return List<Long> 机构范围人员 BOS 用户 ID 集合
     */
    private static List<Long> queryOrgScopeBosUserIds(DynamicObject needSendNoticeDyn) {
        // 获取公示行政组织范围信息
        DynamicObjectCollection entryRows = needSendNoticeDyn.getDynamicObjectCollection("orgentryentity");
        // Collects both plain organisations and expanded sub-organisations; the set keeps one copy
        // of an id found in both.
        Set<Long> allAdminOrg = new HashSet<>(16);
        // 1. 不包含子级的公示机构
        Set<Long> adminOrgIds = entryRows.stream()
                .filter(item -> !item.getBoolean("includesuborg"))
                .map(item -> item.getLong("adminorgvid.id"))
                .collect(Collectors.toSet());
        allAdminOrg.addAll(adminOrgIds);

        // 2. 包含子级的公示机构
        Set<Long> containsSubAdminOrgIds = entryRows.stream()
                .filter(item -> item.getBoolean("includesuborg"))
                .map(item -> item.getLong("adminorgvid.id"))
                .collect(Collectors.toSet());
        // Rows flagged includesuborg are expanded as of now. Only entries whose businessStatus is
        // "1" are kept, and orgId is turned into text before parsing, so any whole-number value
        // parses.
        List<Map<String, Object>> orgTreeResult = IAdminOrgService.getInstance().batchGetAllSubOrg(Lists.newArrayList(containsSubAdminOrgIds), new Date());
        Set<Long> subOrgIds = orgTreeResult.stream().filter(item -> "1".equals(item.get("businessStatus")))
                .map(item -> Long.valueOf(String.valueOf(item.get("orgId"))))
                .collect(Collectors.toSet());
        allAdminOrg.addAll(subOrgIds);

        // 获取组织范围内的人才档案
        List<QFilter> qFilters = Lists.newArrayList();
        // Talent files in any collected organisation with datastatus "1" supply the employee ids.
        qFilters.add(new QFilter("affiliateadminorg", "in", allAdminOrg));
        qFilters.add(new QFilter("datastatus", "=", "1"));
        DynamicObjectCollection talentFileInfo = QueryServiceHelper.query("tdcs_talentfile", "employee", qFilters.toArray(new QFilter[0]));
        // An empty result returns an empty list, which sendNoticeToOrgScope treats as nothing to
        // send.
        if (CollectionUtils.isEmpty(talentFileInfo)) {
            LOG.info("No talent file found");
            return Collections.emptyList();
        }

        // 获取员工 - BOS 用户映射关系
        List<Long> employeeIds = talentFileInfo.stream().map(item -> item.getLong("employee")).collect(Collectors.toList());
        Map<Long, Long> empToBosUserMap = new ExternalService().getUserIdByEmpIdList(employeeIds);
        // Only the mapped BOS user ids are returned.
        return Lists.newArrayList(empToBosUserMap.values());
    }

    /**
     * 向机构范围内的人才发送公示通知信息
     *
     * @param pkValue         公示单据 ID
     * @param messageService  消息通知服务
     * @param messageTemplate 消息模版
     * @param bosUserIds      BOS 用户 ID 集合
     * @param contentSelfUrl  详情地址
     */
    private static void sendNoticeToOrgScope(Long pkValue, MessageService messageService,
                                             String messageTemplate, List<Long> bosUserIds, String contentSelfUrl) {
        if (bosUserIds.isEmpty()) {
            LOG.info("No org scope bosUserIds, skip send notice");
            return;
        }
        LOG.info("send org scope notice, bosUserIds: {}", bosUserIds);
        // One call sends the template to all users at once. The call is tied to the bill id and
        // the caqm_publicitybill entity and links to the detail URL.
        messageService.sendTemplateMessageWithSpecialUrl(pkValue, bosUserIds, "caqm_publicitybill", messageTemplate, contentSelfUrl);
    }

    /**
     * 用户公示人员发送公示通知
     *
     * @param param 公示人员信息实体类
     */
    private static void sendNoticeToPublicityEmp(SendNoticeParam param) {
        Long pkValue = param.getPkValue();
        String messageTemplate = param.getMessageTemplate();
        DynamicObject[] publicityResults = param.getPublicityResults();
        Map<Long, Long> empToBosUserMap = param.getEmpToBosUserMap();
        // A null map means the bill had no employee rows or its result query returned nothing.
        if (publicityResults == null || publicityResults.length == 0 || empToBosUserMap == null) {
            LOG.info("No publicity emp data, skip send notice to emp, billId: {}", pkValue);
            return;
        }

        IMessageService msgService = IMessageService.getInstance();
        for (DynamicObject result : publicityResults) {
            // Each message is keyed by the result id, not the bill id used for organisation-scope
            // messages.
            Long resultId = result.getLong("id");
            Long employeeId = result.getLong("employee.id");
            Long bosUserId = empToBosUserMap.get(employeeId);
            // A result whose employee has no BOS user is logged and skipped without stopping the
            // loop.
            if (bosUserId == null) {
                LOG.info("No bos user found for employee: {}, skip", employeeId);
                continue;
            }

            Map<String, Object> urlParams = Collections.emptyMap();
            LOG.info("send emp notice, resultId: {}, employeeId: {}, bosUserId: {}", resultId, employeeId, bosUserId);
            // One message per result, each to a single user, with no URL parameters.
            msgService.sendMessage(resultId, messageTemplate, Collections.singletonList(bosUserId), urlParams, null);
        }
    }

}
