/*
 * Builds a payroll detail-result list on the hsas_calperson entity whose columns and entity
 * properties come from a result template chosen per page. The template id is kept in an app cache
 * under the page id: empty gives the plain person layout, "0" builds columns from the task's own
 * salary items, and any other value is a template id. createBillList swaps a
 * SalaryDetailResultEntityTypeBillList into the form tree; its type comes from getEntityType,
 * which also stores the view, task id and item map. The inner data provider then uses that stored
 * state to add the same properties to each loaded page, fill item values and compute totals.
 * doSwitchTpl writes a new id to the cache, rebuilds the type and refreshes.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SumDataLoadOnFirstSetEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.inte.api.IInteService;
import kd.bos.list.BillList;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.formplugin.calperson.ICalPersonListAutoSumPlugin;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsas.business.salarydeatilresult.SalaryDetailResultEntityTypeBillList;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资明细结果表-列表插件
 */
public class AbstractCalPersonListViewBasePlugin extends AbstractListPlugin {
    public final Log log = LogFactory.getLog(AbstractCalPersonListViewBasePlugin.class);
    /**
     * Permission item id passed with the app and entity numbers to SWCPermissionServiceHelper when
     * getQueryFilters builds the data-rule filters.
     */
    private final static String EXPORT_PERMID = "4730fc9f000004ae";
    protected final static String OP_SWITCHTPL = "donothing_switchtpl";
    /**
     * Page-cache key of the Boolean currency toggle, and also the key of the label control that
     * shows it; a null value means the toggle was never used.
     */
    protected final static String SHOW_CURRENCY = "showcurrency";
    // 薪资结果项目缓存
    private Map<String, Map<String, Object>> calResultTplMap;
    /**
     * View captured in getEntityType; showCurrency, setShowCurrencyVal and the data provider build
     * their SWCPageCache from it, so they rely on getEntityType having run first.
     */
    private IFormView pageView;
    /**
     * Name of the shared currency property and hidden column; amount items whose code does not
     * start with SL_ or SI_ take their currency from it.
     */
    private final static String CURRENCY_KEY = "salarydetailcurrency_c";
    /**
     * Task id copied from the payrolltaskdataid parameter in getEntityType and later passed to the
     * data provider's value and summary queries.
     */
    private Long calTaskId;
    public final static String SMALL_K = "smallk";
    public final static String SMALL_K_CALLBACK = "smallk_callback";
    /**
     * Sum type given to every decimal column, SummaryToField and ListField built here, so all
     * summed items aggregate the same way.
     */
    private static final int summaryType = 1;
    /**
     * Summary rows stored on the first getSummaryResults call and returned as-is on later calls by
     * the same plugin instance.
     */
    private List<SummaryResult> cacheSummaryResultList;
    /**
     * Created once by createBillList; doSwitchTpl replaces its entity type rather than creating a
     * new list.
     */
    private SalaryDetailResultEntityTypeBillList billList;
    /**
     * Field keys read from hsbs_callistfieldcfg by groupSpecialFields; createListColumn checks
     * these sets to choose decimal or date columns.
     */
    private Set<String> numberFields = new HashSet<>(16);
    private Set<String> dateFields = new HashSet<>(16);
    /**
     * Operation-type config rows keyed by field; the default layout adds one operation column per
     * entry in HashMap iteration order.
     */
    private Map<String, DynamicObject> operationFields = new HashMap<>(16);
    /**
     * 多语言资源所属项目
     */
    protected static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * 最多支持的排序字段数量，超过此数量后，新字段顺序不参与排序
     */
    protected static final int SORT_COUNT_MAX = 5;

    /**
     * Template fields that loadCalResultDetailInfo shows as date columns in the user's date format
     * instead of generic columns.
     */
    private static final String[] FORMATE_DATE =
            new String[] {"manascoperecordv.startdate", "manascoperecordv.enddate", "empposorgrelhrv.enddate"};

    /**
     * 首次加载时是否加载合计数据
     *
     * @param args
     */
    @Override
    public void sumDataLoadOnFirstSet(SumDataLoadOnFirstSetEvent args) {
        // Totals load on first display only when the auto-sum extension answers true; otherwise
        // the event keeps its own setting.
        if (getIsAutoSum()) {
            args.setSumDataLoadOnFirst(true);
        }
    }

