/*
 * Immutable export parameters built through a nested builder. Filters and headers are set
 * fluently, and build passes the builder's current values into final fields.
 */
package kd.swc.hsas.business.accumulator.accresultlist.dto;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 累加结果导出的参数：查询条件与表头
 */
public final class AccResultListExportDto {
    private final QFilter[] filters;
    private final Map<String, String> headers;

    private AccResultListExportDto(Builder builder) {
        this.filters = builder.filters;
        this.headers = builder.headers;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public static class Builder {
        /**
         * Defaults to an empty array, so a DTO built without filters returns an empty array rather
         * than null. Headers has no default and stays null unless set.
         */
        private QFilter[] filters = new QFilter[0];
        private Map<String, String> headers;

        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Each call makes a new DTO. Later setter calls on the builder do not affect DTOs already
         * built.
         */
        public AccResultListExportDto build() {
            return new AccResultListExportDto(this);
        }
    }
}
