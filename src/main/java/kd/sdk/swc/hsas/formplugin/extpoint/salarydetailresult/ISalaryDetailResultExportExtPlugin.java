/*
 * Single callback run after the headers are written. It receives the sheet and a row index it may
 * advance.
 */
package kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult;

import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;

/**
 * 薪资明细结果导出的扩展点：表头写入后调用，可在表头下追加行（写完后把下一可写行号设回事件）。
 */
public interface ISalaryDetailResultExportExtPlugin {
    void afterBuildHead(AfterBuildHeadEvent event);
}
