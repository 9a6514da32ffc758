// Stand-in of the maker's shared library: one payroll calculation task of a batch operation.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 批量操作中的一个核算任务：任务信息、所选核算人员、校验结果与确认状态。
 */
public class CalPayRollTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 校验结果：OK 继续执行，Confirm 需二次确认，Cancel 不执行。
     */
    public enum CancelEnum {
        OK, Confirm, Cancel
    }

    private Long calPayRollTaskId;
    private String number;
    private String name;
    private String taskStatus;
    private String payRollTaskStatus;
    private String taskType;
    private int calpersoncount;
    private int countCalPersons;
    private List<Long> calPersons;
    private CancelEnum cancelEnum = CancelEnum.OK;
    private String calPayRollTaskValidatorErrorMsg;
    private boolean validatorResult = true;
    private Map<String, String> operationParam;
    private String openTaxCal;
    private Long countryId;
    private String handleProration;
    private Date payrollDate;

    public CalPayRollTask() {
    }

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getPayRollTaskStatus() {
        return payRollTaskStatus;
    }

    public void setPayRollTaskStatus(String payRollTaskStatus) {
        this.payRollTaskStatus = payRollTaskStatus;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public int getCalpersoncount() {
        return calpersoncount;
    }

    public void setCalpersoncount(int calpersoncount) {
        this.calpersoncount = calpersoncount;
    }

    public int getCountCalPersons() {
        return countCalPersons;
    }

    public void setCountCalPersons(int countCalPersons) {
        this.countCalPersons = countCalPersons;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }

    public CancelEnum getCancelEnum() {
        return cancelEnum;
    }

    public void setCancelEnum(CancelEnum cancelEnum) {
        this.cancelEnum = cancelEnum;
    }

    public String getCalPayRollTaskValidatorErrorMsg() {
        return calPayRollTaskValidatorErrorMsg;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }

    public boolean isValidatorResult() {
        return validatorResult;
    }

    public void setValidatorResult(boolean validatorResult) {
        this.validatorResult = validatorResult;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getHandleProration() {
        return handleProration;
    }

    public void setHandleProration(String handleProration) {
        this.handleProration = handleProration;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    /**
     * 同一任务（按任务ID）视为同一对象，便于在有效/无效列表间移动。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CalPayRollTask) || calPayRollTaskId == null) {
            return false;
        }
        return calPayRollTaskId.equals(((CalPayRollTask) o).calPayRollTaskId);
    }

    @Override
    public int hashCode() {
        return calPayRollTaskId == null ? 0 : calPayRollTaskId.hashCode();
    }
}
