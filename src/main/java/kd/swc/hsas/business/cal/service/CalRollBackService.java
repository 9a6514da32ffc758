/*
 * Rolls back calculation for the chosen calc persons of one task. Persons in a rollback-able
 * status return to uncalculated, their calc table rows are deleted, and a calc record is written.
 * The task status is then refreshed and the task released. getCanRollBackCount returns 0 until
 * calRollBack has queried persons.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 计算回滚（撤销计算）：把任务中已计算（含计算出错）、未审核的核算人员恢复为未计算，删除其计算结果，记一条回滚的计算记录。
 */
public class CalRollBackService {

    /** 可回滚的核算状态 */
    private static final List<String> CAN_ROLLBACK = Arrays.asList(CalStateEnum.CALED.getCode(), CalStateEnum.PRECAL_CALED.getCode(),
        CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.CAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(),
        CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode());

    private final Long calTaskId;
    private final List<Long> calPersonIds;
    private int canRollBackCount;

    public CalRollBackService(Long calTaskId, List<Long> calPersonIds) {
        this.calTaskId = calTaskId;
        // A null id list is treated as an empty one.
        this.calPersonIds = calPersonIds == null ? new ArrayList<>() : calPersonIds;
    }

    /**
     * 回滚并返回回滚计算记录的主键；没有可回滚的人员时抛出业务异常。
     */
    public Long calRollBack(String operationKey, String batchNum) {
        // Only persons of this task, in the given list and with a status in CAN_ROLLBACK, are
        // taken; others are left untouched.
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").query("id,calstatus",
            new QFilter("caltask", "=", calTaskId).and("id", "in", calPersonIds).and("calstatus", "in", CAN_ROLLBACK).toArray());
        // Set before the empty check, so after the exception getCanRollBackCount reports 0.
        canRollBackCount = persons.length;
        if (persons.length == 0) {
            throw new KDBizException(ResManager.loadKDString("核算任务没有可回滚的核算人员。", "CalRollBackService_0", "swc-hsas-business"));
        }
        List<Long> ids = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            // Resetting calresultid to 0 unlinks the person from its calculation result.
            person.set("calresultid", 0L);
            ids.add(person.getLong("id"));
        }
        SaveServiceHelper.save(persons);
        // Results are deleted for exactly the persons reset above, and only after they were saved.
        DeleteServiceHelper.delete("hsas_caltable", new QFilter("calpersonid", "in", ids).toArray());
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_calrecord");
        // The record number joins batch and task, e.g. batch "B01" with task 100 gives "B01-100".
        record.set("number", batchNum + "-" + calTaskId);
        record.set("caltask", calTaskId);
        record.set("optype", "2");
        record.set("calstatus", "2");
        record.set("totalcount", ids.size());
        // Every rolled-back person counts as a success, so total and success are both ids.size()
        // and failures are 0.
        record.set("sucesscount", ids.size());
        record.set("failcount", 0);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("starttime", new Date());
        record.set("endtime", new Date());
        // The save returns the primary keys; the first is cast to Long and returned.
        Object recordId = SaveServiceHelper.save(new DynamicObject[] {record})[0];
        // The task status is recomputed after persons and results change, then the task is
        // released under the cancel-calculation operation key.
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        return (Long) recordId;
    }

    /** 本次可回滚的人数。 */
    public int getCanRollBackCount() {
        return canRollBackCount;
    }
}
