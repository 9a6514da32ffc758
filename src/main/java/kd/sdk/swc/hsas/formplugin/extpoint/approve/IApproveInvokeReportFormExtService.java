package kd.sdk.swc.hsas.formplugin.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEvent;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDealEvent;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDownEvent;

/**
 * 审批单调用报表的扩展点：报表表头过滤、引用报表的处理与下载。
 */
public interface IApproveInvokeReportFormExtService {
    /** 审批单打开报表前，可改报表的表头过滤条件。 */
    void filter(ApproveInvokeReportFormEvent approveInvokeReportFormEvent);

    /** 处理审批单引用的报表（如改引用报表的打开参数）。 */
    void referReportDeal(ApproveReferReportDealEvent dealEvent);

    /** 下载审批单引用的报表前，可改下载地址。 */
    void referReportDown(ApproveReferReportDownEvent downEvent);
}
