/*
 * Supplies the default implementation of the approval report-form extension point. Header
 * filtering, referenced-report handling and referenced-report download all return without touching
 * their event, so standard behaviour applies unless another implementation is used.
 */
package kd.swc.hsas.formplugin.web.approve;

import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEvent;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDealEvent;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDownEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveInvokeReportFormExtService;

@SdkDeprecated
public class DefaultApproveInvokeReportFormExtService implements IApproveInvokeReportFormExtService {

    @Override
    public void filter(ApproveInvokeReportFormEvent approveInvokeReportFormEvent) {
        // 自定义头部过滤API 默认不过滤
    }

    @Override
    public void referReportDeal(ApproveReferReportDealEvent dealEvent) {
        // 默认不处理
    }

    @Override
    public void referReportDown(ApproveReferReportDownEvent downEvent) {
        // 默认不处理
    }
}
