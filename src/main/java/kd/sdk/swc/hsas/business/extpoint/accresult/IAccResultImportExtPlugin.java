/*
 * Declares one callback that receives the import rows inside a mutable event, so an implementation
 * can edit or replace them.
 */
package kd.sdk.swc.hsas.business.extpoint.accresult;

import kd.sdk.swc.hsas.common.events.accresult.BeforeHandleAccResultImportDataEvent;

/**
 * 累加结果导入的扩展点：导入数据处理前调用，可改写或剔除导入数据。
 */
public interface IAccResultImportExtPlugin {
    void beforeHandleData(BeforeHandleAccResultImportDataEvent evt);
}
