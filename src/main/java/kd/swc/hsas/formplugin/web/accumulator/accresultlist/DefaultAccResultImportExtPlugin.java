/*
 * Default accumulated-result import extension that only writes an info log line when
 * beforeHandleData is called, leaving the event and its import data unchanged.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.accresult.IAccResultImportExtPlugin;
import kd.sdk.swc.hsas.common.events.accresult.BeforeHandleAccResultImportDataEvent;

/**
 * @Description 默认累计结果导入插件
 *
 */
public class DefaultAccResultImportExtPlugin implements IAccResultImportExtPlugin {

    private static final Log log = LogFactory.getLog(DefaultAccResultImportExtPlugin.class);

    @Override
    public void beforeHandleData(BeforeHandleAccResultImportDataEvent evt) {
        log.info("method beforeHandleData called");
    }
}
