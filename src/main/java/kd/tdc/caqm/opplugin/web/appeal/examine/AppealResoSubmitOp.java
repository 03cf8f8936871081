/*
 * Submits appeal resolution bills, marking each one RESOLUTION_DONE and closing its linked
 * arrangement with HAS_DONE. Arrangements are loaded in one query keyed by id, updated in the loop
 * and saved in one batch. The employee appeals are also queried by id with four status fields. The
 * validator runs first, so only bills that pass the resolution status check reach the transaction.
 */
package kd.tdc.caqm.opplugin.web.appeal.examine;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;
import kd.tdc.caqm.opplugin.validator.appeal.examine.AppealResoStatusValidator;

/**
 * <p>申诉决议提交</p>
 *
 */
public final class AppealResoSubmitOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(AppealResoSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loads the resolution status field so the transaction can set it on each bill, and the
        // arrangement and appeal references it reads.
        fieldKeys.addAll(Lists.newArrayList(
                "appealresostatus", "cerappealarr", "cerappeal"
        ));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new AppealResoStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // 一、查询服务准备
        DynamicObject[] dataEntities = args.getDataEntities();

        IAppealArrangeApplicationService appealArrangeApplicationService = IAppealArrangeApplicationService.getInstance();
        // Arrangement ids are collected first so all arrangements load in one query that fetches
        // only arrangestatus.
        Object[] appealArrIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("cerappealarr.id")).toArray();
        DynamicObject[] appealArranges = appealArrangeApplicationService.query("arrangestatus", appealArrIds);
        // Keys arrangements by id for lookup in the loop; on a duplicate id the first object is
        // kept.
        Map<Long, DynamicObject> appealArrangeMap = Arrays.stream(appealArranges)
                .collect(Collectors.toMap(appealArrange -> appealArrange.getLong("id"), appealArrange -> appealArrange, (v1, v2) -> v1));

        IEmpAppealApplicationService appealApplicationService = IEmpAppealApplicationService.getInstance();
        Object[] appealIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("cerappeal.id")).toArray();
        appealApplicationService.query(String.join(",", "actvstatus", "appealresult", "dealstatus", "appealstatus"), appealIds);

        // Each bill and its arrangement are updated in memory; the arrangements are saved together
        // after the loop.
        for (DynamicObject dataEntity : dataEntities) {
            // 申诉决议单
            dataEntity.set("appealresostatus", AppealResoStatusEnum.RESOLUTION_DONE.getNumber());

            // 申诉安排单
            long appealArrangeId = dataEntity.getLong("cerappealarr.id");
            DynamicObject appealArrange = appealArrangeMap.get(appealArrangeId);
            appealArrange.set("arrangestatus", AppealArrangeStatusEnum.HAS_DONE.getNumber());
        }
        // The arrangements changed in the loop are the same objects held in this array, so one
        // save writes every HAS_DONE status.
        appealArrangeApplicationService.save(appealArranges);
    }

}
