// Stand-in of the platform type: the base class of report query plug-ins, which return the rows of a report.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportListDataPlugin {
    private String pageId;
    private ReportQueryParam queryParam;

    /** 报表引擎在查询前给出页面与查询参数。 */
    public void init(String pageId, ReportQueryParam queryParam) {
        this.pageId = pageId;
        this.queryParam = queryParam;
    }

    public String getPageId() {
        return pageId;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** 第一批（不分批时为全部）的行。 */
    public abstract DynamicObjectCollection query(ReportQueryParam queryParam, Object selectedObj);

    /** 分批取数时为 true：列表只读到任务结果所记的批数。 */
    public boolean isBatchQuery() {
        return false;
    }

    /** 分批取数时第 batch 批（从 0 起）的行；没有该批时为 null。 */
    public DynamicObjectCollection queryBatch(ReportQueryParam queryParam, int batch) {
        return null;
    }
}
