/*
 * Drives a read-only view of a payroll task's result-cover data. The view has two tabs: summary
 * data (cover type "2") and proration data (cover type "1"). Each tab shows its rows in a child
 * list form embedded in a container, and the child's page id is kept in this view's page cache so
 * search and row selection can reach it. Salary item, person and cover data needed by the child
 * lists and the modal editor are stored in an app cache region per task, keyed by task id and this
 * page's id, and all of it is cleared in pageRelease. Delete and modify run checks in a fixed
 * order: permission, no running calculation, then taking the task's result-cover mutex. After
 * that, a confirm callback or the modal editor's close callback does the work and releases the
 * mutex. Export only checks permissions and never takes the mutex.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

/**
 * Receives form events, the search boxes' enter events and the tab control's select events. All
 * state lives in the page cache, the app cache or the form show parameter, so no instance fields
 * are kept between requests.
 */
public class ResultCoverDataViewListPlugin extends AbstractFormPlugin implements SearchEnterListener, TabSelectListener {
    private static final Log logger = LogFactory.getLog(ResultCoverDataViewListPlugin.class);
    /**
     * Keys of the container controls that host the embedded child lists. initialize registers them
     * as custom controls.
     */
    private static final String KEY_SUMENTITY = "sumentity";
    private static final String KEY_PRORATIONENTITY = "prorationentity";
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_SEARCH1 = "searchap1";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_EXPORT = "export";
    private static final String KEY_DELETE = "delete";
    private static final String KEY_MODIFY = "modify";
    private static final String KEY_TABSUM = "tabsum";
    private static final String KEY_TABPRORATION = "tabproration";
    /**
     * Form ids of the child lists opened into those containers. openCoverDataEntry clears this
     * user's saved settings for both forms before each open.
     */
    private static final String KEY_SUMCOVERDATALIST = "hsas_sumcoverdatalist";
    private static final String KEY_PRORATIONCOVERLIST = "hsas_prorationcoverlist";

    /**
     * Callback ids that confirmCallBack switches on.
     */
    private static final String CONFIRM_EXPORT_CALLBACK = "confirm_export_callback";
    private static final String CONFIRM_DELETE_CALLBACK = "confirm_delete_callback";
    /**
     * Page-cache key that carries the person ids passing checkPersonCalStatus from deleteCoverData
     * to its confirm callback.
     */
    private static final String VALID_DELETE_PERSON_CACHE_KEY = "valid_delete_person";
    private static final String CONFIRM_REMOVEINVALID_CALLBACK = "confirm_removeinvalid_callback";

