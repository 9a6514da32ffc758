/*
 * Mutable, serializable holder for one batch operation on payroll tasks: which operation, when it
 * started, its traceId, the tasks that passed or failed validation, and the distinct skip reasons.
 * The setters for the three collections replace null with a fresh empty collection, so readers
 * such as DefaultProcessHandler.get can iterate them without null checks. The getters return the
 * live collections, so callers fill them in place.
 */
package kd.swc.hsas.business.cal.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算任务批量操作上下文：本次操作、开始时间、traceId、通过/未通过校验的核算任务及跳过原因。
 * <p>在列表、确认弹窗、进度弹窗与结果页之间以 JSON 传递。</p>
 */
public class CalPayRollTaskContext implements Serializable {

    /**
     * A fixed version id keeps Java serialization stable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The operation decides how progress is counted: per task for delete and abandon, per person
     * otherwise.
     */
    private CalPersonOperationEnum calPersonOperationEnum;
    private Date startTime;
    /**
     * Must equal the traceId passed to ProcessHandler.update so progress lookups find the cached
     * counts.
     */
    private String traceId;
    /** 所选核算任务数 */
    private Long selectDatas;
    /** 发起操作的插件名 */
    private String sourceTypeName;
    /** 通过校验的核算任务 */
    private List<CalPayRollTask> validDatas = new ArrayList<>(10);
    /** 未通过校验的核算任务 */
    private List<CalPayRollTask> invalidDatas = new ArrayList<>(10);
    /** 跳过原因（去重） */
    private Set<String> validateCauseOfFailure = new LinkedHashSet<>(16);

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }

    public void setCalPersonOperationEnum(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Long getSelectDatas() {
        return selectDatas;
    }

    public void setSelectDatas(Long selectDatas) {
        this.selectDatas = selectDatas;
    }

    public String getSourceTypeName() {
        return sourceTypeName;
    }

    public void setSourceTypeName(String sourceTypeName) {
        this.sourceTypeName = sourceTypeName;
    }

    /**
     * Returns the live list, so additions through it change the context directly.
     */
    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    public void setValidDatas(List<CalPayRollTask> validDatas) {
        // Null is replaced with an empty list, keeping the never-null rule for readers.
        this.validDatas = validDatas == null ? new ArrayList<>(10) : validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }

    public void setInvalidDatas(List<CalPayRollTask> invalidDatas) {
        this.invalidDatas = invalidDatas == null ? new ArrayList<>(10) : invalidDatas;
    }

    public Set<String> getValidateCauseOfFailure() {
        return validateCauseOfFailure;
    }

    public void setValidateCauseOfFailure(Set<String> validateCauseOfFailure) {
        // LinkedHashSet drops duplicate reasons while keeping first-seen order.
        this.validateCauseOfFailure = validateCauseOfFailure == null ? new LinkedHashSet<>(16) : validateCauseOfFailure;
    }
}
