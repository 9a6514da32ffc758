/*
 * Fetches the salary detail report's rows batch by batch. query resolves the salary file ids from
 * the filter and asks SalaryRptService for the results cut into batches of the configured size. It
 * returns the first batch as rows and hands all batches to a background task keyed by the page id
 * and the last search-click flag. queryBatch later reads a batch by number, using the same page id
 * and flag, so both calls must see the same flag for the batch to be found.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportListDataPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 工资明细(单人)的取数插件：按人员（档案编号或姓名，以“;”分隔）或薪资档案取核算结果；
 * 第一批交给列表，其余各批在后台载入缓存，列表按批数读取。
 */
public class SalaryDetailRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final String BATCH_SIZE_KEY = "SALARYDETAIL_RPT_BATCH_SIZE";

    private static final int DEFAULT_BATCH_SIZE = 1000;

    @Override
    public boolean isBatchQuery() {
        // Declares batch query mode, in which rows come first from query and then from queryBatch.
        return true;
    }

    @Override
    public DynamicObjectCollection query(ReportQueryParam queryParam, Object selectedObj) {
        Set<Long> salaryFileIds = getSalaryFileIds(queryParam);
        // displayset may be absent; MapUtils.getBooleanValue returns the false default when the
        // map or the key is null.
        Map<String, Object> displaySet = (Map<String, Object>) queryParam.getCustomParam().get("displayset");
        boolean subTotal = MapUtils.getBooleanValue(displaySet, "subtotal", false);
        List<List<Map<String, Object>>> batches = SalaryRptService.querySalaryDetail(salaryFileIds, subTotal, getBatchSize());
        String pageId = getPageId();
        String clickFlag = new SWCPageCache(pageId).get("last_click_search_flag", String.class);
        // 其余各批在后台载入
        ThreadPools.executeOnce("SALARYDETAIL_RPT_LOAD_POOL", () -> SalaryRptService.loadBatches(pageId, clickFlag, batches));
        // An empty result gives an empty row collection rather than failing on get(0); the loader
        // received every batch, the first included.
        return SalaryRptService.toRows(rowType(), batches.isEmpty() ? new java.util.ArrayList<>() : batches.get(0));
    }

    @Override
    public DynamicObjectCollection queryBatch(ReportQueryParam queryParam, int batch) {
        String clickFlag = new SWCPageCache(getPageId()).get("last_click_search_flag", String.class);
        List<Map<String, Object>> data = SalaryRptService.getBatchData(getPageId(), clickFlag, batch);
        // Data missing from the store for this page, flag and batch number gives null rather than
        // an empty collection.
        return data == null ? null : SalaryRptService.toRows(rowType(), data);
    }

    private static int getBatchSize() {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(BATCH_SIZE_KEY);
        // A missing parameter falls back to 1000 and a non-numeric value makes parseInt throw; a
        // value of 0 or -5 is caught below and also becomes 1000.
        int size = Integer.parseInt(MapUtils.getString(SystemParamServiceHelper.loadCustomParameterFromCache(customParam),
                BATCH_SIZE_KEY, String.valueOf(DEFAULT_BATCH_SIZE)));
        return size > 0 ? size : DEFAULT_BATCH_SIZE;
    }

    /** 所选薪资档案与所填人员（档案编号或姓名）对应的薪资档案。 */
    private static Set<Long> getSalaryFileIds(ReportQueryParam queryParam) {
        // The selected file and any files matched by persons go into one set, so a file found both
        // ways appears once.
        Set<Long> ids = new HashSet<>(16);
        Object salaryFile = queryParam.getFilter().getValue("salaryfile");
        if (salaryFile != null) {
            ids.add(Long.valueOf(String.valueOf(salaryFile)));
        }
        String personField = queryParam.getFilter().getString("personfield");
        if (personField != null && !personField.isEmpty()) {
            Set<String> persons = new HashSet<>(16);
            // Each part is trimmed and blank parts are skipped, so "E001;E002; ;" gives the two
            // entries "E001" and "E002".
            for (String person : personField.split(";")) {
                if (!person.trim().isEmpty()) {
                    persons.add(person.trim());
                }
            }
            // Each entry is matched against both file number and name, so one entry can match
            // several files.
            QFilter filter = new QFilter("number", "in", persons).or(new QFilter("name", "in", persons));
            for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id", new QFilter[] {filter})) {
                ids.add(file.getLong("id"));
            }
        }
        return ids;
    }

    private static DynamicObjectType rowType() {
        // Builds the row type anew on each call, with five text columns and one decimal amount
        // column.
        DynamicObjectType type = new DynamicObjectType("hsas_salarydetailrpt_row");
        type.addProperty(new TextProp(SalaryRptService.COL_FILENUMBER));
        type.addProperty(new TextProp(SalaryRptService.COL_NAME));
        type.addProperty(new TextProp(SalaryRptService.COL_CALTASK));
        type.addProperty(new TextProp(SalaryRptService.COL_PERIOD));
        type.addProperty(new TextProp(SalaryRptService.COL_SALARYITEM));
        type.addProperty(new DecimalProp(SalaryRptService.COL_AMOUNT));
        return type;
    }
}
