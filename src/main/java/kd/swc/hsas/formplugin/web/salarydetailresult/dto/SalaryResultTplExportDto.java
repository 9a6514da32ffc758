/*
 * Immutable parameter object for exporting salary detail results, created only through its nested
 * Builder because the constructor is private. The builder collects filters, the calculation task
 * id and record, grid item info, headers, the result template service, the page id and the
 * currency display flag. build copies those references into final fields. No field is checked or
 * defaulted, so anything not set stays null, and the arrays and maps are shared with the caller
 * rather than copied.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryresultlist.service.HSASCalResultTplService;

/**
 * 薪资明细结果导出的参数：人员过滤条件、核算任务、结果项目、表头、币别显示等。
 */
public final class SalaryResultTplExportDto {
    private final QFilter[] filters;
    private final Long calTaskId;
    private final Map<String, Map<String, Object>> gridItemInfo;
    private final DynamicObject taskInfo;
    private final Map<String, String> headers;
    private final HSASCalResultTplService service;
    private final String pageId;
    private final Boolean showCurrency;

    /**
     * Reads the builder once, so later builder calls do not affect this instance, though changes
     * inside the shared maps or filter array do.
     */
    private SalaryResultTplExportDto(Builder builder) {
        this.filters = builder.filters;
        this.calTaskId = builder.calTaskId;
        this.gridItemInfo = builder.gridItemInfo;
        this.taskInfo = builder.taskInfo;
        this.headers = builder.headers;
        this.service = builder.service;
        this.pageId = builder.pageId;
        this.showCurrency = builder.showCurrency;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public Map<String, Map<String, Object>> getGridItemInfo() {
        return gridItemInfo;
    }

    public DynamicObject getTaskInfo() {
        return taskInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HSASCalResultTplService getService() {
        return service;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Returns a Boolean, so callers must handle null when the flag was never set.
     */
    public Boolean getShowCurrency() {
        return showCurrency;
    }

    /** 逐项设置导出参数。 */
    public static class Builder {
        private QFilter[] filters;
        private Long calTaskId;
        private Map<String, Map<String, Object>> gridItemInfo;
        private DynamicObject taskInfo;
        private Map<String, String> headers;
        private HSASCalResultTplService service;
        private String pageId;
        private Boolean showCurrency;

        /**
         * Each setter returns the same builder for chaining; calling one twice keeps the last
         * value.
         */
        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setCalTaskId(Long calTaskId) {
            this.calTaskId = calTaskId;
            return this;
        }

        public Builder setGridItemInfo(Map<String, Map<String, Object>> gridItemInfo) {
            this.gridItemInfo = gridItemInfo;
            return this;
        }

        public Builder setTaskInfo(DynamicObject taskInfo) {
            this.taskInfo = taskInfo;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setService(HSASCalResultTplService service) {
            this.service = service;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setShowCurrency(Boolean showCurrency) {
            this.showCurrency = showCurrency;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so one builder can produce
         * several objects.
         */
        public SalaryResultTplExportDto build() {
            return new SalaryResultTplExportDto(this);
        }
    }
}
