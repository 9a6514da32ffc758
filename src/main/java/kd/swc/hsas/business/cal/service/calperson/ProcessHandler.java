package kd.swc.hsas.business.cal.service.calperson;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 核算任务批量操作的进度：打开进度看板，按任务汇报处理结果。
 */
public interface ProcessHandler {

    /**
     * 打开进度看板；params 含 closeCallBack（关闭回调）与 calPayRollTaskContext（上下文 JSON）。
     */
    void open(IFormView view, String caption, Map<String, Object> params);

    /**
     * 汇报一个任务的一批处理结果：成功数、失败数，按 traceId 与任务累计。
     */
    void update(int successCount, int failCount, String traceId, Long calPayRollTaskId);
}
