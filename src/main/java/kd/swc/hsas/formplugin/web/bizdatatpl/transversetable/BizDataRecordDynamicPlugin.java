/*
 * Hosts a form with a business item group picker and a multi-select business item field, and
 * embeds the hsas_bizdatarecord list in the bizitemlistpannel container, reopening it whenever the
 * item selection is confirmed. After binding, the item field is filled from the group's entries
 * whose usestatus is "1". Any salaryFileId, bizitemgroup or bizDataRecordIds passed in the form's
 * custom parameters are then copied into the page cache or the model. Chosen group and item ids
 * reach each newly opened list through the shared app cache "bizdatagroupcacheid", under keys
 * prefixed with that list's page id. Selecting more than BIZITEMCOUNT items asks for confirmation
 * first, and cancelling restores the previous selection, which was serialized into the page cache
 * before the prompt.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl.transversetable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * 动态展示前端业务数据(横表)
 */
public class BizDataRecordDynamicPlugin extends SWCDataBaseList implements BeforeF7SelectListener {

    public final Log log = LogFactory.getLog(BizDataRecordDynamicPlugin.class);
    private static final String BIZITEMGROUP = "bizitemgroup";
    private static final String BIZITEM = "bizitem";

    /**
     * Upper bound on selected business items before the confirmation prompt; the check is strictly
     * greater than, so exactly 200 items load without asking, while 201 trigger the prompt. The
     * same value is formatted into the prompt text.
     */
    public static int BIZITEMCOUNT = 200;
    @Override
    public void registerListener(EventObject event) {
        BasedataEdit bizItemGroupEdit = getView().getControl(BIZITEMGROUP);
        bizItemGroupEdit.addBeforeF7SelectListener(this);
        BasedataEdit bizItemEdit = getView().getControl(BIZITEM);
        bizItemEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject event) {
        // Order matters: the bound group's items are filled in first, then the list is loaded with
        // a null event, which takes the custom-parameter branch of loadBizDataRecordList; a group
        // passed in there replaces the bound one and its items.
        super.afterBindData(event);
        bizItemGroupChangeEvent();
        loadBizDataRecordList(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Only the group and item fields react here: a group change refills the items, and an item
        // change either loads the list directly or asks for confirmation first.
        String optKey = event.getProperty().getName();
        switch (optKey) {
            case BIZITEMGROUP:
                bizItemGroupChangeEvent();
                break;
            case BIZITEM:
                ChangeData[] changeDatas1 = event.getChangeSet();
                // Only the first change row is read; both values are cast to multi-basedata
                // collections, and the old one is kept so it can be restored if the user cancels.
                ChangeData data1 = changeDatas1[0];
                MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) data1.getNewValue();
                MulBasedataDynamicObjectCollection bizItemCollOld = (MulBasedataDynamicObjectCollection) data1.getOldValue();
                // Example: with BIZITEMCOUNT at 200, picking 201 items shows the prompt and defers
                // loading to confirmCallBack, while picking 200 goes straight to
                // confirmLoadBizDataRecordList.
                if (bizItemColl.size() > BIZITEMCOUNT) {
                    //查询的业务项目数量超过{0}，数据量太大可能会影响页面查询和导出性能，建议减少查询业务项目数量，确认继续？
                    IPageCache pageCache = this.getView().getService(IPageCache.class);
                    // The previous selection goes into the page cache as Base64 because the answer
                    // to the prompt arrives later in confirmCallBack, which reads it back under
                    // this same key.
                    pageCache.put("bizItemCollOld", SerializationUtils.serializeToBase64(bizItemCollOld));
                    // The callback id given here must match the case label in confirmCallBack, or
                    // the answer is ignored.
                    this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("查询的业务项目数量超过{0}，数据量太大可能会影响页面查询和导出性能，建议减少查询业务项目数量，确认继续？", "BizDataRecordDynamicPlugin_0", "swc-hsas-formplugin", new Object[0]),
                         BIZITEMCOUNT), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("mulbizitemover200callBackId"));
                } else {
                    confirmLoadBizDataRecordList(BIZITEM, bizItemColl);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Syncs the item field with the selected group. With no group, the item field is disabled and
     * cleared. Otherwise the field is enabled and set to the ids of the group's entries whose
     * usestatus is "1", in entry sequence order. It is cleared instead when the group query
     * returns nothing or no entry qualifies.
     */
    private void bizItemGroupChangeEvent() {
        DynamicObject bizItemGroup = this.getModel().getDataEntity().getDynamicObject(BIZITEMGROUP);//业务项目分组
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            getView().setEnable(Boolean.FALSE, BIZITEM);
            this.getModel().setValue(BIZITEM, null);
        } else {
            getView().setEnable(Boolean.TRUE, BIZITEM);
            Long bizItemGroupId = bizItemGroup.getLong("id");
            DynamicObject[] bizItemGroupColl = getBizItemGroupInfoById(bizItemGroupId);
            if (bizItemGroupColl == null || bizItemGroupColl.length == 0) {
                this.getModel().setValue(BIZITEM, null);
                return;
            }
            List<Long> bizItemIdList = new ArrayList<Long>(10);
            for (DynamicObject bizItemGroupObj : bizItemGroupColl) {
                DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObj : entryColl) {
                    String useStatus = entryObj.getString("usestatus");
                    if (SWCStringUtils.equals(useStatus, "1")) {
                        bizItemIdList.add(entryObj.getLong("bizitem.id"));
                    }
                }
            }
            if (bizItemIdList == null || bizItemIdList.size() == 0) {
                this.getModel().setValue(BIZITEM, null);
                return;
            }
            // The item field is set from an id array, so the collected ids are copied into a
            // Long[] first.
            Long[] bizItemIds = new Long[bizItemIdList.size()];
            for (int index = 0; index < bizItemIdList.size(); index++) {
                bizItemIds[index] = bizItemIdList.get(index);
            }
            this.getModel().setValue(BIZITEM, bizItemIds);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches by field name; pickers of any other field are left unfiltered.
        String name = beforeF7SelectEvent.getProperty().getName();
        if(SWCStringUtils.equals(name, BIZITEMGROUP)){
            bizItemGroupBeforeF7Select(beforeF7SelectEvent);
        }else if(SWCStringUtils.equals(name, BIZITEM)){
            bizItemBeforeF7Select(beforeF7SelectEvent);
        }

    }

