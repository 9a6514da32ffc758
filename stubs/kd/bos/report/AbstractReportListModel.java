// Stand-in of the platform type: the data model of a report list: its task result and its rows, read from the report cache.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.report.plugin.AbstractReportListDataPlugin;

public abstract class AbstractReportListModel {
    protected final ReportList list;

    protected AbstractReportListModel(ReportList list) {
        this.list = list;
    }

    /** 本页面本列表最近一次查询的任务结果；还没有查询时为 null。 */
    public ReportTaskResult getReportTaskResult() {
        return list.getReportCache().getReportTaskResult(list.getView().getPageId(), list.getKey());
    }

    /** 第 row 行（从 1 起）；没有该行时为 null。 */
    public DynamicObject getRowData(int row) {
        List<DynamicObject> rows = rows();
        return row < 1 || row > rows.size() ? null : rows.get(row - 1);
    }

    public int getRowCount() {
        return rows().size();
    }

    /** 列表能读到的行：分批的结果只读到任务结果所记的批数，尚未缓存的批向查询插件要。 */
    List<DynamicObject> rows() {
        List<DynamicObject> rows = new ArrayList<>();
        ReportTaskResult result = getReportTaskResult();
        if (result == null) {
            return rows;
        }
        String pageId = list.getView().getPageId();
        IReportCache cache = list.getReportCache();
        int batches = result instanceof ReportByBatchTaskResult ? ((ReportByBatchTaskResult) result).getBatchLoadInfo().getBatchCount() : 1;
        AbstractReportListDataPlugin plugin = null;
        for (int b = 0; b < batches; b++) {
            DynamicObjectCollection batch = cache.getBatchRows(pageId, list.getKey(), b);
            if (batch == null) {
                if (plugin == null) {
                    plugin = list.newQueryPlugin();
                    plugin.init(pageId, cache.getReportQueryParam(pageId));
                }
                batch = plugin.queryBatch(plugin.getQueryParam(), b);
                if (batch == null) {
                    break;
                }
                cache.setBatchRows(pageId, list.getKey(), b, batch);
            }
            rows.addAll(batch);
        }
        return rows;
    }
}
