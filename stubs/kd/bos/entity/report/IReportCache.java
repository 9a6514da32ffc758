// Stand-in of the platform type: the report cache: query parameters per page, task results and batch rows per page and list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IReportCache {
    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam queryParam);

    ReportTaskResult getReportTaskResult(String pageId, String listKey);

    void setReportTaskResult(String pageId, String listKey, ReportTaskResult result);

    /** 该页面列表某一批的行；没有时为 null。 */
    DynamicObjectCollection getBatchRows(String pageId, String listKey, int batch);

    void setBatchRows(String pageId, String listKey, int batch, DynamicObjectCollection rows);

    /** 清掉该页面列表的结果与各批行。 */
    void removeReportData(String pageId, String listKey);
}
