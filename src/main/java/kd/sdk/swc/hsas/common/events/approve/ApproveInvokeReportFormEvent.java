/*
 * Immutable event that carries the approval bill id, the report form id and the head filter list
 * to a report-opening extension.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 审批单打开报表的事件：审批单、报表表单与报表表头的过滤条件。
 */
public class ApproveInvokeReportFormEvent {
    private final Long approveBillId;
    private final String reportFormId;
    /**
     * Only the reference is final. The getter returns the caller's own list, so an extension
     * changes the filters by adding to or removing from it.
     */
    private final List<QFilter> headFilters;

    public ApproveInvokeReportFormEvent(Long approveBillId, String reportFormId, List<QFilter> headFilters) {
        this.approveBillId = approveBillId;
        this.reportFormId = reportFormId;
        this.headFilters = headFilters;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public String getReportFormId() {
        return reportFormId;
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }
}
