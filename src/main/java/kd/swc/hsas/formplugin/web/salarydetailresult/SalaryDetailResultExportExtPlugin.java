/*
 * Implements the salary detail result export extension point with a head hook that leaves the
 * export row cursor where header building put it.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.salarydetailresult.ISalaryDetailResultExportExtPlugin;

/**
 * 薪资明细结果导出扩展点的内置实现：表头下不追加行，数据紧接表头写入。
 */
public class SalaryDetailResultExportExtPlugin implements ISalaryDetailResultExportExtPlugin {
    @Override
    public void afterBuildHead(AfterBuildHeadEvent event) {
        event.setCurrRowIndex(event.getCurrRowIndex());
    }
}
