/*
 * Records the outcome of certificate appeals inside the operation transaction and notifies
 * employees afterwards. beginOperationTransaction batch-loads applications, resolutions, records,
 * passing records and standards into maps, then per appeal derives the result, marks the appeal
 * done, rewrites the record through processRecordBill and copies the result onto the application.
 * On approval, resetExpireDate gives the record new dates and markDisableRecord switches off older
 * passing records for the same standard. endOperationTransaction re-tags linked appeal-deal bills,
 * and afterExecuteOperationTransaction sends each employee a pass or fail message based on the
 * stored result.
 */
package kd.tdc.caqm.opplugin.web.appeal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.caqm.bussiness.application.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.cerapplybill.ICerApplyBillApplicationService;
import kd.tdc.caqm.common.bo.qualistandard.ProcessRecordParam;
import kd.tdc.caqm.common.enums.appeal.AppealResoResultEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.baseconfig.ExpiryDateUnitEnum;
import kd.tdc.caqm.common.enums.certificate.AppealResultEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.message.service.IMessageService;

/**   
 * @Description 申诉审批结果录入插件
 */
public final class AppealWriteResultOp extends HRDataBaseOp
{
  private static final Log LOG = LogFactory.getLog(AppealWriteResultOp.class);
  
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e)
  {
    // Loads every field the later handlers read or write; employee.id and cerstand.id feed the
    // passing-record lookup and cerapply links each appeal to its application and record.
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.addAll(Lists.newArrayList(new String[] { "cerapply", "cerlevel", "appealreason", "appealtime", "employee.id", "cerstand", "cerstand.id", "actvstatus", "appealresult", "dealstatus", "appealstatus", "appealresoresult", "companyhis", "adminorghis", "positionhis", "jobhis" }));
  }
  
  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs args)
  {
    super.beginOperationTransaction(args);
    
    ICerApplyBillApplicationService applyApplicationService = ICerApplyBillApplicationService.getInstance();
    IAppealResoApplicationService appealResoApplicationService = IAppealResoApplicationService.getInstance();
    
    DynamicObject[] dataEntities = args.getDataEntities();
    
    
    // Application ids and appeal ids are collected once, so each lookup below is a single batched
    // query rather than one per appeal.
    Object[] cerApplyIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("cerapply.id")).toArray();
    
    Object[] cerAppealIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).toArray();
    
    LOG.info("AppealWriteResultOp write result cerAppealIds:{},cerApplyIds:{}", cerAppealIds, cerApplyIds);
    
    
    // Only the fields overwritten in the loop are requested; the id used as the map key below is
    // read from the same objects.
    DynamicObject[] cerApplyArrays = applyApplicationService.query(String.join(",", "appealresult", "cerresult", "resulticon", "enabledate", "disenabledate"), cerApplyIds);
    
    
    
    
    // Keyed by application id; on duplicate ids the merge function keeps the first object, so
    // toMap never throws for a repeated key.
    Map<Long, DynamicObject> cerApplyMap = Arrays.stream(cerApplyArrays).collect(Collectors.toMap(cerApply -> cerApply.getLong("id"), cerApply -> cerApply, (v1, v2) -> v1));
    
    
    DynamicObject[] appealResoArrays = appealResoApplicationService.queryResoByAppealIds(String.join(",", "cerappeal", "appealresoresult", "opinion", "itemresoentry", "itemresoentry.resoitem", "itemresoentry.option"), cerAppealIds);
    
    
    
    // Resolutions are matched to appeals through cerappeal.id; if one appeal has several, only the
    // first returned is used, and an appeal without one maps to null, which getAppealResult treats
    // as approval.
    Map<Long, DynamicObject> appealResoMap = Arrays.stream(appealResoArrays).collect(Collectors.toMap(appealReso -> appealReso.getLong("cerappeal.id"), appealReso -> appealReso, (v1, v2) -> v1));
    
    
    
    RecordApplicationService recordService = new RecordApplicationService();
    
    List<Long> cerApplyIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("cerapply.id")).collect(Collectors.toList());
    
    // Item entries are loaded because processRecordBill replaces them, and cerstandid is loaded so
    // the record's standard can be found for expiry dates.
    String recordSelectProps = String.join(",", "id", "applyid", "appealresult", "isappeal", "enabledate", "disenabledate", "appealreason", "appealdate", "isenable", "cerstandtxt", "cerstandid", "ceropinion", "appealopinion", "itemresoentry", "itemresoentry.resoitem", "itemresoentry.option");
    
    
    
    DynamicObject[] recordArrays = recordService.queryRecordByApplyIds(recordSelectProps, cerApplyIdList);
    
    
    
    // Records are keyed by applyid as a string, so the loop converts the long application id with
    // String.valueOf; application 1001, for example, is found under "1001".
    Map<String, DynamicObject> recordMap = Arrays.stream(recordArrays).collect(Collectors.toMap(record -> record.getString("applyid"), record -> record, (v1, v2) -> v1));
    
    
    
    // Distinct ids, so several appeals by one employee share one passing-record query.
    List<Long> employeeIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("employee.id")).distinct().collect(Collectors.toList());
    
    
    DynamicObject[] passRecordArrays = recordService.queryPassRecordByEmployeeIds(String.join(",", "id", "employee.id", "cerstandid", "cerlevelid", "isenable", "disenabledate"), employeeIds);
    
    
    
    // Grouped per employee; markDisableRecord mutates these same objects, so a record disabled for
    // one appeal is already not enabled when a later appeal by that employee is handled in the
    // same batch.
    Map<Long, List<DynamicObject>> passRecordByEmpMap = Arrays.stream(passRecordArrays).collect(Collectors.groupingBy(record -> record.getLong("employee.id")));
    
    
    
    
    QualificationApplicationService qualificationApplicationService = new QualificationApplicationService();
    
    // Zero standard ids are dropped and duplicates removed, so each standard is fetched once.
    List<Long> standIds = Arrays.stream(recordArrays).map(record -> record.getLong("cerstandid")).filter(id -> (id.longValue() != 0L)).distinct().collect(Collectors.toList());
    
    
    
    Map<Long, DynamicObject> standMap = new HashMap<>(standIds.size());
    
    // A standard that cannot be found is simply absent from standMap; resetExpireDate then sets
    // only the enable date for that record.
    for (Long standId : standIds) {
      
      DynamicObject standObj = qualificationApplicationService.quaryQualiById(standId);
      
      if (standObj == null) {
        continue;
      }
      standMap.put(standId, standObj);
    } 
    
    // Changes are gathered here and written in batches after the loop.
    List<DynamicObject> recordsToUpdate = Lists.newArrayList();
    List<DynamicObject> passRecordsToDisable = Lists.newArrayList();
    
    
    for (DynamicObject dataEntity : dataEntities) {
      
      long cerAppealId = dataEntity.getLong("id");
      
      DynamicObject appealReso = appealResoMap.get(cerAppealId);
      
      
      // Computed once and reused for the appeal, its record and its application.
      String appealResult = getAppealResult(appealReso);
      
      
      
      // afterExecuteOperationTransaction later reads appealresult back from these same entities to
      // choose the message.
      dataEntity.set("actvstatus", null);
      
      dataEntity.set("appealresult", appealResult);
      
      dataEntity.set("appealstatus", EmpAppealStatusEnum.APPEAL_DONE.getNumber());
      
      CommUtils.setPersonHisMsg(dataEntity);
      
      // The same tagging helper used in endOperationTransaction is applied to the appeal itself
      // under caqm_cerappealbill; its return value is ignored here.
      CommBusinessLogic.getAndSetPcContentTag(dataEntity, "caqm_cerappealbill");
      
      long applyId = dataEntity.getLong("cerapply.id");
      
      
      // A missing record makes processRecordBill return null, so nothing is queued and the
      // application keeps its dates.
      DynamicObject recordInfo = recordMap.get(String.valueOf(applyId));
      
      // passRecordsToDisable is filled as a side effect when the appeal is approved.
      DynamicObject record = processRecordBill(new ProcessRecordParam(dataEntity, appealReso, recordInfo, standMap, passRecordByEmpMap, passRecordsToDisable));
      
      
      if (record != null) {
        recordsToUpdate.add(record);
      }
      
      DynamicObject cerApply = cerApplyMap.get(applyId);
      
      if (cerApply != null) {
        
        cerApply.set("appealresult", appealResult);
        
        cerApply.set("cerresult", appealResult);
        
        cerApply.set("resulticon", "1");
        
        // Dates are copied only on approval and only when a record exists; a rejected appeal
        // leaves the application's dates unchanged.
        if (AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(appealResult) && record != null) {
          
          cerApply.set("enabledate", record.get("enabledate"));
          
          cerApply.set("disenabledate", record.get("disenabledate"));
        } 
      } 
    } 
    
    // Empty lists skip the service call; records and disabled passing records are written in two
    // separate batches.
    if (!recordsToUpdate.isEmpty()) {
      recordService.updateDates(recordsToUpdate.toArray(new DynamicObject[0]));
    }
    
    if (!passRecordsToDisable.isEmpty()) {
      recordService.updateDates(passRecordsToDisable.toArray(new DynamicObject[0]));
    }
    
    // Every loaded application belongs to one of these appeals and was changed in the loop, so the
    // whole array is saved.
    if (cerApplyArrays.length != 0) {
      applyApplicationService.save(cerApplyArrays);
    }
  }

  
  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs args) {
    super.afterExecuteOperationTransaction(args);

	    
	    IMessageService messageService = IMessageService.getInstance();
	    
	    DynamicObject[] dataEntities = args.getDataEntities();
	    
	    // One lookup resolves user ids for all employees; employees without a user have no entry
	    // in the map.
	    List<Long> employeeIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("employee.id")).collect(Collectors.toList());
	    
	    Map<Long, Long> userIdByEmpIdMap = (new ExternalService()).getUserIdByEmpIdList(employeeIds);
	    
	    
	    for (DynamicObject dataEntity : dataEntities) {
	      
	      long cerAppealId = dataEntity.getLong("id");
	      
	      long employeeId = dataEntity.getLong("employee.id");
	      
	      Long userId = userIdByEmpIdMap.get(employeeId);
	      
	      // 无对应用户的员工不发送消息
	      if (userId == null)
	      {
	        continue;
	      }
	      
	      List<Long> userIds = Lists.newArrayList(new Long[] { userId });
	      
	      
	      // Holds the result that beginOperationTransaction stored on this entity.
	      String appealResult = dataEntity.getString("appealresult");
	      
	      
	      // Link parameters for the message: pkId points at this appeal and formId selects the
	      // success or failure form.
	      Map<String, Object> urlParams = new LinkedHashMap<>(4);
	      
	      urlParams.put("pkId", cerAppealId);
	      
	      // Only a value equal to ResolutionResultEnum.PASS sends the approval message; every
	      // other value, including null, falls through to the disapproval message.
	      if (ResolutionResultEnum.PASS.getNumber().equals(appealResult)) {
	        
	        urlParams.put("formId", "caqm_cerapplybill_suc_ly");
	        
	        messageService.sendMessage(cerAppealId, "caqm_result_approveappeal", userIds, urlParams);
	        
	        continue;
	      } 
	      urlParams.put("formId", "caqm_cerapplybill_fail_ly");
	      messageService.sendMessage(cerAppealId, "caqm_result_disapproveappeal", userIds, urlParams);
	    } 
  }




  
  /**
   * Copies the appeal outcome onto the certificate record and returns the record for saving, or
   * returns null when the application has no record. When a resolution exists, the record's item
   * entries are replaced by the resolution's resoitem and option rows; without one, the existing
   * entries stay. On approval it also resets the dates, disables older passing records and enables
   * the record.
   */
  private DynamicObject processRecordBill(ProcessRecordParam param) {
    DynamicObject dataEntity = param.getDataEntity();
    DynamicObject appealReso = param.getAppealReso();
    DynamicObject recordInfo = param.getRecordInfo();
    Map<Long, DynamicObject> standMap = param.getStandMap();
    Map<Long, List<DynamicObject>> passRecordByEmpMap = param.getPassRecordByEmpMap();
    List<DynamicObject> passRecordsToDisable = param.getPassRecordsToDisable();


    
    if (HRObjectUtils.isEmpty(recordInfo)) {
      
      LOG.info("AppealWriteResultOp processRecordBill: recordInfo is null for applyId:{}", Long.valueOf(dataEntity.getLong("cerapply.id")));

      
      return null;
    } 
    
    if (!HRObjectUtils.isEmpty(appealReso)) {
      
      DynamicObjectCollection itemResoResCol = appealReso.getDynamicObjectCollection("itemresoentry");
      
      
      DynamicObjectCollection recordEntry = recordInfo.getDynamicObjectCollection("itemresoentry");
      
      
      // Clearing first means the record ends with exactly the resolution's rows; an empty
      // resolution collection leaves it with none.
      recordEntry.clear();
      if (itemResoResCol.size() > 0) {
        
        for (DynamicObject itemResoRow : itemResoResCol) {
          
          DynamicObject newItemResoRow = recordEntry.addNew();
          
          
          newItemResoRow.set("resoitem", itemResoRow.get("resoitem"));
          
          newItemResoRow.set("option", itemResoRow.get("option"));
        } 
      } 
    } 
    
    // A null resolution yields approval here as well, so a record without a resolution is still
    // handled as approved.
    String appealResult = getAppealResult(appealReso);
    
    if (AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(appealResult)) {
      
      resetExpireDate(recordInfo, dataEntity, standMap);
      
      markDisableRecord(dataEntity, passRecordByEmpMap, passRecordsToDisable);
    } 
    
    recordInfo.set("appealresult", getAppealResult(appealReso));
    
    // Set to "1" whatever the outcome, marking that the record went through an appeal.
    recordInfo.set("isappeal", "1");
    
    recordInfo.set("appealreason", dataEntity.getString("appealreason"));
    
    recordInfo.set("appealdate", dataEntity.getDate("appealtime"));
    
    
    // isenable is only ever set to "1" here; a rejected appeal leaves the enable flag as it was.
    if (AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber().equals(appealResult))
    {
      recordInfo.set("isenable", "1");
    }
    
    // The opinion is copied only when a resolution exists; otherwise the previous appealopinion
    // stays.
    if (appealReso != null) {
      recordInfo.set("appealopinion", appealReso.getString("opinion"));
    }
    return recordInfo;
  }





  
  /**
   * Turns off every enabled passing record the employee holds for the appeal's standard, stamps
   * now as its disable date and queues it for saving. Records for other standards, or with
   * isenable other than "1", are untouched. For example, with two enabled records for standard 7
   * and one for standard 9, an appeal for standard 7 disables both of the standard 7 records.
   */
  private void markDisableRecord(DynamicObject appealBill, Map<Long, List<DynamicObject>> passRecordByEmpMap, List<DynamicObject> passRecordsToDisable) {
    long employeeId = appealBill.getLong("employee.id");
    
    List<DynamicObject> passRecords = passRecordByEmpMap.get(employeeId);
    if (passRecords == null || passRecords.isEmpty() == true) {
      return;
    }
    // One timestamp is shared by all records disabled for this appeal.
    Date date = new Date();
    
    long standId = appealBill.getLong("cerstand.id");
    
    
    passRecords.stream().filter(record -> (record.getLong("cerstandid") == standId)).filter(record -> "1".equals(record.getString("isenable"))).forEach(record -> {
          record.set("isenable", "0");
          record.set("disenabledate", date);
          passRecordsToDisable.add(record);
        });
  }

  
  /**
   * PASS maps to approve and NO_PASS to disapprove; any other value, or a null resolution, maps to
   * approve.
   */
  private String getAppealResult(DynamicObject appealReso) {
    if (appealReso != null) {
      
      if (AppealResoResultEnum.PASS.getNumber().equals(appealReso.getString("appealresoresult")))
        return AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber(); 
      if (AppealResoResultEnum.NO_PASS.getNumber().equals(appealReso.getString("appealresoresult")))
        return AppealResultEnum.APPEAL_RESULT_DISAPPROVE.getNumber(); 
    } 
    return AppealResultEnum.APPEAL_RESULT_APPROVE.getNumber();
  }

  
  /**
   * Sets the enable date to now and derives the expiry date from the standard's requirement row
   * for the appeal's certificate level. An unlimited requirement (islimitexdate true) or a
   * duration of 0 gives 31 December 2199. Otherwise the duration is added in years for unit YEAR
   * and in months for any other unit; for example, 3 YEAR from 1 March gives 1 March three years
   * later. With no standard, no requirement row for the level or no duration, only the enable date
   * changes.
   */
  private void resetExpireDate(DynamicObject recordInfo, DynamicObject dataEntity, Map<Long, DynamicObject> standMap) {
    Date date = new Date();
    
    recordInfo.set("enabledate", date);
    
    
    Long cerstandid = recordInfo.getLong("cerstandid");
    
    
    DynamicObject standDymObj = standMap.get(cerstandid);
    
    if (standDymObj == null) {
      return;
    }
    Long levelId = dataEntity.getLong("cerlevel.id");
    
    DynamicObjectCollection qualirequireentity = standDymObj.getDynamicObjectCollection("qualirequireentity");
    
    
    // The first requirement row whose qualirankinfoid equals the appeal's level id is used.
    DynamicObject requireObj = qualirequireentity.stream().filter(d -> levelId.equals(d.getLong("qualirankinfoid"))).findFirst().orElse(null);
    
    if (requireObj == null) {
      return;
    }
    
    
    if (!requireObj.getBoolean("islimitexdate")) {
      
      BigDecimal duraDec = requireObj.getBigDecimal("expirydate");
      
      if (!HRObjectUtils.isEmpty(duraDec)) {
        
        // intValue drops any fraction, so a duration of 1.5 becomes 1.
        int size = duraDec.intValue();
        
        if (size == 0) {
          
          Calendar calendar = Calendar.getInstance();
          
          // Calendar months count from zero, so 11 is December; the time of day stays at the
          // current time.
          calendar.set(2199, 11, 31);
          recordInfo.set("disenabledate", calendar.getTime());
          
          return;
        } 
        if (ExpiryDateUnitEnum.YEAR.getNumber().equals(requireObj.getString("expirydateunit"))) {
          
          recordInfo.set("disenabledate", HRDateTimeUtils.addYear(date, size));
        } else {
          
          recordInfo.set("disenabledate", HRDateTimeUtils.addMonth(date, size));
        } 
      } 
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.set(2199, 11, 31);
      recordInfo.set("disenabledate", calendar.getTime());
    } 
  }

  
  /**
   * For every appeal-deal bill linked to these appeals, loads the full bill, passes it through
   * CommBusinessLogic.getAndSetPcContentTag, and saves only the bills for which that call returned
   * true.
   */
  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    IAppealDealApplicationService appealDealApplicationService = IAppealDealApplicationService.getInstance();
    
    DynamicObject[] dataEntities = e.getDataEntities();
    
    List<Object> cerAppealIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
    
    
    // A light query finds the linked ids first; the complete bills are then loaded by those ids.
    DynamicObject[] appealDealBriefs = appealDealApplicationService.query("id", new QFilter[] { new QFilter("cerappeal.id", "in", cerAppealIds) });

    
    // No linked deal bills means there is nothing to tag or save.
    if (appealDealBriefs == null || appealDealBriefs.length == 0)
    {
      
      return;
    }
    
    Object[] appealDealIds = Arrays.stream(appealDealBriefs).map(obj -> obj.getLong("id")).toArray();
    
    
    DynamicObject[] appealDealInfos = appealDealApplicationService.loadDynamicObjectArray(new QFilter[] { new QFilter("id", "in", appealDealIds) });
    
    List<DynamicObject> toSave = Lists.newArrayList();
    
    
    for (DynamicObject appealDealInfo : appealDealInfos) {
      if (CommBusinessLogic.getAndSetPcContentTag(appealDealInfo, "caqm_appealdeal")) {
        toSave.add(appealDealInfo);
      }
    } 
    
    if (!toSave.isEmpty())
      appealDealApplicationService.save(toSave.toArray(new DynamicObject[0])); 
  }
}
