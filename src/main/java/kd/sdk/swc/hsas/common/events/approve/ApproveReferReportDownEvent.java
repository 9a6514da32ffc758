/*
 * Immutable event that pairs an approval bill id with the download URL map of its referenced
 * reports.
 */
package kd.sdk.swc.hsas.common.events.approve;

import java.util.Map;

/**
 * 审批单引用报表的下载事件：页面 id -> 下载地址。
 */
public class ApproveReferReportDownEvent {
    private final Long approveBillId;
    /**
     * Returned by reference, so changing a value here changes the URL that the event's creator
     * reads back.
     */
    private final Map<String, String> urlMap;

    public ApproveReferReportDownEvent(Long approveBillId, Map<String, String> urlMap) {
        this.approveBillId = approveBillId;
        this.urlMap = urlMap;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Map<String, String> getUrlMap() {
        return urlMap;
    }
}