    /**
     * Picks the tab before the form is built. A pageType of salaryDetailResultPage forces the
     * summary tab and hides the proration tab. prorationResultDetailPage or calReportPage force
     * the proration tab and hide the summary tab. Otherwise the cached tab is kept, and tabsum is
     * used if none is cached.
     */
    @Override
    public void initialize() {
        getView().addCustomControls(new String[]{KEY_SUMENTITY, KEY_PRORATIONENTITY});

        // The cached tab survives round trips, so a tab the user picked earlier is kept when no
        // pageType forces one.
        String tabKey = this.getPageCache().get("currenttab");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String pageType = (String) showParameter.getCustomParam("pageType");

        // 薪资明细结果详情和核算报告页面只显示对应的页签
        if (SWCStringUtils.equals("salaryDetailResultPage", pageType)) {
            tabKey = "tabsum";
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TABPRORATION});
        }

        if (SWCStringUtils.equals("prorationResultDetailPage", pageType) || "calReportPage".equals(pageType)) {
            tabKey = "tabproration";
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TABSUM});
        }

        if (SWCStringUtils.isEmpty(tabKey)) {
            tabKey = "tabsum";
        }
        // Written back so that getCoverType, refreshEntity, createNewData and the delete callback
        // all read the same tab.
        this.getPageCache().put("currenttab", tabKey);
        setSearchVisible(tabKey);
    }

    /**
     * Both search boxes report to this plugin. setSearchVisible keeps only one of them visible at
     * a time, so one handler serves both tabs.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        Search search = (Search) this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
        Search search1 = (Search) this.getView().getControl(KEY_SEARCH1);
        search1.addEnterListener(this);
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        addItemClickListeners("toolbarap");
    }

    /**
     * Stores the typed text in the helper's cache, keyed by task and this page's id. It then makes
     * the child list re-run its load through a no-op refresh operation and pushes that action to
     * the client.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String searchText = evt.getText();
        String pageId = this.getPersonPageId();
        CalResultCoverHelper.cacheSearchText(searchText, this.getTaskId(), pageId);
        // 刷新子页面以按搜索文本重新加载数据
        String subPageId = pageCache.get(pageId, String.class);
        // The child page id was stored under this page's id by openCoverDataEntry, so this relies
        // on a child list having been opened already.
        IFormView childView = this.getView().getView(subPageId);
        childView.invokeOperation("donothing_refresh");
        this.getView().sendFormAction(childView);
    }

    /**
     * Clears both search boxes and the cached search text so a filter typed on one tab does not
     * carry into the other. refreshEntity then reopens the child list for the newly selected tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        this.getPageCache().put("currenttab", tabKey);
        setSearchVisible(tabKey);
        Search search = (Search)this.getView().getControl(KEY_SEARCH);
        Search search1 = (Search)this.getView().getControl(KEY_SEARCH1);
        search.setSearchKey("");
        search1.setSearchKey("");
        CalResultCoverHelper.cleanCacheSearchText(this.getTaskId(), this.getPersonPageId());
        refreshEntity();
    }

    /**
     * Dispatches toolbar buttons by item key. Keys other than delete, modify, refresh and export
     * are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case KEY_DELETE:
                deleteCoverData();
                break;
            case KEY_MODIFY:
                modifyCoverData();
                break;
            case KEY_REFRESH:
                refreshEntity();
                break;
            case KEY_EXPORT:
                doExportData();
                break;
            default:
                break;
        }
    }

    /**
     * Runs its setup once per page. The first call sets the "enter" flag, and any later call
     * returns at once, so labels, context and the child list are not rebuilt.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String enter = pageCache.get("enter");
        if (SWCStringUtils.isEmpty(enter)) {
            pageCache.put("enter", "1");
        } else {
            return;
        }
        // Same fallback to the summary tab as initialize, in case no tab was cached.
        String tabKey = pageCache.get("currenttab");
        if (SWCStringUtils.isEmpty(tabKey)) {
            tabKey = KEY_TABSUM;
            pageCache.put("currenttab", tabKey);
        }
        setSearchVisible(tabKey);
        initTaskInfo();
        initCalPayRollTaskContext();

        // Fills the task's app cache with the salary item map and the selected person list before
        // the child list is opened with the same task and page id.
        this.cachePersonIdAndSalaryItemData(getTaskId(), getPersonPageId());
        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            // The third argument is the cover type handed to the child: "2" for summary, "1" for
            // proration, the same mapping as getCoverType.
            openCoverDataEntry(KEY_SUMENTITY, KEY_SUMCOVERDATALIST, "2");
        } else {
            openCoverDataEntry(KEY_PRORATIONENTITY, KEY_PRORATIONCOVERLIST, "1");
        }
    }

    /**
     * Handles answers to the three confirm dialogs raised by doExportData, deleteCoverData and
     * modifyCoverData. The task id and this page's id are read once for all branches.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();

        switch (callBackId) {
            case CONFIRM_EXPORT_CALLBACK:
                if (MessageBoxResult.Yes.equals(result)) {
                    // Export of everything: an empty id list and true are passed, together with
                    // the pageType. The selected-rows export in doExportData passes the ids and
                    // false instead.
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    String pageType = (String) formShowParameter.getCustomParam("pageType");
                    CalResultCoverImportService service = new CalResultCoverImportService();
                    List<String> idStrList = new ArrayList<>(0);
                    String coverType = this.getCoverType();
                    service.exportResultCoverData(taskId, personPageId, this.getView(), idStrList, coverType, true, pageType);
                }
                break;
            case CONFIRM_DELETE_CALLBACK:
                try {
                    if (MessageBoxResult.Yes.equals(result)) {
                        // The permission is checked again when the user answers, using the same
                        // permission item as deleteCoverData, because rights may have changed while
                        // the dialog was open.
                        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("您没有覆盖数据“删除”的操作权限，请联系管理员。", "ResultCoverDataViewListPlugin_11", "swc-hsas-formplugin", new Object[0]));
                            return;
                        }
                        String tabKey = this.getPageCache().get("currenttab");
                        // Same tab-to-type mapping as getCoverType.
                        String coverType = SWCStringUtils.equals("tabproration", tabKey) ? "1" : "2";
                        SWCPageCache pageCache = new SWCPageCache(this.getView());
                        // 可删除的人员取自页面缓存
                        List<Long> validIdList = (List<Long>) pageCache.get(VALID_DELETE_PERSON_CACHE_KEY, List.class);
                        List<String> idList = this.getSelectedIds();
                        List<String> validIdStrList = new ArrayList<>(10);
                        // Keeps only the selected rows whose person id is in the cached valid list.
                        // Summary ids are the person id itself, while proration ids carry the person
                        // id before the first '#'. For example, valid [1001] with selection ["1001#7",
                        // "1002#7"] keeps only "1001#7".
                        for (String idstr : idList) {
                            if (SWCStringUtils.equals("2", coverType)) {
                                if (validIdList.contains(Long.parseLong(idstr))) {
                                    validIdStrList.add(idstr);
                                }
                            } else {
                                String[] split = idstr.split("#");
                                if (validIdList.contains(Long.parseLong(split[0]))) {
                                    validIdStrList.add(idstr);
                                }
                            }
                        }
                        // Deletes only the filtered ids, so rows rejected by checkPersonCalStatus stay
                        // untouched even though the user selected them.
                        this.deleteSelectedCoverData(tabKey, validIdStrList, coverType);
                    }
                } finally {
                    // Reached on every exit from the branch above, including an early return or an
                    // exception, freeing the mutex taken by checkLock in deleteCoverData.
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                }
                break;
            case CONFIRM_REMOVEINVALID_CALLBACK:
                if (MessageBoxResult.Yes.equals(result)) {
                    // 按照idstr将失效的分段去掉后承接以前逻辑
                    Map<String, List<String>> idStrMap = (Map<String, List<String>>) JSONObject.parseObject(event.getCustomVaule(), Map.class);
                    List<String> invalidList = idStrMap.get("invalidList");
                    // Invalid segments are deleted first. The remaining valid ids are then cached
                    // and the modal editor opens. The mutex stays held until closedCallBack runs
                    // when that modal closes.
                    CalResultCoverHelper.deleteProrationCoverDataByKeys(invalidList);
                    this.cacheProrationCoverData(idStrMap.get("validList"), taskId, personPageId);
                    this.openCaLResultCoverView("1");
                } else {
                    // Declining means no modal will open, so the mutex taken in modifyCoverData is
                    // released here instead.
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles closing of the modal editor opened by openCaLResultCoverView, whose action id is the
     * form id. It reloads the child list so edits appear, then releases the mutex that
     * modifyCoverData left held.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "hsas_calresultcoverlist":
                refreshEntity();
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                break;
            default:
                break;
        }
    }

    /**
     * Removes every per-page entry from the task's app cache region, so a closed page leaves no
     * salary item, person, cover data, count or search entries behind. The keys are built with the
     * same patterns the writers use, for example personSimpleData in assembleAndCacheCalPersonData
     * and salaryItemTransfer and viewpersonidlist in cachePersonIdAndSalaryItemData.
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        Long taskId = getTaskId();
        String pageId = this.getPersonPageId();
        // The region name uses %s and the keys use %d. Both render the Long task id as the same
        // decimal text, so writers and this cleanup meet on the same names.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cachePersonDataKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, pageId);
        String cacheProrationDataKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, pageId);
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, pageId);
        String cacheKey1 = String.format(Locale.ROOT, "viewprorationcoverdata_%d_%s", taskId, pageId);
        String cacheKey2 = String.format(Locale.ROOT, "viewsumcoverdata_%d_%s", taskId, pageId);
        String cacheKey3 = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, pageId);
        String cacheKey4 = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, pageId);
        String cacheKey5 = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, pageId);
        appCache.remove(cachePersonDataKey);
        appCache.remove(cacheProrationDataKey);
        appCache.remove(cacheKey);
        appCache.remove(cacheKey1);
        appCache.remove(cacheKey2);
        appCache.remove(cacheKey3);
        appCache.remove(cacheKey4);
        appCache.remove(cacheKey5);
        // Search text is kept by the helper apart from these keys, so it is cleared through the
        // helper as well.
        CalResultCoverHelper.cleanCacheSearchText(taskId, pageId);
    }

    /**
     * searchap belongs to the summary tab and searchap1 to the proration tab. Any tab key other
     * than tabsum shows searchap1.
     */
    private void setSearchVisible(String tabKey) {
        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SEARCH1});
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_SEARCH});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_SEARCH1});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SEARCH});
        }
    }

    /**
     * Export order: permission item, then the parent page's data-right flag, then the selection.
     * Without the permission it returns silently. The mutex is never taken, so nothing needs
     * releasing on any exit.
     */
    private void doExportData() {
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000004ae");
        if (!hasPerm) {
            return;
        }

        boolean checkDataAuth = this.checkDataAuth();
        if (!checkDataAuth) {
            return;
        }
        Long taskId = getTaskId();
        String personPageId = this.getPersonPageId();
        List<String> idStrList = this.getSelectedIds();
        String coverType = this.getCoverType();
        if (SWCListUtils.isEmpty(idStrList)) {
            // 两种导出：1.无选中项，询问是否导出全量； 2.已选项，无需校验核算状态，直接导出
            int dataSize = getDataSize(taskId, personPageId, coverType);
            if (dataSize == 0) {
                String noDataMsg = ResManager.loadKDString("暂无数据可以导出。", "ResultCoverDataViewListPlugin_9", "swc-hsas-formplugin", new Object[0]);
                this.getView().showTipNotification(noDataMsg);
            } else {
                String msg = MessageFormat.format(ResManager.loadKDString("当前操作将导出{0}张覆盖数据，是否导出？", "ResultCoverDataViewListPlugin_3", "swc-hsas-formplugin", new Object[0]), dataSize);
                // The actual export of all data happens in confirmCallBack under
                // CONFIRM_EXPORT_CALLBACK, and only when the user answers Yes.
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_EXPORT_CALLBACK, this));
            }
        } else {
            // checkHasDataAuth removes the unpermitted ids from idStrList itself, so the export
            // below receives only permitted rows.
            boolean dataAuth = checkHasDataAuth(idStrList, coverType, taskId);
            if (!dataAuth) {
                String noDataMsg = ResManager.loadKDString("很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。",
                        "ResultCoverDataViewListPlugin_13", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(noDataMsg);
            } else {
                CalResultCoverImportService service = new CalResultCoverImportService();
                service.exportResultCoverData(taskId, personPageId, this.getView(), idStrList, coverType, false);
            }
        }
    }


    /**
     * Filters idStrList in place against the persons the helper returns for the export permission
     * item and this cover type. It returns false only when nothing remains. For example, ["5#1",
     * "6#1"] with permitted persons [5] leaves ["5#1"] and returns true. A null or empty input
     * list makes it return false.
     */
    private boolean checkHasDataAuth(List<String> idStrList, String coverType, Long taskId) {
        // 取有导出权限的人，再比对
        List<Long> personIds = CalResultCoverHelper.getResultCoverDataPersonIdList(taskId, "4730fc9f000004ae", coverType);
        Iterator<String> iterator = idStrList.iterator();
        while (iterator.hasNext()) {
            String personIdStr = iterator.next();
            Long personId;
            if (SWCStringUtils.equals("2", coverType)) {
                personId = Long.valueOf(personIdStr);
            } else {
                String[] split = personIdStr.split("#");
                // Proration ids start with the person id, followed by '#' and further parts, so
                // only the first part is compared.
                personId = Long.valueOf(split[0]);
            }
            if (!personIds.contains(personId)) {
                iterator.remove();
            }
        }
        if (SWCListUtils.isEmpty(idStrList)) {
            return false;
        }
        return true;
    }

    /**
     * Looks up the parent page's show parameter in the current session. If that page has been
     * flagged with cancelled data rights, the flag is copied onto this view and an OK-only message
     * is shown. It returns false so callers stop. A missing parent parameter lets the operation
     * continue.
     */
    private boolean checkDataAuth() {
        // 父页面的数据权限已变更时中止操作
        FormShowParameter parentViewParameter = SessionManager.getCurrent().getFormShowParameter(this.getView().getFormShowParameter().getParentPageId());
        if (parentViewParameter != null && parentViewParameter.isCancelDataRight()) {
            this.getView().getFormShowParameter().setCancelDataRight(true);
            String msg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
                    "ResultCoverDataViewListPlugin_10", "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("1000200"));
            return false;
        }
        return true;
    }

    /**
     * Summary type counts the cal persons among those permitted for export, filtered by the search
     * text. Proration type asks the helper for a count that also depends on the pageType and this
     * page's id.
     */
    private int getDataSize(Long taskId, String personPageId, String coverType) {
        String searchText = CalResultCoverHelper.getCacheSearchText(taskId, personPageId);
        int dataSize;
        if (SWCStringUtils.equals("2", coverType)) {
            List<Long> personIds = CalResultCoverHelper.getResultCoverDataPersonIdList(taskId, "4730fc9f000004ae", coverType);
            dataSize = CalResultCoverHelper.getCalPersonDyObjCount(personIds, taskId, searchText);
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String pageType = (String) formShowParameter.getCustomParam("pageType");
            dataSize = CalResultCoverHelper.getProrationCoverDataCount(taskId, searchText, pageType, personPageId);
        }
        return dataSize;
    }

    /**
     * Returns "1" only when the cached tab is tabproration. A null or any other tab gives "2", so
     * summary is the default.
     */
    private String getCoverType() {
        String tabKey = getPageCache().get("currenttab");
        return SWCStringUtils.equals("tabproration", tabKey) ? "1" : "2";
    }

    /**
     * Rebuilds the app cache entries and reopens the child list for the current tab. Opening
     * replaces the child page id stored under this page's id, so later searches and selections
     * target the new child.
     */
    private void refreshEntity() {
        this.cachePersonIdAndSalaryItemData(getTaskId(), getPersonPageId());
        String tabKey = getPageCache().get("currenttab");
        if (SWCStringUtils.isEmpty(tabKey)) {
            tabKey = KEY_TABSUM;
            this.getPageCache().put("currenttab", tabKey);
        }
        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            openCoverDataEntry(KEY_SUMENTITY, KEY_SUMCOVERDATALIST, "2");
        } else {
            openCoverDataEntry(KEY_PRORATIONENTITY, KEY_PRORATIONCOVERLIST, "1");
        }
    }

    /**
     * Turns the chosen proration ids into a list of maps through the helper and stores it under
     * the prorationCoverData key, where the modal editor opened next can find it with the same
     * task and page id.
     */
    private void cacheProrationCoverData(List<String> selectedIdList, Long taskId, String curPageId) {
        List<Map<String, String>> prorationItemCoverDataList = CalResultCoverHelper.assembleSelectedProrationCoverDataList(taskId, selectedIdList, false);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, prorationItemCoverDataList);
    }

    /**
     * Builds a map from salary item id to {itemid, itemname}, lets the helper add more data to it,
     * and caches it along with the selected person list. When the rule version yields no items it
     * returns before writing, so older entries for this page stay as they were.
     */
    private void cachePersonIdAndSalaryItemData(Long taskId, String curPageId) {
        Map<String, Object> itemMap = CalResultCoverHelper.assembleCoverSalaryItemMap(getCalRuleVid());
        if (itemMap.size() == 0) {
            return;
        }
        // The LinkedHashMap keeps the items in the helper's order. For example, entry ("3001",
        // "Base") becomes 3001 -> {itemid: "3001", itemname: "Base"}. A non-numeric item key would
        // make Long.parseLong throw.
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(itemMap.size());
        for (Map.Entry<String, Object> obj : itemMap.entrySet()) {
            Map<String, String> map = salaryItemMap.computeIfAbsent(Long.parseLong(obj.getKey()), single -> new HashMap<>(2));
            map.put("itemid", obj.getKey());
            map.put("itemname", obj.getValue().toString());
        }
        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, curPageId);
        String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, salaryItemMap);
        appCache.put(personIdCacheKey, this.getSelectedPersonList());
    }

    /**
     * Same salary item map as cachePersonIdAndSalaryItemData, then loads the cal person objects
     * for the selected ids, which are plain person ids for summary data. The salary item map is
     * always cached once items exist. Person data is cached only when at least one person comes
     * back.
     */
    private void cacheSumCoverData(List<String> selectedIdList, Long taskId, String curPageId, boolean isView) {
        Map<String, Object> itemMap = CalResultCoverHelper.assembleCoverSalaryItemMap(getCalRuleVid());
        if (itemMap.size() == 0) {
            return;
        }
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(itemMap.size());
        for (Map.Entry<String, Object> obj : itemMap.entrySet()) {
            Map<String, String> map = salaryItemMap.computeIfAbsent(Long.parseLong(obj.getKey()), single -> new HashMap<>(2));
            map.put("itemid", obj.getKey());
            map.put("itemname", obj.getValue().toString());
        }

        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);
        // Summary ids are person ids in string form. A non-numeric id makes Long.valueOf throw
        // before anything is cached.
        List<Long> idList = selectedIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        DynamicObject[] calPersons = CalResultCoverHelper.getCalPersonData(idList, taskId, isView, "2DXPU453B4ZK");

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, salaryItemMap);
        if (calPersons == null || calPersons.length <= 0) {
            return;
        }
        // Writes the person simple data under the personSimpleData key for this page, which is the
        // key the following lines read.
        this.assembleAndCacheCalPersonData(Arrays.asList(calPersons), taskId);
        String personSimpleDataCacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, curPageId);
        Map<Long, Map<String, String>> personSimpleDataMap = (Map<Long, Map<String, String>>) appCache.get(personSimpleDataCacheKey, Map.class);
        appCache.put(personSimpleDataCacheKey, personSimpleDataMap);
    }

    /**
     * Builds the simple data map for the given persons and stores it under personSimpleData with
     * this view's own page id. That id equals the curPageId callers pass, because they also take
     * it from getPersonPageId. The map is also returned to the caller.
     */
    private Map<String, Map<String, String>> assembleAndCacheCalPersonData(List<DynamicObject> validCalPersonList, Long taskId) {
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper.assembleCalPersonSimpleDataMap(validCalPersonList, taskId, true);
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, this.getPersonPageId());
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        appCache.put(cacheKey, calPersonSimpleDataMap);
        return calPersonSimpleDataMap;
    }

    /**
     * Opens a child list into the given container, passing the pageType, the task id, its currency
     * precision and id, this page's id, the cover type and isView "1". The task map must hold both
     * "precision" and "currencyId": a missing value is concatenated as "null", which fails to
     * parse and throws.
     */
    private void openCoverDataEntry(String targetKey, String formId,String coverType) {
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), KEY_SUMCOVERDATALIST);
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), KEY_PRORATIONCOVERLIST);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");

        FormShowParameter formShow = new FormShowParameter();
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        OpenStyle openStyle = formShow.getOpenStyle();
        openStyle.setTargetKey(targetKey);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId(formId);
        formShow.setParentPageId(personPageId);
        formShow.setCustomParam("pageType", pageType);
        formShow.setCustomParam("taskId", taskId);
        formShow.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        formShow.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        formShow.setCustomParam("personPageId", personPageId);
        formShow.setCustomParam("coverType", coverType);
        formShow.setCustomParam("isView", "1");

        // showForm assigns the child its page id, so the id is read from formShow only after this
        // call.
        this.getView().showForm(formShow);
        // 记录子页面的pageId，供搜索和取选中行使用
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Both entries are stored: getSelectedIds and search read the child page id stored under
        // this page's id.
        pageCache.put("personPageId", personPageId);
        pageCache.put(personPageId, formShow.getPageId());
    }

    /**
     * Modify order: permission item, no running calculation, then take the mutex. From the lock
     * onward, every exit must either release the mutex or leave it to a callback. Empty or fully
     * invalid selections release it here. The remove-invalid confirm and the modal editor release
     * it in their callbacks.
     */
    private void modifyCoverData() {
        if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP")) {
            return;
        }

        String coverType = this.getCoverType();
        Long taskId = this.getTaskId();

        String opType;
        // opType is derived from the cover type: "10" for proration and "9" for summary.
        if (SWCStringUtils.equals("1", coverType)) {
            opType = "10";
        } else {
            opType = "9";
        }
        boolean lockCheck = checkResultCovering(taskId, opType);
        if (lockCheck) {
            return;
        }
        // 加锁成功后不在此释放，释放统一到关闭窗口回调中
        boolean check = this.checkLock(taskId);
        if (check) {
            return;
        }
        String pageId = this.getPersonPageId();
        List<String> idStrList = this.getSelectedIds();
        if (SWCListUtils.isEmpty(idStrList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ResultCoverDataViewListPlugin_0", "swc-hsas-formplugin", new Object[0]));
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        // The helper returns only the ids whose person status and data permission allow
        // modification, so this list can be shorter than the selection.
        List<String> validIdStrList = CalResultCoverHelper.checkPersonStatus(taskId, idStrList, coverType, "2DXPSF5JTISP");
        if (SWCListUtils.isEmpty(validIdStrList)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选数据的核算状态均不允许修改覆盖数据，或无数据权限，请检查后重新操作。", "ResultCoverDataViewListPlugin_6", "swc-hsas-formplugin", new Object[0]));
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        // For proration ids such as "1001#2002", the part before '#' is the person id and the part
        // after it is the salary item id. These two sets drive the lookup of current segments.
        if (SWCStringUtils.equals("1", coverType)) {
            Set<Long> validPersonIdSet = new HashSet<>(validIdStrList.size());
            Set<Long> itemIdSet = new HashSet<>(validIdStrList.size());
            for (String idStr : validIdStrList) {
                String[] split = idStr.split("#");
                validPersonIdSet.add(Long.parseLong(split[0]));
                itemIdSet.add(Long.parseLong(split[1]));
            }
            // 按当前核算规则版本重新取分段区间，找出已失效的分段
            DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
            DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
            List<DynamicObject> personProrationItemList = CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), new ArrayList<>(validPersonIdSet), false, taskId);
            List<String> newProrationItemIdStrList = CalResultCoverHelper.assembleNewVersionProrationList(personProrationItemList, itemIdSet);

            // The iterator removes invalid ids from validIdStrList itself, so afterwards it holds
            // only ids still present under the current rule.
            Iterator<String> iterator = validIdStrList.iterator();
            List<String> invalidIdStrList = new ArrayList<>(10);
            while (iterator.hasNext()) {
                String idStr = iterator.next();
                if (!newProrationItemIdStrList.contains(idStr)) {
                    invalidIdStrList.add(idStr);
                    iterator.remove();
                }
            }
            // Both lists travel as JSON in the confirm's custom value, and the
            // CONFIRM_REMOVEINVALID_CALLBACK branch parses them back. Returning here leaves the
            // mutex held for that callback.
            if (!SWCListUtils.isEmpty(invalidIdStrList)) {
                Map<String, List<String>> idStrMap = new HashMap<>(2);
                idStrMap.put("validList", validIdStrList);
                idStrMap.put("invalidList", invalidIdStrList);
                String msg = ResManager.loadKDString("存在已失效的分段区间，将清除失效分段区间上的覆盖数据，是否继续？", "ResultCoverDataViewListPlugin_14", "swc-hsas-formplugin", new Object[0]);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CONFIRM_REMOVEINVALID_CALLBACK, this), null, JSON.toJSONString(idStrMap));
                return;
            }
            this.cacheProrationCoverData(validIdStrList, taskId, pageId);
        } else {
            this.cacheSumCoverData(validIdStrList, taskId, pageId, false);
        }
        // Opens the modal editor. The mutex is released in closedCallBack when the editor closes.
        this.openCaLResultCoverView(coverType);
    }


    /**
     * Returns true when the task has data being calculated or rolled back, after the notification
     * has been shown. Only the task id is used to decide.
     */
    private boolean checkResultCovering(Long taskId, String opType) {
        // 任务存在计算中或计算回滚中的数据时返回true
        if (this.checkDoingCalOrCancelTask(taskId)) {
            return true;
        }
        return false;
    }

    /**
     * Shows the wait notification and returns true when the helper reports a running calculation
     * or rollback on the task.
     */
    private boolean checkDoingCalOrCancelTask(Long taskId) {
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            this.getView().showTipNotification(ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。", "CalPersonResultCoverOperateList_25", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Delete order mirrors modifyCoverData up to the lock, with the extra data-right check from
     * checkDataAuth. The deletion itself happens in confirmCallBack. Early exits after the lock
     * release the mutex.
     */
    private void deleteCoverData() {
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_calperson", "2DXPSF5JTISP");
        if (!hasPerm) {
            return;
        }
        boolean checkDataAuth = this.checkDataAuth();
        if (!checkDataAuth) {
            return;
        }
        Long taskId = getTaskId();
        String coverType = getCoverType();
        String opType;
        if (SWCStringUtils.equals("1", coverType)) {
            opType = "10";
        } else {
            opType = "9";
        }
        boolean lockCheck = checkResultCovering(taskId, opType);
        if (lockCheck) {
            return;
        }
        boolean check = this.checkLock(taskId);
        if (check) {
            return;
        }

        List<String> idList = this.getSelectedIds();
        if (idList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ResultCoverDataViewListPlugin_0", "swc-hsas-formplugin", new Object[0]));
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        // Proration rows for the same person collapse to one person id, so statuses are checked
        // once per person.
        List<Long> personIdList = this.assemblePersonIdList(idList, coverType);
        DynamicObjectCollection calPersonData = CalResultCoverHelper.getCalPersonData(personIdList, "2DXPSF5JTISP");
        // The result always contains both "validList" and "unValidList", so the size calls below
        // cannot meet a missing key.
        Map<String, List<Long>> personCheckMap = checkPersonCalStatus(calPersonData, taskId);
        List<Long> validList = personCheckMap.get("validList");
        List<Long> unValidList = personCheckMap.get("unValidList");
        if (validList.size() == 0) {
            String errMsg = ResManager.loadKDString("所选数据的核算状态均不允许删除覆盖数据，或无数据权限，请检查后重新操作。", "ResultCoverDataViewListPlugin_4", "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errMsg);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        // totalCnt counts selected rows. For summary data, unValidCnt counts invalid persons. For
        // proration data, it counts rows whose person is invalid. For example, rows "1#a", "1#b",
        // "2#a" with person 1 invalid give 3 selected and 2 rejected.
        int totalCnt = idList.size();
        int unValidCnt = 0;
        if (SWCStringUtils.equals("2", coverType)) {
            unValidCnt = unValidList.size();
        } else {
            for (String idstr : idList) {
                String[] split = idstr.split("#");
                String personId = split[0];
                if (SWCStringUtils.isNotEmpty(personId) && unValidList.contains(Long.parseLong(personId))) {
                    unValidCnt++;
                }
            }
        }

        String msg;
        // The message mentions rejected rows only when at least one person failed the status
        // check. Otherwise it warns that deleted data cannot be recovered.
        if (unValidList.size() > 0) {
            msg = MessageFormat.format(ResManager.loadKDString("共选中{0}条数据，其中{1}条数据因核算状态不符，不能进行删除操作，请问是否继续删除剩余数据？", "ResultCoverDataViewListPlugin_5", "swc-hsas-formplugin", new Object[0]), totalCnt, unValidCnt);
        } else {
            msg = MessageFormat.format(ResManager.loadKDString("共选中{0}条数据，删除后数据无法恢复，请问是否继续删除？", "ResultCoverDataViewListPlugin_7", "swc-hsas-formplugin", new Object[0]), totalCnt);
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The valid person ids are cached so the confirm callback can filter the selection again
        // when the user answers.
        pageCache.put(VALID_DELETE_PERSON_CACHE_KEY, validList);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DELETE_CALLBACK, this));
    }

    /**
     * Returns true to stop the caller when a calculation or rollback is running, or when tryLock
     * returns a mutex, meaning another operation holds the task. In that case the message names
     * the task number and that operation. A null result lets the caller go on, and callers release
     * the mutex later with PayrollTaskHelper.release using the same entity, task id and operation
     * key.
     */
    private boolean checkLock(Long taskId) {
        // 存在计算中或计算回滚中的数据时中止
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            this.getView().showTipNotification(ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。", "CalPersonResultCoverOperateList_25", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        // 对核算任务加结果覆盖锁，已被其他操作占用时提示
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
        String taskNumber = taskInfo.get("taskNumber");
        CalPayRollTaskMutex lock = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        if (lock != null) {
            String msg = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法计算结果覆盖。", "ResultCoverDataViewListPlugin_12", "swc-hsas-formplugin",
                    taskNumber, lock.getCalPersonOperationEnum().getOperationName());
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    /**
     * Writes the operation log entries through the type-specific service before deleting, while
     * the rows still exist. It then deletes by tab and rolls back the calculation for affected
     * persons.
     */
    private void deleteSelectedCoverData(String tabKey, List<String> idList, String coverType) {
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
        resultCoverService.saveOpLogData(idList, taskId, personPageId);

        if (SWCStringUtils.equals("tabproration", tabKey)) {
            CalResultCoverHelper.deleteProrationCoverDataByKeys(idList);
        } else {
            CalResultCoverHelper.deleteSumCoverDataByIds(idList);
        }
        // 覆盖数据删除后，对需要退回的人员执行退回
        Map<String, List<Long>> personIdListCalblockMap = CalResultCoverHelper.assembleNeedCalBackPersonId(taskId, idList, coverType);
        if (personIdListCalblockMap.size() > 0) {
            List<Long> allIdList = new ArrayList<>(10);
            personIdListCalblockMap.values().forEach(allIdList::addAll);
            CalResultCoverHelper.doCalBack(taskId, allIdList);
        }

        String successMsg = ResManager.loadKDString("操作成功。", "ResultCoverDataViewListPlugin_1", "swc-hsas-formplugin", new Object[0]);
        this.getView().showSuccessNotification(successMsg);
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("操作成功。",
                "ResultCoverDataViewListPlugin_1", "swc-hsas-formplugin");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除结果覆盖数据",
                "ResultCoverDataViewListPlugin_2", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), "delete", opNameBridge, null, opDescBridge, null);
        // The cached cover data count for this page is dropped so the next count is recomputed
        // before refreshEntity reloads the child list.
        CalResultCoverHelper.removeResultCoverDataCountCache(taskId, personPageId);
        this.refreshEntity();
    }

    /**
     * Splits persons into valid and invalid lists for deletion. A tax declare status of "1" always
     * makes a person invalid. With tax calculation enabled, the push, calculate and pull tax error
     * states are also allowed. A person with a null or unlisted status is invalid. A null enable
     * flag would fail on unboxing.
     */
    private Map<String, List<Long>> checkPersonCalStatus(DynamicObjectCollection calPersonData, Long taskId) {
        Map<String, List<Long>> checkMap = new HashMap<>(16);
        List<Long> validList = new ArrayList<>(10);
        List<Long> unValidList = new ArrayList<>(10);
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(this.getTaskId());
        // 启用个税计算与未启用时，允许删除覆盖数据的核算状态不同
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
                CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());
        // Declare statuses are fetched in one call for all persons. A person missing from that map
        // gets null, which never equals "1".
        List<Long> personIdList = calPersonData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);
        for (DynamicObject personObj : calPersonData) {
            long personId = personObj.getLong("id");
            String calStatus = personObj.getString("calstatus");
            String declareStatus = declareStatusMap.get(personId);
            if (SWCStringUtils.equals("1", declareStatus)) {
                unValidList.add(personId);
                continue;
            }
            if (taxCalEnable) {
                if (taxOnValidCalStatus.contains(calStatus)) {
                    validList.add(personId);
                } else {
                    unValidList.add(personId);
                }
                continue;
            }
            if (taxOffValidCalStatus.contains(calStatus)) {
                validList.add(personId);
                continue;
            }
            unValidList.add(personId);
        }
        checkMap.put("validList", validList);
        checkMap.put("unValidList", unValidList);
        return checkMap;
    }

    /**
     * Returns distinct person ids. Proration ids contribute the part before '#', and summary ids
     * are parsed whole. The HashSet does not keep the selection order.
     */
    private List<Long> assemblePersonIdList(List<String> idList, String coverType) {
        Set<Long> personIdSet = new HashSet<>(16);
        if (SWCStringUtils.equals("1", coverType)) {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                personIdSet.add(Long.valueOf(split[0]));
            }
        } else {
            personIdSet = idList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toSet());
        }
        return new ArrayList<>(personIdSet);
    }

    /**
     * Reads the selected rows of the child list's entry grid and returns their "idstr" values. The
     * selected row numbers count across all pages, so the start row of the current page is
     * subtracted. For example, with 20 rows per page on page 3 the start is 40, so selected row 45
     * maps to index 5 of the loaded page data. No selection gives an empty list.
     */
    private List<String> getSelectedIds() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String subPageId = pageCache.get(this.getPersonPageId(), String.class);
        EntryGrid entryGrid = (EntryGrid) this.getView().getView(subPageId).getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> idList = new ArrayList<>(10);
        if (selectRows == null || selectRows.length == 0) {
            return idList;
        }
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        // 选中行号是全局行号，需换算为当前页数据中的下标
        int pageRows = entryGrid.getPageRow();
        Integer pageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        int startRowIndex = (pageIndex - 1) * pageRows;
        logger.info("startRowIndex:{},pageRows:{},dataEntitys.length:{},selectRows:{}", startRowIndex, pageRows, dataEntitys.length, selectRows);
        for (int row : selectRows) {
            int index = row - startRowIndex;
            idList.add(dataEntitys[index].getString("idstr"));
        }
        return idList;
    }

    /**
     * Opens the modal editor for the given cover type with the task's name, period, currency,
     * precision and this page's id. The close callback uses the form id as action id, which
     * closedCallBack matches.
     */
    private void openCaLResultCoverView(String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calresultcoverlist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calresultcoverlist"));
        Long taskId = this.getTaskId();
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
        String pageId = this.getPersonPageId();
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        showParameter.setCustomParam("taskId", taskId);
        // Same precondition as openCoverDataEntry: the task map needs numeric "precision" and
        // "currencyId" values, or parsing throws.
        showParameter.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("coverType", type);
        showParameter.setCustomParam("taskName", taskInfo.get("taskName"));
        showParameter.setCustomParam("periodName", taskInfo.get("payrollDate"));
        showParameter.setCustomParam("source", "2");
        showParameter.setCustomParam("currencyName", taskMap.get("currencyname") + "");
        this.getView().showForm(showParameter);
    }

    /**
     * The task id must be passed as a Long in the show parameter. The cast gives null when it is
     * absent.
     */
    private Long getTaskId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("taskId");
    }

    private Long getCalRuleVid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("calRuleVid");
    }

    /**
     * The "person page id" used in every cache key and as the child's parent page id is simply
     * this view's own page id.
     */
    private String getPersonPageId() {
        return this.getView().getPageId();
    }

    /**
     * For calReportPage with a parent view, the parent's cached JSON list of selected persons wins
     * when it is not empty. Otherwise the list from the show parameter is returned, which may be
     * null.
     */
    private List<Long> getSelectedPersonList() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 核算报告页面优先取父页面缓存中的选中人员列表
        if ("calReportPage".equals(formShowParameter.getCustomParam("pageType")) && this.getView().getParentView() != null) {
            SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
            String jsonStr = pageCache.get("selectedPersonList", String.class);
            if (SWCStringUtils.isNotEmpty(jsonStr)) {
                return SerializationUtils.fromJsonString(jsonStr, List.class);
            }
        }
        return (List<Long>) formShowParameter.getCustomParam("selectedPersonList");
    }


    /**
     * Fills the header labels from the task info map. The period label is the payroll date, two
     * spaces, and the localized count text with calCount put in place of {0}.
     */
    private void initTaskInfo() {
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(this.getTaskId());

        Label taskNumber = (Label) this.getView().getControl("caltasknumber");
        taskNumber.setText(taskInfo.get("taskNumber"));
        Label taskType = (Label) this.getView().getControl("caltasktypevalue");
        taskType.setText(getTaskTypeName(taskInfo.get("taskType")));
        Label payrollScene = (Label) this.getView().getControl("calscenevalue");
        payrollScene.setText(taskInfo.get("payrollScene"));
        Label payrollDate = (Label) this.getView().getControl("calperiodvalue");
        String msg = ResManager.loadKDString("第{0}次", "CalResultCoverListViewPlugin_0", "swc-hsas-formplugin", new Object[0]);
        payrollDate.setText(taskInfo.get("payrollDate") + "  " + MessageFormat.format(msg, taskInfo.get("calCount")));
        Label taskCurrencyLable = (Label) this.getControl("taskcurrencyvalue");
        taskCurrencyLable.setText(taskInfo.get("currencyName"));
    }

    /**
     * Stores a serialized context holding a single task entry with this task's id and an empty
     * operation parameter map under "calPayRollTaskContext" in the page cache.
     */
    private void initCalPayRollTaskContext() {
        CalPayRollTaskContext context = new CalPayRollTaskContext();
        List<CalPayRollTask> taskList = new ArrayList<>(1);
        CalPayRollTask task = new CalPayRollTask();
        task.setOperationParam(new HashMap<>(5));
        task.setCalPayRollTaskId(getTaskId());
        taskList.add(task);
        context.setValidDatas(taskList);
        getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(context));
    }

    /**
     * Maps task type "0", "1" and "2" to localized names. Any other value, including null, gives
     * an empty string.
     */
    private String getTaskTypeName(String type) {
        String calTaskTypeName = "";
        if (SWCStringUtils.equals(type, "2")) {
            calTaskTypeName = ResManager.loadKDString("历史导入", "CalPersonListViewPlugin_14", "swc-hsas-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(type, "0")) {
            calTaskTypeName = ResManager.loadKDString("常规", "CalPersonListViewPlugin_12", "swc-hsas-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(type, "1")) {
            calTaskTypeName = ResManager.loadKDString("追加", "CalPersonListViewPlugin_13", "swc-hsas-formplugin", new Object[0]);
        }
        return calTaskTypeName;
    }
}