    /**
     * Loads the group by id with only its entry fields, sorted by entry seq ascending, so item ids
     * come out in the group's entry order; an unmatched id yields no rows.
     */
    private DynamicObject[] getBizItemGroupInfoById(Long bizItemGroupId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        QFilter filter = new QFilter("id", "=", bizItemGroupId);
        DynamicObject[] bizItemGroupColl = helper.query(
                "entryentity,entryentity.bizitem,entryentity.bizitem.id,entryentity.usestatus",
                new QFilter[]{filter},
                "entryentity.seq asc");
        return bizItemGroupColl;
    }

    /**
     * Limits the item picker to items belonging to the selected group. Unlike the refill in
     * bizItemGroupChangeEvent, entries are not filtered by usestatus here, so every item of the
     * group can be picked; repeated items collapse in the set.
     */
    private void bizItemBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<QFilter>(10);
        DynamicObject bizItemGroup =  this.getModel().getDataEntity().getDynamicObject(BIZITEMGROUP);
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            // With no group selected, the always-false condition 1 != 1 leaves the picker list
            // empty.
            QFilter filter = new QFilter("1", "!=", 1);
            qFilters.add(filter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            return;
        }
        Long bizItemGroupId = bizItemGroup.getLong("id");
        DynamicObject[] bizItemGroupColl = getBizItemGroupInfoById(bizItemGroupId);
        Set<Long> biziTemIdSet = new HashSet<Long>(16);
        for (DynamicObject bizItemGroupObj : bizItemGroupColl) {
           DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryObj : entryColl) {
                biziTemIdSet.add(entryObj.getLong("bizitem.id"));
            }
        }
        QFilter bizItemFilter =  new QFilter("id", "in",biziTemIdSet);
        qFilters.add(bizItemFilter);
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }
    /**
     * Restricts the group picker to rows with modeltype "2" and status "C". For non-super users it
     * adds their data rule, and unless the user has permission on all orgs it adds an org filter.
     * All resulting filters are set together on the list.
     */
    private void bizItemGroupBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<QFilter>(10);
        QFilter filter = new QFilter("modeltype", "=", "2");
        filter.and("status", "=", "C");
        // Super users skip the data rule; everyone else gets the current user's rule ANDed into
        // the base filter.
        if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            // 无超级用户，则基础数据启用数据权限
            QFilter authorizedDataRuleQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                    "/UHMBBGZQ65X", "hsas_bizdatarecord", "bizdataaccesstpl", "47150e89000000ac");
            log.info("BizDataRecordDynamicPlugin authorizedDataRuleQFilter is:{}",authorizedDataRuleQFilter);
            filter.and(authorizedDataRuleQFilter);
        }
        qFilters.add(filter);
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",
                "hsas_bizdatarecord","47150e89000000ac");
        // When permission covers all orgs, no org filter is added and groups of every org remain
        // selectable.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
            // 获取业务项目分组的组织过滤条件
            QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
            qFilters.add(orgFilter);
        }
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the answer to the too-many-items prompt raised in propertyChanged.
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "mulbizitemover200callBackId":
                //查询的业务项目数量超过200，数据量太大可能会影响页面查询和导出性能，建议减少查询业务项目数量，确认继续
                if(MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
                    IPageCache pageCache = this.getView().getService(IPageCache.class);
                    String argsStr = pageCache.get("bizItemCollOld");
                    MulBasedataDynamicObjectCollection bizItemCollOld = (MulBasedataDynamicObjectCollection)SerializationUtils.deSerializeFromBase64(argsStr);
                    this.getModel().beginInit();
                    this.getModel().setValue(BIZITEM,bizItemCollOld);
                    this.getView().updateView(BIZITEM);
                    this.getModel().endInit();
                    return;
                }
                // On OK, the model already holds the large selection, so its current value is used
                // to load the list.
                confirmLoadBizDataRecordList(BIZITEM,this.getModel().getDataEntity().getDynamicObjectCollection(BIZITEM));
                break;
           default:
                break;
        }
    }

    /**
     * Builds a fresh list parameter on each call, so every load opens a new embedded page with its
     * own page id. Before that form is shown, the group id and selected item ids are stored in the
     * app cache under that page id. Nothing is shown when propName is null.
     */
    private void confirmLoadBizDataRecordList(String propName,Object newValue){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_bizdatarecord");
        listShowParameter.getOpenStyle().setTargetKey("bizitemlistpannel");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.setCaption(ResManager.loadKDString("前端业务数据（横表）", "BizDataRecordListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        // The page id is taken before showForm so the cache keys and the later getView lookup
        // refer to the same page.
        String subPageId = listShowParameter.getPageId();
        if(propName != null){
            // Cache entries are written only for the item field with a non-null value; an empty
            // selection still reopens the list, just without cached item ids.
            if(newValue != null && BIZITEM.equals(propName)){
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                DynamicObject bizItemGroupObj = this.getModel().getDataEntity().getDynamicObject(BIZITEMGROUP);//业务项目分组
                if(bizItemGroupObj !=null){
                    long bizItemGroupId  = bizItemGroupObj.getLong("id");
                    appCache.put(subPageId + "_cachegroupid", bizItemGroupId);
                }
                MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) newValue;
                List<String> mulBizItemIds = null;
                if(CollectionUtils.isNotEmpty(bizItemColl)){
                    // Each selected row's item id is read as a string through its fbasedataid
                    // reference.
                    mulBizItemIds =  bizItemColl.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.toList());
                }
                if(CollectionUtils.isNotEmpty(mulBizItemIds)){
                    appCache.put(subPageId + "_cachebizitemid", mulBizItemIds);
                }
            }
            this.getView().showForm(listShowParameter);
            IFormView listView = this.getView().getView(subPageId);
            if (null != listView) {
                this.getView().sendFormAction(listView);
            }
        }
    }

    /**
     * Uses the same list setup as confirmLoadBizDataRecordList. It is driven either by a change
     * event, caching the new item ids and the group id, or, when the event is null as in
     * afterBindData, by the form's custom parameters. The list is always shown at the end, except
     * when a group passed in the parameters has no entries with usestatus "1"; then the item field
     * is cleared and the method returns first.
     */
    private void loadBizDataRecordList(PropertyChangedArgs event){
        ListShowParameter listShowParameter = new ListShowParameter();
        String subPageId;
        listShowParameter.setBillFormId("hsas_bizdatarecord");
        listShowParameter.getOpenStyle().setTargetKey("bizitemlistpannel");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.setCaption(ResManager.loadKDString("前端业务数据（横表）", "BizDataRecordListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        subPageId = listShowParameter.getPageId();
        if(event != null){
            ChangeData[] changeDatas0 = event.getChangeSet();
            ChangeData data = changeDatas0[0];
            if (data.getNewValue() != null) {
                MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) data.getNewValue();
                List<String> bizItemIdList = new ArrayList<String>(10);
                for (DynamicObject bizItemObj : bizItemColl) {
                    String bizItemId = bizItemObj.getString("fbasedataid_id");
                    bizItemIdList.add(bizItemId);
                }
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                appCache.put(subPageId + "_cachebizitemid", bizItemIdList);
                DynamicObject bizItemGroupObj = this.getModel().getDataEntity().getDynamicObject(BIZITEMGROUP);//业务项目分组
                if (!SWCObjectUtils.isEmpty(bizItemGroupObj)) {
                    appCache.put(subPageId + "_cachegroupid", bizItemGroupObj.getLong("id"));
                }
            }
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            log.info("BizDataRecordDynamicPlugin customParams is:{}",customParams);
            if(customParams != null && !customParams.isEmpty()){
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                Object salaryFileId  = customParams.get("salaryFileId");
                log.info("BizDataRecordDynamicPlugin salaryFileId is:{}",salaryFileId);
                // A zero id counts as absent; the value is cast to Long, so the parameter has to
                // arrive as a Long.
                if(salaryFileId != null && (Long) salaryFileId != 0){
                    //薪资档案id
                    pageCache.put("salaryFileId", String.valueOf(salaryFileId));
                }
                Object bizItemGroup = customParams.get("bizitemgroup");
                log.info("BizDataRecordDynamicPlugin bizItemGroup is:{}",bizItemGroup);
                // The passed group replaces the model's group and is cached for the new list page
                // before its items are resolved.
                if (bizItemGroup != null && (Long) bizItemGroup != 0) {
                    this.getModel().setValue(BIZITEMGROUP, bizItemGroup);
                    //薪酬福利项目分组
                    ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                    appCache.put(subPageId + "_cachegroupid", bizItemGroup);
                    DynamicObject[] bizItemGroupColl = getBizItemGroupInfoById((Long) bizItemGroup);
                    if (bizItemGroupColl == null || bizItemGroupColl.length == 0) {
                        this.getModel().setValue(BIZITEM, null);
                        return;
                    }
                    List<Long> bizItemIdList = new ArrayList<Long>(10);
                    List<String> bizItemIdStrList = new ArrayList<String>(10);
                    for (DynamicObject bizItemGroupObj : bizItemGroupColl) {
                        DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entryObj : entryColl) {
                            String useStatus = entryObj.getString("usestatus");
                            if (SWCStringUtils.equals(useStatus, "1")) {
                                bizItemIdList.add(entryObj.getLong("bizitem.id"));
                                bizItemIdStrList.add(entryObj.getString("bizitem.id"));
                            }
                        }
                    }
                    if (bizItemIdList == null || bizItemIdList.size() == 0) {
                        this.getModel().setValue(BIZITEM, null);
                        return;
                    }
                    //薪酬福利项目
                    appCache.put(subPageId + "_cachebizitemid", bizItemIdStrList);
                    Long[] bizItemIds = new Long[bizItemIdList.size()];
                    for (int index = 0; index < bizItemIdList.size(); index++) {
                        bizItemIds[index] = bizItemIdList.get(index);
                    }
                    this.getModel().setValue(BIZITEM, bizItemIds);
                    // Because both fields were set from code, the item field is enabled explicitly
                    // and both fields are refreshed on the client.
                    getView().setEnable(Boolean.TRUE, BIZITEM);
                    this.getView().updateView(BIZITEMGROUP);
                    this.getView().updateView(BIZITEM);

                }
                // Record ids are stored in the page cache as the raw string received, without
                // parsing.
                String bizDataRecordIds =  (String) customParams.get("bizDataRecordIds");
                if(SWCStringUtils.isNotEmpty(bizDataRecordIds)){
                    log.info("BizDataRecordDynamicPlugin bizDataRecordIds is:{}",bizDataRecordIds);
                    pageCache.put("bizDataRecordIds",bizDataRecordIds);
                }
            }
        }
        // The list is shown only after every cache write above, so the entries keyed by its page
        // id already exist.
        this.getView().showForm(listShowParameter);
        IFormView listView = this.getView().getView(subPageId);
        if (null != listView) {
            this.getView().sendFormAction(listView);
        }

    }

}
