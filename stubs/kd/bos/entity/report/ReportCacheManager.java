// Stand-in of the platform type: hands out the report cache; one per run, kept in the store (values are copied in and out, as a shared cache would).
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Store;

public final class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private ReportCacheManager() {
    }

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return Store.get().local("ReportCache", Cache::new);
    }

    private static final class Cache implements IReportCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, DynamicObjectCollection> rows = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        private <T> T read(String key) {
            String text = values.get(key);
            return text == null ? null : (T) SerializationUtils.deSerializeFromBase64(text);
        }

        private void write(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, SerializationUtils.serializeToBase64(value));
            }
        }

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return read("param:" + pageId);
        }

        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
            write("param:" + pageId, queryParam);
        }

        @Override
        public ReportTaskResult getReportTaskResult(String pageId, String listKey) {
            return read("result:" + pageId + ":" + listKey);
        }

        @Override
        public void setReportTaskResult(String pageId, String listKey, ReportTaskResult result) {
            write("result:" + pageId + ":" + listKey, result);
        }

        @Override
        public DynamicObjectCollection getBatchRows(String pageId, String listKey, int batch) {
            return rows.get(pageId + ":" + listKey + ":" + batch);
        }

        @Override
        public void setBatchRows(String pageId, String listKey, int batch, DynamicObjectCollection batchRows) {
            rows.put(pageId + ":" + listKey + ":" + batch, batchRows);
        }

        @Override
        public void removeReportData(String pageId, String listKey) {
            values.remove("result:" + pageId + ":" + listKey);
            rows.keySet().removeIf(k -> k.startsWith(pageId + ":" + listKey + ":"));
        }
    }
}