    /**
     * 创建插件代理对象
     * 说明 : 是否自动合计
     *
     * @return
     */
    private boolean getIsAutoSum() {
        ICalPersonListAutoSumPlugin defaultPlugin = new ICalPersonListAutoSumPlugin() {
            @Override
            public boolean isAutoSum() {
                return false;
            }
        };
        // 将默认实现实例封装成插件代理对象
        AtomicBoolean isAutoSum = new AtomicBoolean(false);
        // The proxy is keyed by the interface name plus the method name; callReplaceIfPresent runs
        // the lambda only when a replacing extension is registered, so without one the answer
        // stays false.
        HRPluginProxy<ICalPersonListAutoSumPlugin> hrPluginProxy =
                HRPlugInProxyFactory.create(defaultPlugin, ICalPersonListAutoSumPlugin.class,
                        "kd.sdk.swc.hsas.formplugin.calperson.ICalPersonListAutoSumPlugin#"
                                + "isAutoSum", null);
        // 调用代理插件实现是否自动合计
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            // The answer goes through an AtomicBoolean because the lambda can only capture
            // effectively final locals.
            isAutoSum.set(proxy.isAutoSum());
            return null;
        });

        return isAutoSum.get();
    }

    /**
     * 批量设置按钮可见性
     *
     * @param btnStr
     * @param isShow
     */
    protected void hideOrShowOptionBtn(String [] btnStr,Boolean isShow) {
        for (String str : btnStr) {
            this.getView().setVisible(isShow, str);
        }
    }
    /**
     * 获取自定义列表字段
     *
     * @param columns
     * @return
     */
    protected List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns, boolean ishandleproration, boolean isEnableRetro) {
        // The result always starts with the incoming first column, the selection checkbox, so even
        // the no-template case returns a one-column list.
        List<IListColumn> newColumns = new ArrayList<IListColumn>(10);
        // 表格项第一个表格列为多选框不能去除
        newColumns.add(columns.get(0));
        // 获取结果模板id
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        // The template id is stored per page id in a shared app cache, so two open pages of this
        // form can show different templates.
        String pageId = this.getView().getPageId();
        String calResultTplId = appCache.get(pageId + "_calResultTplCache", String.class);
        // No template chosen: only the checkbox column is returned.
        if (SWCStringUtils.isEmpty(calResultTplId)) {
            return newColumns;
        } else if (SWCStringUtils.equals("0", calResultTplId)) {
            // For "0" the incoming list itself is extended with person and salary-item columns and
            // returned, not newColumns.
            SalaryResultNoTplSet(columns, ishandleproration, isEnableRetro);
            return columns;
        }
        // Template path: non-fixed columns follow the template field map's iteration order.
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // 查询模板明细列表字段
        Map<String, String> calPersonListInfo = helper.getCalPersonListInfo(Long.valueOf(calResultTplId), this.getView());
        // 工号、姓名、档案编号作为固定列
        List<String> fixedColumnNumberList = Arrays.asList("empnumber", "name", "filenumber");
        // 取出模板中包含的固定列字段
        List<String> fixedColumnList =
            calPersonListInfo.keySet().stream().filter(single -> fixedColumnNumberList.contains(single)).collect(Collectors.toList());
        // Only the identity fields the template actually contains become fixed columns, in the
        // template's key order rather than the order of fixedColumnNumberList, with seq starting
        // at 1.
        int seq = 1;
        for (String columnKey : fixedColumnList) {
            String columnName = calPersonListInfo.get(columnKey);
            ListColumn newColumn = helper.createListColumn(columnKey, columnName, seq);
            newColumn.setFixed(true);
            newColumns.add(newColumn);
            seq++;
        }
        // Two fixed operation columns follow, view detailed result and mark; seq advances past
        // them, so with three identity fields the detail column uses slot 4, the mark column 5,
        // and the first template field gets seq 6.
        String caption = ResManager.loadKDString("详细结果", "AbstractCalPersonListViewBasePlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
        IListColumn viewDetailColumn = createOpreationColum("viewdetailresult", caption, "donothing_viewcalresultform");
        viewDetailColumn.setFixed(true);
        newColumns.add(viewDetailColumn);
        seq++;

        caption = ResManager.loadKDString("标记", "AbstractCalPersonListViewBasePlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
        viewDetailColumn = createOpreationColum("calpersonmark", caption, "viewcalpersonmark");
        viewDetailColumn.setFixed(true);
        newColumns.add(viewDetailColumn);
        seq++;

        // 当前用户的日期格式
        IInteService service = ServiceFactory.getService(IInteService.class);
        // The date format is looked up once for the current user and reused for every date column
        // below.
        String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());

        for (Map.Entry<String, String>  entry : calPersonListInfo.entrySet()) {
            String fieldId = entry.getKey();
            // Identity fields were already added as fixed columns, so they are skipped here to
            // avoid duplicates.
            if (fixedColumnList.contains(fieldId)) {
                continue;
            }
            String fieldName = entry.getValue();
            // Payroll year becomes a decimal column with format "0" and zero hidden, so it shows
            // as a plain whole number.
            if (SWCStringUtils.equals("caltask.payrollyear", fieldId)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setZeroShow(false);
                decimalCol.setDisplayFormatString("0");
                decimalCol.setCaption(new LocaleString(fieldName));
                decimalCol.setKey(fieldId);
                decimalCol.setListFieldKey(fieldId);
                decimalCol.setFieldName(fieldId);
                decimalCol.setSeq(seq);
                decimalCol.setFixed(false);
                newColumns.add(decimalCol);
                seq++;
            } else {
                // Fields listed in FORMATE_DATE become date columns; every other field goes
                // through the helper's generic column factory.
                Set<String> formateSet = new HashSet<>(FORMATE_DATE.length);
                formateSet.addAll(Arrays.asList(FORMATE_DATE));
                if (formateSet.contains(fieldId)) {
                    DateListColumn dateListColumn = new DateListColumn();
                    dateListColumn.setDisplayFormatString(dateFormat);
                    dateListColumn.setCaption(new LocaleString(fieldName));
                    dateListColumn.setKey(fieldId);
                    dateListColumn.setListFieldKey(fieldId);
                    dateListColumn.setFieldName(fieldId);
                    dateListColumn.setSeq(seq);
                    dateListColumn.setFixed(false);
                    newColumns.add(dateListColumn);
                    seq++;
                } else {
                    ListColumn newColumn = helper.createListColumn(fieldId, fieldName, seq);
                    newColumn.setFixed(false);
                    newColumns.add(newColumn);
                    seq++;
                }
            }
        }

        // 查询薪资明细结果项目
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        Map<String, Map<String, Object>> calResultTplInfo =
                helper.getCalResultTplInfo(Long.valueOf(calResultTplId), this.getView(), calTaskId);
        // Without salary items the list ends after the person fields: no item, currency or status
        // columns are added.
        if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
            return newColumns;
        }
        // 将薪资明细结果项目列表字段信息加入到列表项中
        addItemColum(calResultTplInfo, newColumns);
        log.info("loadCalResultDetailInfo add currency!!!!");
        // Hidden column bound to the CURRENCY_KEY property that getEntityType adds; it comes after
        // all item columns.
        addCurrencyColum(newColumns);
        // 拼接计算状态
        if (columns.size() >= 5) {
            IListColumn calStatusColumn = columns.get(4);
            calStatusColumn.setVisible(0);
            newColumns.add(calStatusColumn);
        }
        return newColumns;
    }

    private void addCurrencyColum(List<IListColumn> columns) {
        // Key and list field key both equal CURRENCY_KEY so the column binds to the property of
        // that name; setVisible(0) keeps it out of sight.
        ListColumn currencyColumn = new ListColumn();
        String currencyName = ResManager.loadKDString("薪资明细结果表_币种", "AbstractCalPersonListViewBasePlugin_15",
                SWC_HSAS_FORMPLUGIN, new Object[0]);
        currencyColumn.setCaption(new LocaleString(currencyName));
        currencyColumn.setKey(CURRENCY_KEY);
        currencyColumn.setListFieldKey(CURRENCY_KEY);
        currencyColumn.setVisible(0);
        columns.add(currencyColumn);
    }

    /**
     * Items are copied out of the map and sorted by their "seq" entry; each item must carry a
     * non-null Integer seq, since the comparator unboxes it directly.
     */
    private void addItemColum(Map<String, Map<String, Object>> calResultTplInfo, List<IListColumn> columns) {

        List<Map<String, Object>> calResultTplList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }

        // 按seq升序排列
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int seq1 = (Integer)o1.get("seq");
                int seq2 = (Integer)o2.get("seq");
                return seq1 - seq2;
            }
        });
        String name = "";
        String columnKey = "";
        for (Map<String, Object> itemMap : calResultTplList) {
            // 创建薪资明细结果项目列
            String uniqueCode = (String)itemMap.get("uniquecode");
            name = (String)itemMap.get("name");
            String dataType = (String)itemMap.get("dataType");
            // Column key is the unique code with underscores removed and lower-cased, e.g. SL_0012
            // becomes sl0012; addItemProp and getSummaryFieldList derive names the same way so
            // columns, properties and sum fields line up.
            columnKey = uniqueCode.replace("_", "").toLowerCase();
            // NUM and AMOUNT items both become decimal columns that show zero and are summed;
            // every other data type becomes a plain column.
            if (SWCShowType.NUM.getCode().equals(dataType)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(name));
                decimalCol.setKey(columnKey);
                decimalCol.setListFieldKey(columnKey);
                decimalCol.setZeroShow(true);
                decimalCol.setSummary(summaryType);
                // Codes starting with SI_ or SL_, case-insensitive, get a hover tip describing the
                // item.
                if(SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_") || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")){
                    Tips ctlTips = new Tips();
                    setSalaryTips(ctlTips, name,itemMap);
                    decimalCol.setCtlTips(ctlTips);
                }
                columns.add(decimalCol);
            } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
                DecimalListColumn decimalCol = new DecimalListColumn();
                decimalCol.setCaption(new LocaleString(name));
                decimalCol.setKey(columnKey);
                decimalCol.setListFieldKey(columnKey);
                decimalCol.setZeroShow(true);
                decimalCol.setSummary(summaryType);
                if(SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_") || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")){
                    Tips ctlTips = new Tips();
                    setSalaryTips(ctlTips, name,itemMap);
                    decimalCol.setCtlTips(ctlTips);
                }

                columns.add(decimalCol);
            } else {
                ListColumn column = new ListColumn();
                column.setCaption(new LocaleString(name));
                column.setKey(columnKey);
                column.setListFieldKey(columnKey);
                if(SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_") || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")){
                    Tips ctlTips = new Tips();
                    setSalaryTips(ctlTips, name, itemMap);
                    column.setCtlTips(ctlTips);
                }
                columns.add(column);
            }
        }
    }

    private void setSalaryTips(Tips ctlTips,String tipTitle, Map<String, Object> itemMap){
            // The tip title is the item name; the body is built from localized property labels of
            // hsbs_salaryitem and hsas_calrule.
            ctlTips.setType("text");
            ctlTips.setTitle(new LocaleString(tipTitle));

        // MapUtils.getBoolean returns null for a missing key, and unboxing that into a primitive
        // throws, so ispayoutitem, istotalsalary and isnetsalary must be present in every tipped
        // item.
        boolean ispayoutitem = MapUtils.getBoolean(itemMap,"ispayoutitem");
        String dataTypeName = MapUtils.getString(itemMap,"dataTypeName");
        boolean isTotalSalaryItem = MapUtils.getBoolean(itemMap,"istotalsalary");
        boolean isNetSalaryItem = MapUtils.getBoolean(itemMap,"isnetsalary");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryitem");
        MainEntityType calRuleEntityType = EntityMetadataCache.getDataEntityType("hsas_calrule");
       // The body always has two lines, "data type label:dataTypeName" and "payout label:yes/no";
       // a total-salary or net-salary item adds one more "label:yes" line each, so an item that is
       // both gets four lines.
       String tipsContent = String.format("%s:%s\n%s:%s",mainEntityType.getProperty("datatype").getDisplayName().getLocaleValue(),dataTypeName,
                mainEntityType.getProperty("ispayoutitem").getDisplayName().getLocaleValue(), ispayoutitem ? ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]):ResManager.loadKDString("否", "AbstractCalPersonListViewBasePlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]));

        if(isTotalSalaryItem){
            tipsContent += String.format("\n%s:%s",calRuleEntityType.getProperty("totalsalary").getDisplayName().getLocaleValue(), ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]));
        }
        if(isNetSalaryItem){
            tipsContent += String.format("\n%s:%s",calRuleEntityType.getProperty("netsalary").getDisplayName().getLocaleValue(),ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]));
        }
        ctlTips.setContent(new LocaleString(tipsContent));
    }

    /**
     * 注入实体
     *
     * @return
     */
    protected MainEntityType getEntityType() {
        // The cached hsas_calperson type is cloned so the properties added below stay off the
        // shared metadata; if cloning fails, the uncloned type is returned with no additions.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_calperson");
        MainEntityType mainEntityType = null;

        try {
            mainEntityType = (MainEntityType)mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
        }
        if (null == mainEntityType) {
            return mainType;
        }

        // 薪资明细结果表的动态属性，取值来源为薪资明细结果模板，需要追加到实体模型中
        pageView = this.getView();
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        this.calTaskId = calTaskId;
        // 获取结果模板id
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = this.getView().getPageId();
        // Same per-page cache key as loadCalResultDetailInfo; both must read the same id so
        // columns match properties.
        String calResultTplId = appCache.get(pageId + "_calResultTplCache", String.class);
        // No template: only the calstatus dropdown is adjusted; no item or currency properties are
        // added and calResultTplMap is not set.
        if (SWCStringUtils.isEmpty(calResultTplId)) {
            calStatusComboProp(mainEntityType);
            return mainEntityType;
        } else if (SWCStringUtils.equals(calResultTplId, "0")) {
            // For "0" the items come from the task's own salary items, matching the columns
            // SalaryResultNoTplSet builds.
            SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
            Map<String, Map<String, Object>> calResultTplInfo = helper.getSalaryItemByCalTaskId(calTaskId);
            if (calResultTplInfo != null && calResultTplInfo.size() != 0) {
                this.calResultTplMap = calResultTplInfo;
                addItemProp(calResultTplInfo, mainEntityType);
                addCurrencyProp(mainEntityType, CURRENCY_KEY);
                return mainEntityType;
            } else {
                return mainEntityType;
            }
        }
        // Template path: fetching template items and adding properties are timed and logged
        // separately.
        long startTime = System.currentTimeMillis();
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        Map<String, Map<String, Object>> calResultTplInfo =
                helper.getCalResultTplInfo(Long.valueOf(calResultTplId), this.getView(), calTaskId);

        long endTime = System.currentTimeMillis();
        log.info("0511 getEntityType getCalResultTplInfo use time: {}", (endTime - startTime));

        // A template with no items returns the cloned type without setting calResultTplMap or
        // adding properties.
        if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
            return mainEntityType;
        }
        // The item map is kept so getData can add the same properties to each page's row type and
        // fetch item values.
        this.calResultTplMap = calResultTplInfo;
        // 增加薪资项目及币种属性

        startTime = System.currentTimeMillis();
        addItemProp(calResultTplInfo, mainEntityType);
        addCurrencyProp(mainEntityType, CURRENCY_KEY);

        endTime = System.currentTimeMillis();
        log.info("0511 getEntityType addItemProp use time:{}", (endTime - startTime));
        return mainEntityType;
    }

    private void calStatusComboProp(MainEntityType mainEntityType) {
        // Default status items are copied once from an uncached copy of the calstatus property and
        // stored in CalPersonStatusDefault; later calls reuse the stored list.
        List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
        // Cast to BillStatusProp, so calstatus must be declared as a bill-status property on
        // hsas_calperson.
        ComboProp comboProp = (BillStatusProp)mainEntityType.getProperty("calstatus");
        if (calStatusDefault == null || calStatusDefault.isEmpty()) {
            ComboProp property =
                    (ComboProp)EntityMetadataCache.getDataEntityTypeNoCache("hsas_calperson").getProperty("calstatus");
            List<ValueMapItem> getCalStatusValueMapItems = property.getComboItems();
            List<ValueMapItem> defaultItems = new ArrayList<ValueMapItem>(getCalStatusValueMapItems);
            CalPersonStatusDefault.setCalStatusValueMapItems(defaultItems);
        }
        // The combo gets a new ArrayList copy of the defaults, which keeps the stored defaults out
        // of the removeIf below.
        List<ValueMapItem> valueMapItems = new ArrayList<ValueMapItem>(CalPersonStatusDefault.getCalStatusValueMapItems());
        comboProp.setComboItems(valueMapItems);
        // 未启用算税时移除算税相关的状态
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // With tax calculation off for the task, the four tax-related states are removed from this
        // combo's items.
        boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        if (!enableTax) {
            // 移除计算状态下拉框下多余的四个枚举值
            comboProp.getComboItems()
                    .removeIf(item -> SWCStringUtils.equals(item.getValue(), CalStateEnum.PUSHTAX_ERROR.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode())
                            || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));
        }
    }

    protected void addCurrencyProp(DynamicObjectType mainEntityType, String currencyKey) {
        // Adds a bd_currency base-data property plus a Long reference-id property named key +
        // "_id", whose ordinal is the property count plus one; e.g. 40 existing properties give
        // ordinal 41.
        int index = mainEntityType.getProperties().size();
        CurrencyProp currencyProp = new CurrencyProp();
        currencyProp.setName(currencyKey);
        String currencyName = ResManager.loadKDString("薪资明细结果表_币种", "AbstractCalPersonListViewBasePlugin_15",
                SWC_HSAS_FORMPLUGIN, new Object[0]);
        currencyProp.setDisplayName(new LocaleString(currencyName));
        currencyProp.setBaseEntityId("bd_currency");
        currencyProp.setComplexType(EntityMetadataCache.getDataEntityType("bd_currency"));
        index++;
        LongProp longProp = new LongProp();
        longProp.setName(currencyKey + "_id");
        LocaleString displayName = new LocaleString();
        displayName.setLocaleValue(currencyName);
        longProp.setDisplayName(displayName);
        // The id property's alias is Fid whichever key is passed, shared or per item.
        longProp.setAlias("Fid");
        longProp.setOrdinal(index);
        currencyProp.setRefIdProp(longProp);
        mainEntityType.addProperty(currencyProp);
    }

    /**
     * Items are sorted by seq and each becomes a property named like its column key; showType
     * chooses text, decimal, date or amount, and any other showType adds nothing.
     */
    protected void addItemProp(Map<String, Map<String, Object>> calResultTplInfo, DynamicObjectType mainEntityType) {

        List<Map<String, Object>> calResultTplList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }

        // 按seq升序排列
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int seq1 = (Integer)o1.get("seq");
                int seq2 = (Integer)o2.get("seq");
                return seq1 - seq2;
            }
        });

        for (Map<String, Object> itemMap : calResultTplList) {
            // 创建薪资明细结果项目动态属性
            int dataLength = 0;
            int scale = 0;
            String uniqueCode = (String)itemMap.get("uniquecode");
            String name = (String)itemMap.get("name");
            String showType = (String)itemMap.get("showType");
            // Length and scale stay 0 when the item map has no value for them.
            if (itemMap.get("dataLength") != null) {
                dataLength = (int)itemMap.get("dataLength");
            }
            if (itemMap.get("scale") != null) {
                scale = (int)itemMap.get("scale");
            }
            Long itemId = (Long)itemMap.get("id");
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            // Text items take their maximum length from dataLength, so a missing dataLength gives
            // length 0.
            if (SWCShowType.TEXT.getCode().equals(showType)) {
                TextProp property = new TextProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setMaxLenth(dataLength);
                mainEntityType.addProperty(property);
            } else if (SWCShowType.NUM.getCode().equals(showType)) {
                // 数字精度默认给最大值
                DecimalProp property = new DecimalProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                // Precision is fixed at 23 and only the scale comes from the item; null values are
                // allowed and zero is shown.
                property.setPrecision(23);
                property.setScale(scale);
                property.setZeroShow(true);
                property.setEnableNull(true);

                // The summary binding uses the column key as both field id and key with
                // summaryType, matching the decimal column's setSummary.
                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(name);
                summaryToField.setSumType(summaryType);
                property.setSummaryToField(summaryToField);
                mainEntityType.addProperty(property);
            } else if (SWCShowType.DATE.getCode().equals(showType)) {
                DateProp property = new DateProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                mainEntityType.addProperty(property);
            } else if (SWCShowType.AMOUNT.getCode().equals(showType)) {
                // 金额精度默认给最大值
                AmountProp property = new AmountProp();
                property.setName(columnKey);
                property.setDisplayName(new LocaleString(name));
                property.setPrecision(23);
                property.setScale(scale);
                property.setZeroShow(true);
                property.setEnableNull(true);
                // Amounts are also flagged as system fields, which numeric items are not.
                property.setSysField(true);

                SummaryToField summaryToField = new SummaryToField();
                summaryToField.setFieldId(columnKey);
                summaryToField.setFieldKey(columnKey);
                summaryToField.setFieldName(name);
                summaryToField.setSumType(summaryType);
                property.setSummaryToField(summaryToField);

                // Amounts coded SL_ or SI_ get their own currency property named itemId + "_c" as
                // control field, e.g. item 1001 uses 1001_c; other amounts use CURRENCY_KEY.
                // Unlike the tip check, this prefix test is case-sensitive.
                if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
                    property.setControlPropName(itemId + "_c");
                    addCurrencyProp(mainEntityType, itemId + "_c");
                } else {
                    property.setControlPropName(CURRENCY_KEY);
                }
                mainEntityType.addProperty(property);
            }
        }
    }

    protected BillList createBillList(String key) {
        // Later calls return the cached list, so getEntityType runs here only on the first
        // creation; doSwitchTpl updates the type afterwards.
        if (this.billList != null) {
            return this.billList;
        }
        long startTmie = System.currentTimeMillis();
        // Building the list computes the entity type, which also stores pageView, calTaskId and
        // calResultTplMap.
        billList = new SalaryDetailResultEntityTypeBillList(this.getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_calperson");
        long endTime = System.currentTimeMillis();
        log.info("0511 createBillList getEntityType use time:{}", (endTime - startTmie));

        ListView listView = (ListView)this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);

        startTmie = System.currentTimeMillis();
        Container rootControl = (Container)this.getView().getRootControl();
        // The new list replaces the designed control with the same key anywhere in the tree, so
        // the view renders this list instead.
        replaceBillList(rootControl.getItems(), billList);

        endTime = System.currentTimeMillis();
        log.info("0511 createBillList replaceBillList use time:{}", (endTime - startTmie));

        return billList;
    }

    private void replaceBillList(List<Control> items, Control billList) {
        // A match ends the scan of its own item list only; after recursing into a container the
        // loop moves on to the next sibling, so the same key in another branch is replaced too.
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else if (control instanceof Container) {
                replaceBillList(((Container)control).getItems(), billList);
            }
        }
    }

    /**
     * 切换模板
     *
     * @param args
     */
    public void switchTemplete(BeforeDoOperationEventArgs args) {
        // The operation is cancelled with a tip when the task has no result templates or only one,
        // since there is nothing to switch to.
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 获取相关结果模板信息
        DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
        if (calResultTplInfos != null && calResultTplInfos.size() != 0) {
          if(calResultTplInfos.size()==1){
              String msg = ResManager.loadKDString("该模板为当前薪资核算组唯一模板。", "AbstractCalPersonListViewBasePlugin_10", SWC_HSAS_FORMPLUGIN,
                      new Object[0]);
              this.getView().showTipNotification(msg);
              args.setCancel(true);
              return;
          }

          // 适用薪资核算组筛选
            SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
            // Candidates are limited to templates of the task's payroll group, found through the
            // group version stored on the task.
            DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
            long payRollGroupVid = taskInfo.getLong("payrollgroupv.id");
            // 获取薪资核算组id
            long payRollGroupId = helper.getPayGroupIdByVid(payRollGroupVid);
            // 获取薪资明细结果模板
            DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);
            if (calResultTpls == null || calResultTpls.size() == 0) {
                String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "AbstractCalPersonListViewBasePlugin_3",
                    SWC_HSAS_FORMPLUGIN, new Object[0]);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            // id范围过滤
            Set<Long> calResultTplIds =
                    calResultTplInfos.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            // Lookup filter: templates assigned to the group, with bsed on or before today, status
            // C, enabled, and among the task's own template ids.
            QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
            filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            filter.and("id", "in", calResultTplIds);
            List<QFilter> filters = new ArrayList<QFilter>();
            filters.add(filter);
            // Opens a modal single-select F7 of hsas_calresulttpl; the choice comes back through
            // the closeSwitchTpl callback id.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("hsas_calresulttpl");
            showParameter.setFormId("bos_listf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("选择模板", "AbstractCalPersonListViewBasePlugin_4", SWC_HSAS_FORMPLUGIN,
                new Object[0]));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
            showParameter.setHasRight(true);
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960px");
            styleCss.setHeight("580px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(false);
            showParameter.setShowTitle(false);
            showParameter.setCloseCallBack(new CloseCallBack(this, "closeSwitchTpl"));
            ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
            String pageId = this.getView().getPageId();
            Long selectedId = appCache.get(pageId + "_calResultTplCache", Long.class);
            // The template currently cached for this page is preselected in the lookup.
            showParameter.setSelectedRow(selectedId);
            this.getView().showForm(showParameter);
        } else {
            String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板。", "AbstractCalPersonListViewBasePlugin_3",
                    SWC_HSAS_FORMPLUGIN, new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
        }

    }

    /**
     * 切换模板回调函数，刷新列表
     *
     * @param calResultTplId
     */
    public void doSwitchTpl(Long calResultTplId) {
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = this.getView().getPageId();
        // The new id is cached before getEntityType runs, because that method reads the template
        // id from the cache; the refresh then rebuilds columns and data.
        appCache.put(pageId + "_calResultTplCache", calResultTplId);
        // Only an existing list gets the new type; without one, createBillList builds it from the
        // cache later.
        if (billList != null) {
            billList.setEntityType(this.getEntityType());
        }
        this.getView().invokeOperation("refresh");
    }

    protected List<ListField> getSummaryFieldList(Map<String, Map<String, Object>> calResultTplInfo) {
        List<ListField> summaryFieldList = new ArrayList<ListField>(10);
        // Only items kept by filterSumFields are summed; they are sorted by seq and keyed like the
        // item columns so each sum field matches a property.
        calResultTplInfo  = SalaryDetailResultListHelper.filterSumFields(calResultTplInfo);
        List<Map<String, Object>> calResultTplList = new ArrayList<Map<String, Object>>(10);
        for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
            calResultTplList.add(calResultTplObj);
        }
        // 按seq升序排列
        Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int seq1 = (Integer)o1.get("seq");
                int seq2 = (Integer)o2.get("seq");
                return seq1 - seq2;
            }
        });
        for (Map<String, Object> itemMap : calResultTplList) {
            String uniqueCode = (String)itemMap.get("uniquecode");
            String showType = (String)itemMap.get("showType");

            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            ListField field = new ListField();
            field.setKey(columnKey);
            field.setListFieldKey(columnKey);
            field.setSummary(summaryType);
            summaryFieldList.add(field);
        }
        return summaryFieldList;
    }

    protected QFilter[] getQueryFilters(Long calTaskId, long[] selectRows) {
        // Joins the filter panel's cached values with the task id, data permissions and optional
        // row ids into one QFilter, returned as a one-element array.
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        FilterContainer filterContainer =  this.getControl("filtercontainerap");
        // Cached values are grouped as schemefilter, fastfilter and customfilter; a missing group
        // stays an empty list, so the parser never gets null.
        Map<String, List<Map<String, List<Object>>>> filterValues = filterContainer.getCachedFilterValues().createMapFilterValues();

        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();

        if (filterValues.get("schemefilter") != null) {
            schemeFilter = (List) filterValues.get("schemefilter");
        }
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List) filterValues.get("fastfilter");
        }
        if (filterValues.get("customfilter") != null) {
            customFilter = (List) filterValues.get("customfilter");
        }
        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);
        // 按核算任务过滤
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        // 获取权限的相关过滤条件
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", EXPORT_PERMID);

        // Permission rules are ANDed onto the task filter; a null list adds nothing.
        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter.and(qFilter);
            }
        }
        // 快速过滤
        filter = margeFilter(filter, fFilter);
        // 自定义过滤
        filter = margeFilter(filter, cFilter);
        // 方案过滤
        filter = margeFilter(filter, sFilter);
        // 选中的行
        if (selectRows != null && selectRows.length > 0) {
            // Selected row ids narrow the result further; null or empty means every row that
            // passes the other filters.
            filter.and("id", "in", selectRows);
        }
        QFilter[] filters = {filter};
        return filters;
    }

    /**
     * Each parsed filter is ANDed onto the running one, starting from the first when the running
     * filter is null; a null array returns the filter unchanged.
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        // 合并过滤条件
        if (filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }

    /**
     * 校验是否计算任务已被删除
     *
     * @return
     */
    public boolean checkCalTaskExists(BeforeDoOperationEventArgs args) {
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // 如果任务Id已经被删除则提示
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // Reloads the task by id; an empty result shows an error, cancels the operation and
        // returns false.
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("当前薪资核算任务已被删除。无法执行操作。", "AbstractCalPersonListViewBasePlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 删除导出薪资明细缓存的计算人员id
     */
    public void delCacheCalPersonIds() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The exported person-id list is keyed by page id, so only this page's entry is removed.
        pageCache.remove(this.getView().getPageId() + "_cacheCalPersonIds");
    }

    protected void showCurrency() {
        SWCPageCache pageCache = new SWCPageCache(pageView);
        Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
        Label label = this.getControl("showcurrency");
        // The label says hide currency only when the cached toggle is true; null and false both
        // say show currency.
        if (showCurrency == null) {
            label.setText(ResManager.loadKDString("显示币种", "AbstractCalPersonListViewBasePlugin_13", SWC_HSAS_FORMPLUGIN,
                    new Object[0]));
        } else {
            if (showCurrency) {
                label.setText(ResManager.loadKDString("隐藏币种", "AbstractCalPersonListViewBasePlugin_14",
                        SWC_HSAS_FORMPLUGIN, new Object[0]));
            } else {
                label.setText(ResManager.loadKDString("显示币种", "AbstractCalPersonListViewBasePlugin_13",
                        SWC_HSAS_FORMPLUGIN, new Object[0]));
            }
        }
    }

    protected void setShowCurrencyVal() {
        SWCPageCache pageCache = new SWCPageCache(pageView);
        Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
        // A null toggle counts as off, so the first click stores true; every path ends with a
        // refresh so getData reloads values with the new setting.
        if (showCurrency == null) {
            // 显示币种
            pageCache.put(SHOW_CURRENCY, Boolean.TRUE);
            this.getView().invokeOperation("refresh");
            return;
        }
        if (showCurrency) {
            pageCache.put(SHOW_CURRENCY, Boolean.FALSE);
        } else {
            pageCache.put(SHOW_CURRENCY, Boolean.TRUE);
        }
        this.getView().invokeOperation("refresh");
    }

    private ListOperationColumn createOpreationColum(String key, String caption, String operateStr) {
        ListOperationColumn column = new ListOperationColumn();
        List<OperationColItem> items = new ArrayList<OperationColItem>(10);
        OperationColItem copyItem = new OperationColItem();

        // The column has one visible item named after the hsas_calperson form operation with this
        // key, so that operation must exist on the form.
        FormOperate op = FormMetadataCache.getFormOperation("hsas_calperson", operateStr);
        copyItem.setOperationName(op.getOperateName());
        copyItem.setOperationKey(operateStr);
        copyItem.setVisible(true);
        items.add(copyItem);
        column.setOperationColItems(items);
        column.setName(new LocaleString(caption));
        column.setCaption(new LocaleString(caption));
        column.setFieldName(key);
        column.setKey(key);
        return column;
    }

    private void SalaryResultNoTplSet(List<IListColumn> columns, boolean ishandleproration, boolean isEnableRetro) {
        // Called for template "0": person columns, then the task's salary-item columns, are
        // appended to the caller's list, flagged as the salary-result page so no colours or sort
        // order are applied.
        boolean isSalaryResultPage=true;
        buildCalPersonColumns(columns, ishandleproration, isSalaryResultPage, isEnableRetro);
        buildSalaryItemColumns(columns);
    }

    private void buildSalaryItemColumns(List<IListColumn> columns) {
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        // Same task salary-item lookup getEntityType uses for "0", so these columns match the
        // added properties.
        Map<String, Map<String, Object>> calResultTplInfo = helper.getSalaryItemByCalTaskId(calTaskId);
        if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
            return;
        }
        // 将薪资明细结果项目列表字段信息加入到列表项中
        addItemColum(calResultTplInfo, columns);
    }

    /**
     * 构造薪资核算对应的人员列
     */
    protected void buildCalPersonColumns(List<IListColumn> columns, boolean ishandleproration,
            boolean isSalaryResultPage, boolean isEnableRetro) {
        // 颜色缓存
        Map<Long, String> colorMap = new HashMap<Long, String>(16);
        // 冻结列
        Set<String> freezeLines = new HashSet<String>(16);
        // 加载颜色
        SWCDataServiceHelper colorHelper = new SWCDataServiceHelper("hsas_calcolor");
        // All colour records are loaded up front into an id-to-number map used for font colours on
        // custom views.
        DynamicObject[] colorDys = colorHelper.query("id,number", new QFilter[0]);
        // 创建排序优先级缓存
        Map<Integer, String> sortPriorityMap = new HashMap<Integer, String>(16);
        // Collects the order-by clause built at the end, outside the salary-result page only.
        StringBuilder sortPrioritySb = new StringBuilder();
        for (DynamicObject dy : colorDys) {
            colorMap.put(dy.getLong("id"), dy.getString("number"));
        }

        // A list-view id in the form parameter selects the configured layout; without one the
        // fixed default layout is used.
        String calListViewIdStr = (String)this.getView().getFormShowParameter().getCustomParam("calListViewVid");

        // 有定制视图的情况下
        if (!SWCStringUtils.isEmpty(calListViewIdStr)) {
            // 查询计算列表显示字段配置
            long calListViewId = Long.parseLong(calListViewIdStr);
            SWCDataServiceHelper calListViewHelper = new SWCDataServiceHelper("hsas_callistview");
            // The view's column entries decide which fields appear and in what order.
            DynamicObject calListView = calListViewHelper.queryOne(Long.valueOf(calListViewId));
            DynamicObjectCollection viewEntry = calListView.getDynamicObjectCollection("columnentryentity");
            // 隐藏列不显示,并将列顺序设置，第一个为多选框列
            groupSpecialFields();
            // Field groups are loaded first so createListColumn can pick column types; seq starts
            // at 2 because slot 1 is the checkbox.
            int seq = 2;
            for (int i = 0; i < viewEntry.size(); i++) {
                DynamicObject dy = viewEntry.get(i);
                Boolean isdisplay = dy.getBoolean("isdisplay");
                // Hidden entries are skipped without using a seq number.
                if (!isdisplay) {
                    continue;
                }
                String key = dy.getString("field");
                String displayname = dy.getString("displayname");
                if (SWCStringUtils.isEmpty(displayname)) {
                    displayname = dy.getString("fieldname");
                }
                IListColumn newColumn = createListColumn(key, displayname, seq);
                // Colours and sort rules apply only outside the salary-result page, and the
                // calstatus and onholdstatus columns keep their default colour.
                if (!isSalaryResultPage) {
                    if (!SWCStringUtils.equals(key, "calstatus") && !SWCStringUtils.equals(key, "onholdstatus")) {
                        setFontColor(dy, newColumn, colorMap);
                    }
                    setColumnSort(newColumn, dy.getInt("sort"), dy.getInt("sortpriority"), sortPriorityMap);
                }
                columns.add(newColumn);

                // Freeze flags are collected by list field key and applied once all columns are in
                // place.
                Boolean isFreezeColumn = dy.getBoolean("isfreezecolumn");
                if (isFreezeColumn) {
                    freezeLines.add(newColumn.getListFieldKey());
                }
                seq++;
            }

            // 没有开启算税，个税状态列不展示
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            // Optional columns are removed after building: taxstatus without tax calculation,
            // isproration when proration is not handled, retrocal when retro is off.
            if (!enableTax) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            }
            // 未处理分段时，isproration列不展示
            if (!ishandleproration) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "isproration"));
            }

            // 没有启用回溯，那么回溯列不展示
            if (!isEnableRetro) {
                columns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "retrocal"));
            }
        } else {
            // 默认显示
            int seq = 1;
            // 档案编号
            columns.add(createListColumn("filenumber",
                    ResManager.loadKDString("档案编号", "CalPersonListViewPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    seq++));
            // 姓名
            columns.add(createListColumn("name",
                    ResManager.loadKDString("姓名", "CalPersonListViewPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    seq++));
            // 工号
            columns.add(createListColumn("empnumber",
                    ResManager.loadKDString("工号", "CalPersonListViewPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    seq++));

            // Default layout: file number, name, employee number, then one operation column per
            // configured operation field, then status columns and three info columns.
            groupSpecialFields();
            for (Map.Entry<String, DynamicObject> entry : operationFields.entrySet()) {
                DynamicObject operatField = entry.getValue();
                columns.add(createOpreationColum(operatField.getString("field"), operatField.getString("name"), operatField));
            }
            // 计算状态等
            CalPersonListHelper listHelper = new CalPersonListHelper();
            // Tax status is dropped without tax calculation, and tax, pay and allot status are
            // dropped for historical tasks.
            Map<String, String> statusMap = listHelper.getStatusMap();
            // 没有开启算税，个税状态列不展示
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            if (!enableTax) {
                statusMap.remove("taxstatus");
            }
            if (isHisTask(calTaskId)) {
                statusMap.remove("taxstatus");
                statusMap.remove("paystatus");
                statusMap.remove("allotstatus");
            }

            for (Map.Entry<String, String> me : statusMap.entrySet()) {
                // Status columns continue seq after the three identity columns, so the first one
                // gets 4.
                IListColumn statusColumn = createListColumn(me.getKey(), me.getValue(), seq);
                columns.add(statusColumn);
                seq++;
            }
            // 列：添加方式，行政组织，计薪人员组
            IListColumn addTypeColumn = createListColumn("addfiletype",
                    ResManager.loadKDString("添加方式", "CalPersonListViewPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    seq++);
            // createListColumn switches these two keys to adminorg.name and empgroup.name for
            // historical tasks.
            IListColumn adminOrgColumn = createListColumn("salaryfilev.adminorg.name",
                    ResManager.loadKDString("挂靠行政组织", "CalPersonListViewPlugin_8", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    seq++);
            IListColumn empGroupColumn = createListColumn("salaryfilev.empgroup.name",
                    ResManager.loadKDString("计薪人员组", "CalPersonListViewPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0]),
                    seq++);
            columns.add(addTypeColumn);
            columns.add(adminOrgColumn);
            columns.add(empGroupColumn);
            // 默认按档案编号升序排列
            sortPriorityMap.put(1, "filenumber asc");
        }
        // - 第一列是checkbox，不影响判断逻辑
        int maxFixColumn = 0;
        // maxFixColumn ends as one past the last frozen column's index, e.g. frozen columns at
        // indices 2 and 5 give 6, so indices 0 to 5, checkbox included, are fixed.
        for (int i = 0; i < columns.size(); i++) {
            if (freezeLines.contains(columns.get(i).getListFieldKey())) {
                // 将最大值推到所勾选的数据范围内
                maxFixColumn = i + 1;
            }
        }

        // 冻结到最后一个冻结列为止的所有列
        for (int i = 0; i < maxFixColumn; i++) {
            columns.get(i).setFixed(true);
        }

        // Priorities 1 to SORT_COUNT_MAX are joined in priority order and id asc is always added
        // last, e.g. priority 1 "name asc " and priority 3 "empnumber desc " give "name asc
        // ,empnumber desc ,id asc"; the default layout gives "filenumber asc,id asc".
        if (!isSalaryResultPage) {
            // 对优先级高于SORT_COUNT_MAX以上的优先级，直接忽略
            for (int i = 1; i <= SORT_COUNT_MAX; i++) {
                String order = sortPriorityMap.get(i);
                if (order != null) {
                    if (sortPrioritySb.length() > 0) {
                        sortPrioritySb.append(',').append(order);
                    } else {
                        sortPrioritySb.append(order);
                    }
                }
            }
            // 最后按id排序
            if (sortPrioritySb.length() > 0) {
                sortPrioritySb.append(',');
            }
            sortPrioritySb.append("id asc");
            // The order is set on the designed billlistap control and cached as calpersonorderby
            // for later readers.
            BillList billList = (BillList)this.getControl("billlistap");
            String orderby = sortPrioritySb.toString();
            billList.setOrderBy(orderby);
            log.info("calperson query order is:{}", orderby);
            this.getPageCache().put("calpersonorderby", orderby);
        }

    }

    private void groupSpecialFields() {
        // Number, date and operation field configs are sorted into the three member collections;
        // they are filled only while the number set or the date set is empty, so later calls still
        // query but add nothing.
        SWCDataServiceHelper calFieldHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter numberFilter = new QFilter("type", "in", Arrays.asList("number", "date", "operation"));
        DynamicObject[] fields = calFieldHelper.query("field,type,number,name", new QFilter[] {numberFilter});
        if (numberFields.isEmpty() || dateFields.isEmpty()) {
            for (DynamicObject dynamicObject : fields) {
                if (SWCStringUtils.equals(dynamicObject.getString("type"), "number")) {
                    numberFields.add(dynamicObject.getString("field"));
                } else if (SWCStringUtils.equals(dynamicObject.getString("type"), "date")) {
                    dateFields.add(dynamicObject.getString("field"));
                } else if (SWCStringUtils.equals(dynamicObject.getString("type"), "operation")) {
                    operationFields.put(dynamicObject.getString("field"), dynamicObject);
                }
            }
        }
    }

    private IListColumn createListColumn(String key, String caption, int colIndex) {
        // 历史任务改取计算人员上的行政组织、计薪人员组字段
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // For historical tasks, admin org and employee group come from the person record instead
        // of the salary-file version, and hasAdminOrg or hasEmpGroup is marked in the page cache.
        if (isHisTask(calTaskId)) {
            if (SWCStringUtils.equals(key, "salaryfilev.adminorg.name")) {
                key = "adminorg.name";
                this.getPageCache().put("hasAdminOrg", Boolean.TRUE.toString());
            } else if (SWCStringUtils.equals(key, "salaryfilev.empgroup.name")) {
                key = "empgroup.name";
                this.getPageCache().put("hasEmpGroup", Boolean.TRUE.toString());
            }
        }

        // Type precedence: number, then date, then operation, else a plain column.
        DynamicObject operationField = operationFields.get(key);
        if (numberFields.contains(key)) {
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setZeroShow(false);
            if (SWCStringUtils.equals("caltask.payrollyear", key)) {
                decimalCol.setDisplayFormatString("0");
            }
            makeListColumn(decimalCol, key, caption, colIndex);
            return decimalCol;
        } else if (dateFields.contains(key)) {
            DateListColumn dateListColumn = new DateListColumn();
            IInteService service = ServiceFactory.getService(IInteService.class);
            String dateFormat = service.getDateFormat(RequestContext.get().getCurrUserId());
            dateListColumn.setDisplayFormatString(dateFormat);
            // Start pay date is shown as year and month, overriding the user's date format.
            if (SWCStringUtils.equals("salaryfilev.startpaydate", key)) {
                dateListColumn.setDisplayFormatString("yyyy-MM");
            }
            makeListColumn(dateListColumn, key, caption, colIndex);
            return dateListColumn;
        } else if (operationField != null) {
            // Operation columns get no seq, unlike the other column kinds.
            ListOperationColumn column = createOpreationColum(key, caption, operationField);
            return column;
        }
        ListColumn col = new ListColumn();
        makeListColumn(col, key, caption, colIndex);
        return col;
    }

    protected boolean isHisTask(Long calTaskId) {
        // The answer is cached as "true" or "false"; on a miss cacheTaskInfo loads the task, and
        // if it is not found nothing is cached and the result is false, so the next call queries
        // again.
        String isHisTask = this.getPageCache().get("isHisTask");
        if (SWCStringUtils.isNotEmpty(isHisTask)) {
            return SWCStringUtils.equals(Boolean.TRUE.toString(), isHisTask);
        }
        cacheTaskInfo(calTaskId);
        return SWCStringUtils.equals(Boolean.TRUE.toString(), this.getPageCache().get("isHisTask"));
    }

    protected void cacheTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = helper.queryOriginalOne("tasktype,ishandleproration", new QFilter[] {new QFilter("id", "=", calTaskId)});
        if (calTask != null) {
            // Task type "2" is cached as historical; the proration flag is cached alongside as
            // isProration.
            this.getPageCache().put("isHisTask", String.valueOf(SWCStringUtils.equals(calTask.getString("tasktype"), "2")));
            this.getPageCache().put("isProration", calTask.getString("ishandleproration"));
        }
    }

    private void setFontColor(DynamicObject dy, IListColumn column, Map<Long, String> colorMap) {
        // An unknown or missing colour id gives a null colour from the map.
        String color = colorMap.get(dy.getLong("calcolor.id"));
        column.setForeColor(color);
    }

    private void setColumnSort(IListColumn column, int sort, int sortPriority, Map<Integer, String> sortPriorityMap) {
        if (column instanceof ListColumn) {
            // Sort code 1 adds an ascending entry and 2 a descending one, any other code none; a
            // later column with the same priority overwrites the earlier entry.
            if (sort == 1) {
                sortPriorityMap.put(sortPriority, ((ListColumn)column).getKey() + " asc ");
            } else if (sort == 2) {
                sortPriorityMap.put(sortPriority, ((ListColumn)column).getKey() + " desc ");
            }
        }
    }

    private ListOperationColumn createOpreationColum(String key, String caption, DynamicObject operationField) {
        ListOperationColumn column = new ListOperationColumn();
        List<OperationColItem> items = new ArrayList<OperationColItem>(10);
        OperationColItem copyItem = new OperationColItem();

        // Same as the string overload, except the operation key comes from the config row's
        // number.
        FormOperate op = FormMetadataCache.getFormOperation("hsas_calperson", operationField.getString("number"));
        copyItem.setOperationName(op.getOperateName());
        copyItem.setOperationKey(operationField.getString("number"));
        copyItem.setVisible(true);
        items.add(copyItem);
        column.setOperationColItems(items);
        column.setName(new LocaleString(caption));
        column.setCaption(new LocaleString(caption));
        column.setFieldName(key);
        column.setKey(key);
        return column;
    }

    private void makeListColumn(ListColumn listColumn, String key, String caption, int colIndex) {
        // Key, list field key and field name are all the same key, so the column binds to the
        // property of that name.
        listColumn.setCaption(new LocaleString(caption));
        listColumn.setKey(key);
        listColumn.setListFieldKey(key);
        listColumn.setFieldName(key);
        listColumn.setSeq(colIndex);
    }

    /**
     * Data provider that adds salary-item values to each loaded page, using the enclosing plugin's
     * template map, task id and page view.
     */
    public class CalDetailResultLoadDataImpl extends ListDataProvider {
        boolean isSelectAllRows = false;

        /**
         * Returning true asks for ids only when all rows are selected; the flag set here keeps
         * getData from touching id-only rows for the rest of this provider's life.
         */
        protected boolean isOnlyPK4SelectedAllRows() {
            isSelectAllRows = true;
            // 列表选中所有行时只加载ID
            return true;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Base rows are loaded first; the item and currency properties are then added to their
            // row type so the service can write item values onto them.
            DynamicObjectCollection calResultDatas = super.getData(start, limit);
            // Nothing is added when no items are known or only ids were loaded.
            if (calResultTplMap == null || calResultTplMap.size() == 0 || isSelectAllRows) {
                // 如果选中所有行，只会给到id,所以不能重取
                return calResultDatas;
            }
            // 动态类型加上薪资项目属性
            addItemProp(calResultTplMap, calResultDatas.getDynamicObjectType());
            // 加上默认币种属性
            addCurrencyProp(calResultDatas.getDynamicObjectType(), CURRENCY_KEY);
            SWCPageCache pageCache = new SWCPageCache(pageView);
            Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
            // 设置薪资结果项目值
            SalaryDetailResultListService service = new SalaryDetailResultListService();
            // Fills item values and currencies into the rows; showCurrency may be null when the
            // toggle was never used.
            service.getCalResultItemData(calResultDatas, calResultTplMap, calTaskId, CURRENCY_KEY, showCurrency);

            // 根据开关设置是否合计
            if (isShowSum()) {
                // Sum fields are set on the query builder only when the show-sum extension allows
                // totals.
                List<ListField> summaryFieldList = getSummaryFieldList(calResultTplMap);
                this.getQueryBuilder().setSumFields(summaryFieldList);
            }
            return calResultDatas;
        }

        public List<SummaryResult> getSummaryResults() {
            SalaryDetailResultListService service = new SalaryDetailResultListService();
            SWCPageCache pageCache = new SWCPageCache(pageView);

            // The first computed list is returned for every later call on this plugin instance.
            if (cacheSummaryResultList != null) {
                return cacheSummaryResultList;
            }
            // Totals show currency only when the user's currency prefix setting is not "3" and the
            // page toggle is true; e.g. "3" gives false, and another prefix with the toggle never
            // set also gives false. A null format skips straight to the toggle.
            Boolean showCurrency = Boolean.TRUE;

            IInteService inteService = ServiceFactory.getService(IInteService.class);
            Map<String, String> currencyFormat = inteService.getCurrencyFormat(RequestContext.get().getCurrUserId());
            String cnyShowPrefix = null;
            if (currencyFormat != null) {
                cnyShowPrefix = currencyFormat.get("cnyShowPrefix");
                if ("3".equals(cnyShowPrefix)) {
                    showCurrency = Boolean.FALSE;
                } else {
                    showCurrency = Boolean.TRUE;
                }
            }
            if (showCurrency) {
                // 取页面缓存的币种显示开关，未设置时不显示
                showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
                if (showCurrency == null) {
                    showCurrency = Boolean.FALSE;
                }
            }
            List<SummaryResult> summaryResultList = new ArrayList<>();
            // The prefix setting, null when the user has no currency format, is passed on with the
            // task and item map.
            service.getAmountFieldTotalValueByCalResult(calTaskId, calResultTplMap, summaryResultList, showCurrency,
                    cnyShowPrefix);
            cacheSummaryResultList = summaryResultList;
            return summaryResultList;
        }

        /**
         * 创建插件代理对象
         * 说明 : 是否显示合计
         *
         * @return
         */
        private boolean isShowSum() {
            ICalPersonListAutoSumPlugin defaultPlugin = new ICalPersonListAutoSumPlugin() {
                @Override
                public boolean isShowSum() {
                    // Unlike getIsAutoSum, the default here is true, so totals show unless a
                    // replacing extension answers false.
                    return true;
                }
            };
            // 将默认实现实例封装成插件代理对象
            AtomicBoolean isShowSum = new AtomicBoolean(true);
            HRPluginProxy<ICalPersonListAutoSumPlugin> hrPluginProxy =
                HRPlugInProxyFactory.create(defaultPlugin, ICalPersonListAutoSumPlugin.class,
                    "kd.sdk.swc.hsas.formplugin.calperson.ICalPersonListAutoSumPlugin#"
                        + "isShowSum", null);
            // 调用代理插件实现是否显示合计
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                isShowSum.set(proxy.isShowSum());
                return null;
            });

            return isShowSum.get();
        }
    }

}
