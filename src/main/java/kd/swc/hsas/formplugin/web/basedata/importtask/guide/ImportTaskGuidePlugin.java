/*
 * Drives a three-tab import task guide in which each tab loads a bos_list of hsas_temporarydata
 * rows for one import task into its own flex container. Before binding it takes a modify mutex on
 * the hsas_importtask record, notes whether this page owns it or found it held, clears a
 * column-header app cache and opens the dataimport tab. Tab selection stores tabKey and targetKey
 * in the page cache so an innerrefresh operation can reload the same child page, handing over a
 * verifyRecordId left in app cache. On release the lock is freed only when both this session and
 * this page took it.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import java.io.IOException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ImportTaskGuidePlugin extends AbstractListPlugin implements TabSelectListener {

    /**
     * Target keys of the containers the child lists are shown in, one per tab.
     */
    private static final String DATAIMPORTFLEX = "dataimportflex";
    private static final String DEALANDCHECKFLEX = "dealandcheckflex";
    private static final String APPROVEANDWRITEFLEX = "approveandwriteflex";

    @Override
    public void registerListener(EventObject args) {
        Tab tabSteps = this.getControl("tabap");
        tabSteps.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject arg) {
        // Must run before the tab is activated, because loadChildrenPage reads the isLocked flag
        // this call writes.
        applyMutexLock();

        // 清除应用缓存
        clearAppCache();

        Tab tabSteps = this.getControl("tabap");
        tabSteps.activeTab("dataimport");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(opKey, "innerrefresh")){
            // verifyRecordId arrives through app cache keyed by this page id; it is moved into the
            // page cache and the app cache entry nulled, so it is used for one refresh only.
            ISWCAppCache appCache = SWCAppCache.get("verifyRecordId");
            String verifyRecordId = appCache.get(getView().getPageId(), String.class);
            getPageCache().put("verifyRecordId", verifyRecordId);
            appCache.put(getView().getPageId(), null);

            // If no tab was selected yet both values are null, which gives the dataimport caption
            // and a null target key.
            String tabKey = getPageCache().get("tabKey");
            String targetKey = getPageCache().get("targetKey");
            loadChildrenPage(tabKey, targetKey);
        }
    }

    private void applyMutexLock() {
        // The cast fails unless the param is a Long; a missing param passes null into require.
        Long importTaskId = (Long)getView().getFormShowParameter().getCustomParam("importTaskId");

        StringBuilder msg = new StringBuilder();
        // On failure msg is filled with the reason, which is shown as a tip below.
        boolean require = MutexHelper.require("hsas_importtask", importTaskId, "modify", true, msg);

        SWCPageCache cache = new SWCPageCache(this.getView());
        // Two separate flags: currentPageLocked tells pageRelease this page owns the lock, and
        // isLocked makes child pages read-only.
        if (require) {
            // 上锁了，标记当前页面创建的锁
            cache.put("currentPageLocked", Boolean.TRUE);
        } else {
            // 无法上锁
            cache.put("isLocked", Boolean.TRUE);
            this.getView().showTipNotification(msg.toString());
        }
    }

    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();

        // 保存当前选中的tab，便于刷新时获取此值
        this.getPageCache().put("tabKey", tabKey);

        // An unknown tab loads nothing and leaves the old targetKey, although tabKey was already
        // overwritten.
        switch (tabKey) {
            case "dataimport":
                loadChildrenPage("dataimport", DATAIMPORTFLEX);
                getPageCache().put("targetKey", DATAIMPORTFLEX);
                break;
            case "dealandcheck":
                loadChildrenPage("dealandcheck", DEALANDCHECKFLEX);
                getPageCache().put("targetKey", DEALANDCHECKFLEX);
                break;
            case "approveandwrite":
                loadChildrenPage("approveandwrite", APPROVEANDWRITEFLEX);
                getPageCache().put("targetKey", APPROVEANDWRITEFLEX);
                break;
            default:
                break;
        }
    }

    /**
     * 加载子页面
     */
    private void loadChildrenPage(final String tabKey, final String targetKey) {
        // 获取锁的住状态
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Null whenever the lock was acquired, so the child is then marked unlocked.
        Boolean isLocked = pageCache.get("isLocked", Boolean.class);

        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setBillFormId("hsas_temporarydata");
        showParameter.setFormId("bos_list");
        showParameter.setLookUp(false);
        showParameter.setShowTitle(false);
        // Child pages get their context by copying params from this guide's own show parameter.
        showParameter.setCustomParam("importTaskId", parameter.getCustomParam("importTaskId"));
        showParameter.setCustomParam("importTaskName", parameter.getCustomParam("importTaskName"));
        showParameter.setCustomParam("migrationtplId", parameter.getCustomParam("migrationtplId"));
        showParameter.setCustomParam("writetasktype", parameter.getCustomParam("writetasktype"));
        showParameter.setCustomParam("orgId", parameter.getCustomParam("orgId"));

        // 标记子页面的锁状态
        if (isLocked != null && isLocked) {
            showParameter.setCustomParam("isLocked", Boolean.TRUE);      // 不能操作，已被锁定
        } else {
            showParameter.setCustomParam("isLocked", Boolean.FALSE);    // 可以操作，未被锁定
        }

        String title = null;
        if ("dealandcheck".equals(tabKey)) {
            title = ResManager.loadKDString("数据处理与校验", "ImportTaskGuidePlugin_1", "swc-hsas-formplugin");
        } else if ("approveandwrite".equals(tabKey)) {
            title = ResManager.loadKDString("审核并写入薪资结果", "ImportTaskGuidePlugin_2", "swc-hsas-formplugin");
        } else {
            title = ResManager.loadKDString("数据导入", "ImportTaskGuidePlugin_0", "swc-hsas-formplugin");
        }

        showParameter.setCaption(title);
        showParameter.setCustomParam("creator", parameter.getCustomParam("creator"));
        showParameter.setCustomParam("tabKey", tabKey);
        showParameter.setCustomParam("verifyRecordId", getPageCache().get("verifyRecordId"));
        // Cleared right after use, so a later tab switch does not pass a stale verifyRecordId.
        getPageCache().put("verifyRecordId", null);

        showParameter.setSendToClient(true);
        // Restricts the list to rows whose importtask equals this guide's importTaskId.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("importtask", "=", parameter.getCustomParam("importTaskId")));
        this.getView().showForm(showParameter);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Release runs three checks in turn: a lock exists for the record, it belongs to this
        // global session, and this page acquired it.
        String groupId = MutexHelper.getMutexGroupId("hsas_importtask", "modify");
        Long importTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("importTaskId");
        DataMutex dataMutex = null;
        try {
            dataMutex = DataMutex.create();
            Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(importTaskId), groupId, "hsas_importtask");
            if (null == mutex || mutex.isEmpty()) {
                return;
            }
            String lockOwner = mutex.get("GLOBALSESSION"); // 锁的所属者
            String currentOwner = RequestContext.get().getGlobalSessionId();
            // A lock held by another session is left untouched.
            if (!ObjectUtils.nullSafeEquals(lockOwner, currentOwner)) {
                return;
            }

            // 检查当前页面的锁状态
            SWCPageCache cache = new SWCPageCache(this.getView());
            Boolean isCurrentPageLocked = cache.get("currentPageLocked", Boolean.class);
            // A lock held by this session but taken by another page is also left in place.
            if (isCurrentPageLocked == null) {
                return;
            }

            // 释放锁
            MutexHelper.release("hsas_importtask", "modify", String.valueOf(importTaskId));
        } finally {
            // The DataMutex is always closed, and a failure to close is ignored so page release
            // still completes.
            if (dataMutex != null) {
                try {
                    dataMutex.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Cleared on close as well as on bind, so a reopened guide never reads old column headers.
        clearAppCache();
    }

    /**
     * 清除应用缓存
     */
    private void clearAppCache() {
        FormShowParameter parameter = getView().getFormShowParameter();
        // Example: importTaskId 100 and migrationtplId 7 give key "100_7"; missing params become
        // "null" in the string.
        String cacheKey = parameter.getCustomParam("importTaskId") + "_" + parameter.getCustomParam("migrationtplId");
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        appCache.remove("columnHeadList");     // 清除列头数据缓存
    }
}
