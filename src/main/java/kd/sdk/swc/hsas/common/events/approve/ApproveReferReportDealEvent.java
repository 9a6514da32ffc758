/*
 * Immutable event that gives an extension the approval bill id and the parameter map of the
 * referenced report.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.Map;

/**
 * 审批单引用报表的处理事件：审批单与引用报表的参数（pageId、referReport 等）。
 */
public class ApproveReferReportDealEvent {
    private final Long approveBillId;
    /**
     * Returned by reference, so any entry an extension puts or changes is visible to whoever built
     * the event.
     */
    private final Map<String, Object> reportParam;

    public ApproveReferReportDealEvent(Long approveBillId, Map<String, Object> reportParam) {
        this.approveBillId = approveBillId;
        this.reportParam = reportParam;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Map<String, Object> getReportParam() {
        return reportParam;
    }
}
