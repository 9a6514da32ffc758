/*
 * Drives a payroll-calculation wizard page. It reads the step configuration attached to the
 * current calculation task and builds a two-level tab strip from its tree entries: top-level steps
 * have pid 0, and sub-steps are grouped by pid. It then embeds the list, report or form configured
 * for the selected step into that step's tab page. The page cache carries state across requests:
 * calTaskId holds the task, cfginfo holds the loaded configuration's version token, currentStep
 * holds the step now shown, and subPageId holds the embedded page to close on the next switch.
 * loadStep builds the tabs and calls loadStepPage, which resolves a step to the one whose content
 * is shown and hands it to showTabView, where permissions, filters and extension plugins shape the
 * embedded page. Toolbar operations, picker close callbacks and confirm prompts end by clearing
 * cached state and calling loadStep again.
 */
package kd.swc.hsas.formplugin.web.calstep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.report.ReportShowParameter;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEvent;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEvent;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.formplugin.step.ICalStepCustomParamPlugin;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 算发薪向导
 */
public class CalStepPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final Log logger = LogFactory.getLog(CalStepPlugin.class);
    /**
     * Prefix of top-level tab page keys; the step id follows the underscore, so tabSelected can
     * split the key to recover the id.
     */
    private static final String KEY_PRE_STEPTABPAGE = "steptabpage_";
    /**
     * Prefix of sub-step tab page keys, built the same way as top-level keys so the same split
     * yields the sub-step id.
     */
    private static final String KEY_PRE_SUB_STEPTABPAGE = "substeptabpage_";
    /**
     * Prefix of the nested tab containers built for parents that have sub-steps; onGetControl
     * matches on it to build those containers on demand.
     */
    private static final String KEY_PRE_STEPTABAP_ = "steptabap_";

    @Override
    public void initialize() {
        // Only the top-level tab has a fixed key here; nested tabs are created dynamically and get
        // this listener in onGetControl.
        Tab tabap = (Tab) this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }
    /**
    * 动态获取控件
    */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Nested tab containers exist only in the metadata pushed by loadStep, so a Tab bound to
        // this view is built for any key containing the nested prefix. This plugin is set as its
        // listener, so getControl and sub-step tab switches work on it.
        if (SWCStringUtils.isNotEmpty(key)  && key.contains(KEY_PRE_STEPTABAP_)) {
            Tab container = new Tab();
            container.setKey(key);
            container.setId(key);
            container.setView(this.getView());
            container.addTabSelectListener(this);
            e.setControl(container);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Users without this permission item on the calculation task do not see the changecfg
        // button. changeCfg checks the same item before letting the scheme be replaced.
        boolean hasTaskPermission = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calpayrolltask", "4715a0df000000ac");
        if(!hasTaskPermission){
            this.getView().setVisible(Boolean.FALSE, new String[]{"changecfg"});
        }
        this.loadStep();
    }

    /**
     * Rebuilds the whole tab strip from the configuration and then shows the default step. It
     * returns early when getCalStepCfg has already shown a close or refresh prompt and returned
     * null.
     */
    private void loadStep(){
        DynamicObject calStepCfg = getCalStepCfg();
        if(calStepCfg==null){
            return;
        }
        Long taskId = getTaskId();

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // getCalStepCfg has already confirmed that the task exists, so its name is read directly
        // for the header label and the tab caption.
        DynamicObject task = taskHelper.queryOne("name",taskId);
        Label caltaskname = (Label) this.getControl("caltaskname");
        caltaskname.setText(task.getString("name"));
        //变更tab标签的名称，去掉“算薪向导”后缀
        UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), task.getString("name"));


        DynamicObjectCollection cfgtreeent = calStepCfg.getDynamicObjectCollection("cfgtreeent");
        // Entries with pid 0 are top-level steps in entry order; the rest are grouped by parent
        // id. Example: entries {1, pid 0}, {2, pid 1}, {3, pid 1}, {4, pid 0} give top tabs 1 and
        // 4, and tab 1 holds a nested tab with pages 2 and 3.
        List<DynamicObject> parentColl = cfgtreeent.stream().filter(o -> o.getLong("pid") == 0).collect(Collectors.toList());
        Map<Long,List<DynamicObject>> subCollMap = cfgtreeent.stream().filter(o -> o.getLong("pid") != 0).collect(Collectors.groupingBy(o -> o.getLong("pid")));
        // This is a metadata object, not the live control; after the loop it is turned into a
        // control and sent to the client in a single update.
        TabAp tabap = new TabAp();
        tabap.setKey("tabap");
        tabap.setId("tabap");
        //需要被选中的步骤id
        long currentStepId = 0;
        // Zero means no step has been chosen yet. getDefaultStepId may return a still-valid cached
        // step or one mapped from the task status.
        currentStepId = getDefaultStepId(currentStepId, calStepCfg);

        for (int i = 0; i < parentColl.size(); i++) {
            DynamicObject parent = parentColl.get(i);
            long parentId = parent.getLong("id");
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(KEY_PRE_STEPTABPAGE + parent.getLong("id"));
            tabPageAp.setId(KEY_PRE_STEPTABPAGE + parent.getLong("id"));
            tabPageAp.setName(new LocaleString(parent.getString("stepname")));
            tabPageAp.setBackColor("#E2E7EF");
            tabap.getItems().add(tabPageAp);

            List<DynamicObject> subSteps = subCollMap.get(parentId);
            if(!SWCListUtils.isEmpty(subSteps)) {
                TabAp subTab = new TabAp();
                // The nested tab key is the prefix plus the parent id; loadStepPage and activeTab
                // rebuild the same key to find this container.
                subTab.setKey(KEY_PRE_STEPTABAP_ + parentId);
                subTab.setId(KEY_PRE_STEPTABAP_ + parentId);
                subTab.setCanSlide(true);
                tabPageAp.getItems().add(subTab);
                for (int j = 0; j < subSteps.size(); j++) {
                    DynamicObject subStep = subSteps.get(j);
                    TabPageAp subTabPageAp = new TabPageAp();
                    subTabPageAp.setKey( KEY_PRE_SUB_STEPTABPAGE + subStep.getLong("id"));
                    subTabPageAp.setId( KEY_PRE_SUB_STEPTABPAGE + subStep.getLong("id"));
                    subTabPageAp.setName(new LocaleString(subStep.getString("substepname")));
                    subTabPageAp.setBackColor("#E2E7EF");
                    // When the default step is this sub-step, both its page and its parent's page
                    // become the default active pages. The choice is also recorded in the page
                    // cache under _Tab_Selected_ plus the nested tab key, and the parent page key
                    // is cached under tabPageAp.
                    if(currentStepId!=0 && (currentStepId == subStep.getLong("id"))){
                        this.getPageCache().put("_Tab_Selected_"+subTab.getKey(),subTabPageAp.getKey());
                        subTab.setDefaultActivePage(subTabPageAp.getKey());
                        tabap.setDefaultActivePage(tabPageAp.getKey());
                        Tab tab = (Tab) this.getControl("tabap");
                        tab.activeTab(tabPageAp.getKey());
                        this.getPageCache().put("tabPageAp",tabPageAp.getKey());
                    }
                    subTab.getItems().add(subTabPageAp);
                }
            }
            // With no default found, the first top-level step becomes current. Because the value
            // is then non-zero, later iterations leave it alone. When the default is a sub-step,
            // no parent id equals it, so only the sub-step branch above activates its parent.
            if(currentStepId==0){
                currentStepId = parentId;
            }
            if(currentStepId==parentId){
                tabap.setDefaultActivePage(tabPageAp.getKey());
                Tab tab = (Tab) this.getControl("tabap");
                tab.activeTab(tabPageAp.getKey());
            }

        }
        // The client receives the rebuilt tabs before loadStepPage runs, because the embedded page
        // it shows targets one of these tab page keys.
        this.getView().updateControlMetadata(tabap.getKey(), tabap.createControl());

        // If the id is a parent with sub-steps, loadStepPage resolves it to the selected or first
        // sub-step.
        loadStepPage(currentStepId);
    }

    /**
     * Picks the step to open. A cached currentStep is kept if it still exists in the tree. Without
     * a cached step, the first stepdefpageent row whose comma-separated caltaskstatus contains the
     * task's status wins. A cached but vanished step returns 0 without the status lookup.
     */
    private long getDefaultStepId(long currentStepId, DynamicObject calStepCfg) {
        String currentStep = this.getPageCache().get("currentStep");
        // Status lookup example: task status "B" matches a row whose caltaskstatus is "A,B", and
        // that row's stepentid is returned. The loop stops at the first match; rows with an empty
        // caltaskstatus are skipped.
        if(!SWCStringUtils.isNotEmpty(currentStep)){
            Long taskId = getTaskId();
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject task = taskHelper.queryOne("taskstatus",taskId);
            String taskStatus = task.getString("taskstatus");
            DynamicObjectCollection stepdefpageent = calStepCfg.getDynamicObjectCollection("stepdefpageent");
            for (DynamicObject ent : stepdefpageent){
                String caltaskstatus = ent.getString("caltaskstatus");
                if(SWCStringUtils.isNotEmpty(caltaskstatus)) {
                    Set<String> status = Arrays.stream(caltaskstatus.split(",")).collect(Collectors.toSet());
                    if (status.contains(taskStatus)) {
                        currentStepId = ent.getLong("stepentid");
                        break;
                    }
                }
            }
        }else {
            // The cached step survives a reload, so the user stays on the same step. Its cache
            // entry is removed because showTabView skips steps equal to currentStep; without the
            // removal, the rebuilt tab would stay empty.
            currentStepId = Long.parseLong(currentStep);
            DynamicObjectCollection cfgtreeent = calStepCfg.getDynamicObjectCollection("cfgtreeent");
            long finalCurrentStepId = currentStepId;
            boolean hasStep = cfgtreeent.stream().anyMatch(cfg -> cfg.getLong("id") == finalCurrentStepId);
            if(!hasStep){
                // The step no longer exists in a changed configuration, so loadStep falls back to
                // the first top-level step.
                currentStepId = 0;
            }else{
                this.getPageCache().remove("currentStep");
            }
        }
        return currentStepId;
    }

    /**
     * Switches the visible tabs to a step without loading its content. A sub-step activates its
     * parent page first and then its own page in the parent's nested tab. Unknown ids do nothing,
     * and duplicate ids keep the first entry through the merge function.
     */
    private void activeTab(long currentStepId, DynamicObject calStepCfg) {
        DynamicObjectCollection cfgtreeent = calStepCfg.getDynamicObjectCollection("cfgtreeent");
        Map<Long, DynamicObject> stepMap = cfgtreeent.stream().collect(Collectors.toMap(o -> o.getLong("id") , o -> o, (x, y) -> x));
        DynamicObject step = stepMap.get(currentStepId);
        if(step!=null){
            long pid = step.getLong("pid");
            if(pid!=0){
                Tab tab = (Tab) this.getControl("tabap");
                tab.activeTab(KEY_PRE_STEPTABPAGE+pid);
                Tab subtab = (Tab) this.getControl(KEY_PRE_STEPTABAP_+pid);
                subtab.activeTab(KEY_PRE_SUB_STEPTABPAGE+currentStepId);
            }else{
                Tab tab = (Tab) this.getControl("tabap");
                tab.activeTab(KEY_PRE_STEPTABPAGE+currentStepId);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {

            // Fills the custom control with CalStepHelper's data for the whole configuration. The
            // current step id is added under currentSubStepId when the step has a parent,
            // otherwise under currentStepId.
            case "donothing_viewallstep":{
                DynamicObject cfg = getCalStepCfg();
                if(cfg==null){
                    return;
                }
                Map<String,Object> customData = CalStepHelper.getCustomData(cfg);
                String currentStepId = this.getPageCache().get("currentStep");
                DynamicObjectCollection cfgtreeent = cfg.getDynamicObjectCollection("cfgtreeent");
                // The cached id string is compared with each entry's id as a string; with no
                // cached step nothing is marked as current.
                DynamicObject currentStep = cfgtreeent.stream().filter(step -> SWCStringUtils.equals(currentStepId, step.getString("id"))).findAny().orElse(null);
                if(currentStep!=null){
                    long pid = currentStep.getLong("pid");
                    if(pid!=0){
                        customData.put("currentSubStepId",currentStepId);
                    }else{
                        customData.put("currentStepId",currentStepId);
                    }
                }

                CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
                customcontrol.setData(customData);
            }
               break;
            case "donothing_changetask":
                changeTask();
                break;
            case "donothing_viewtask":
                viewTask();
                break;
            case "donothing_changecfg":
                changeCfg();
                break;
            case "donothing_reload":
                // Dropping cfginfo makes getCalStepCfg accept the configuration's current modify
                // time without the changed-scheme prompt. currentStep is kept, so getDefaultStepId
                // restores the same step.
                this.getPageCache().remove("cfginfo");
                this.loadStep();
            default:
                break;
        }

    }

    //修改向导方案
    private void changeCfg() {
        // Checks, in order, that the task exists, that the user holds the permission item, and
        // that the task passes that item's org and data rules. Only then does it open a list of
        // configurations to choose from.
        Long taskId = getTaskId();
        if(!checkTaskExists(taskId)){
            return;
        }

        //校验是否有“修改”权限
        if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calpayrolltask", "4715a0df000000ac")) {
            String errorTips = ResManager.loadKDString("无“薪资核算任务”的“修改”权限，请联系管理员。","CalStepPlugin_4","swc-hsas-formplugin",new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        //判断“修改”权限的数据规则对象是否为薪资核算任务，如果是 则直接判断此任务，不是则获取数据规则过滤数据（及包含任务）
        QFilter qFilter = new QFilter("id", "in", taskId);
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_calpayrolltask", "4715a0df000000ac");
        if(!permOrgs.hasAllOrgPerm()){
            qFilter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calpayrolltask", "4715a0df000000ac");

        if(authorizedDataRuleQFilter != null){
            for (QFilter dataQFilter : authorizedDataRuleQFilter) {
                qFilter.and(dataQFilter);
            }
        }else{
            // A null rule list is turned into an always-false condition, so the query finds
            // nothing and the data-rule error below is shown.
            qFilter.and("1", "!=", 1);
        }

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectCollection taskColl = taskHelper.queryOriginalCollection("id", qFilter.toArray());


        if (SWCListUtils.isEmpty(taskColl)) {
            String errorTips = ResManager.loadKDString("您没有“薪资核算任务”“修改”的数据规则权限，请联系管理员。","CalStepPlugin_5","swc-hsas-formplugin",new Object[0]);
            this.getView().showErrorNotification(errorTips);
            return;
        }

        // The choice comes back in closedCallBack under the same action id, which saves it onto
        // the task and rebuilds the wizard.
        ListShowParameter cfgFrom = ShowFormHelper.createShowListForm("hsas_calstepcfg", false);
        cfgFrom.setCloseCallBack(new CloseCallBack(this, "donothing_changecfg"));
        DynamicObject task = taskHelper.queryOne("id,org.id", taskId);
        // Only configurations visible to the task's org with status C and enable 1 are offered.
        // Status C is also what getCalStepCfg requires before showing a scheme.
        cfgFrom.getListFilterParameter().getQFilters().add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_calstepcfg", task.getLong("org.id")));
        cfgFrom.getListFilterParameter().getQFilters().add(new QFilter("status", "=",  "C"));
        cfgFrom.getListFilterParameter().getQFilters().add(new QFilter("enable", "=",  "1"));
        this.getView().showForm(cfgFrom);
    }

    //更换薪资核算任务
    private void changeTask() {
        // Lists the other tasks that have a wizard configuration and are not disused. They are
        // narrowed by the user's permitted orgs and data rules for a different permission item
        // than the one changeCfg checks.
        ListShowParameter taskForm = ShowFormHelper.createShowListForm("hsas_calpayrolltask", false);
        taskForm.setCloseCallBack(new CloseCallBack(this, "donothing_changetask"));
        taskForm.getListFilterParameter().getQFilters().add(new QFilter("id", "!=",  getTaskId()));
        taskForm.getListFilterParameter().getQFilters().add(new QFilter("calstepcfg.number", "is not null",  null));
        taskForm.getListFilterParameter().getQFilters().add(new QFilter("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode()));

        //按有权限的组织和数据规则过滤可选的薪资核算任务
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X",
                "hsas_calpayrolltask", "4KKWM5V9AQIE");
        if(!permOrgs.hasAllOrgPerm()){
            taskForm.getListFilterParameter().getQFilters().add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "/UHMBBGZQ65X", "hsas_calpayrolltask",
                "4KKWM5V9AQIE");
        if(authorizedDataRuleQFilter != null){
            for (QFilter authFilter : authorizedDataRuleQFilter) {
                taskForm.getListFilterParameter().getQFilters().add(authFilter);
            }
        }else{
            // Null rules become the condition 1 = 2, which matches no row and leaves the picker
            // empty.
            taskForm.getListFilterParameter().getQFilters().add(new QFilter("1", "=", 2));
        }

        this.getView().showForm(taskForm);
    }

    //查看薪资核算任务
    private void viewTask() {
        Long taskId = getTaskId();
        if(!checkTaskExists(taskId)){
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(taskId);
        // The page id combines this view's page id with the task id, so each wizard page and task
        // pair always gets the same page id.
        baseShowParameter.setPageId(this.getView().getPageId()+"form"+taskId);
        this.getView().showForm(baseShowParameter);

    }

    /**
     *
     * @param taskId
     * @return true  存在 false 不存在
     */
    private boolean checkTaskExists(Long taskId) {
        // When the task is gone, an OK prompt is shown whose callback id "close" shuts the wizard
        // in confirmCallBack. The caller still gets false at once and must stop.
        boolean exists = SWCShowFormServiceHelper.isExists(taskId, "hsas_calpayrolltask");
        if(!exists){

            ConfirmCallBackListener listener = new ConfirmCallBackListener("close",this);

            this.getView().showConfirm(ResManager.loadKDString("薪资核算任务不存在，可能已被删除，无法查看向导。","CalStepPlugin_1", "swc-hsas-formplugin", new Object[0]),
                    MessageBoxOptions.OK,listener);

        }
        return exists;
    }


    /**
     * Returns the task's configuration only when it has status C and matches the version this page
     * first loaded. Otherwise it shows a prompt and returns null, which every caller checks before
     * going on.
     */
    private DynamicObject getCalStepCfg() {

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Long taskId = getTaskId();

        if(!checkTaskExists(taskId)){
            return null;
        }

        DynamicObject dynamicObject = taskHelper.queryOriginalOne("id,calstepcfg.id", taskId);

        SWCDataServiceHelper cfgHelper = new SWCDataServiceHelper("hsas_calstepcfg");
        DynamicObject cfg = cfgHelper.queryOne(dynamicObject.getLong("calstepcfg.id"));


        // A missing configuration, or one not in status C, leads to the close prompt at the end of
        // the method.
        if (cfg != null && SWCStringUtils.equals(cfg.getString("status"), "C")) {
            String pageCfginfo = this.getPageCache().get("cfginfo");
            Date modifytime= cfg.getDate("modifytime");
            // Without a modify time no version check is made and the configuration is returned as
            // is.
            if(modifytime!=null){
                //为空表示第一次打开这个页面
                String cfginfo =  cfg.getLong("id")+"_"+modifytime.getTime();
                if(SWCStringUtils.isEmpty(pageCfginfo)){
                    this.getPageCache().put("cfginfo",cfginfo);
                }else{
                    // When the token has changed, the method prompts and returns null. The refresh
                    // callback then clears the token and current step and rebuilds the wizard.
                    if(!SWCStringUtils.equals(pageCfginfo,cfginfo)){
                        ConfirmCallBackListener listener = new ConfirmCallBackListener("refresh",this);

                        this.getView().showConfirm(ResManager.loadKDString("算发薪向导方案发生变化，向导页面将重新加载。","CalStepPlugin_3", "swc-hsas-formplugin", new Object[0]),
                                MessageBoxOptions.OK,listener);
                        return null;
                    }
                }
            }
            return cfg;
        }

        ConfirmCallBackListener listener = new ConfirmCallBackListener("close",this);
        this.getView().showConfirm(ResManager.loadKDString("算发薪向导方案不为“已审核”，无法查看向导。","CalStepPlugin_2", "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OK,listener);
        return null;
    }

    /**
     * The cache is read first because changing the task writes the new id there, overriding the id
     * passed at open. The custom parameter is read only once and then cached.
     */
    private Long getTaskId(){
        String calTaskIdStr = this.getPageCache().get("calTaskId");
        if(SWCStringUtils.isEmpty(calTaskIdStr)) {
            // The opener must pass calTaskId as a Long custom parameter; the cast and toString
            // depend on it.
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
            calTaskIdStr  = calTaskId.toString();
            this.getPageCache().put("calTaskId", calTaskIdStr);
        }
        return Long.valueOf(calTaskIdStr);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Tab page keys are prefix plus underscore plus id. For example, substeptabpage_42 splits
        // into "substeptabpage" and "42", so step 42 is loaded.
        String tabKey = tabSelectEvent.getTabKey();
        if(tabKey.contains("_")) {
            Long stepId = Long.valueOf(tabKey.split("_")[1]);
            loadStepPage(stepId);
        }

    }

    /**
     * Resolves a step id to the step whose content is shown. A top-level step without children
     * shows itself, and a sub-step shows itself. A parent with children shows the sub-step
     * selected in its nested tab, or its first sub-step. Unknown ids do nothing.
     */
    private void loadStepPage(Long stepId) {
        DynamicObject calStepCfg = getCalStepCfg();
        if (calStepCfg == null) {
            return;
        }
        DynamicObjectCollection cfgtreeent = calStepCfg.getDynamicObjectCollection("cfgtreeent");
        Map<Long, DynamicObject> stepMap = cfgtreeent.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (x, y) -> x));
        Map<Long,List<DynamicObject>> subCollMap = cfgtreeent.stream().filter(o -> o.getLong("pid") != 0).collect(Collectors.groupingBy(o -> o.getLong("pid")));
        DynamicObject step = stepMap.get(stepId);
        if (step != null) {
            long pid = step.getLong("pid");
            if (pid == 0) {
                List<DynamicObject> subSteps = subCollMap.get(stepId);
                if (SWCListUtils.isEmpty(subSteps)) {
                    showTabView(KEY_PRE_STEPTABPAGE + stepId, step);
                } else {
                    Tab stepTab = (Tab) this.getControl(KEY_PRE_STEPTABAP_ + stepId);
                    String currentTab = stepTab.getCurrentTab();
                    Long subStepId;
                    if (SWCStringUtils.isNotEmpty(currentTab)) {
                        // The nested tab's current tab is a sub-step page key such as
                        // substeptabpage_7, so the id is the part after the underscore.
                        subStepId = Long.valueOf(currentTab.split("_")[1]);
                    } else {
                        subStepId = subSteps.get(0).getLong("id");
                    }
                    DynamicObject subStep = stepMap.get(subStepId);
                    if (subStep != null) {
                        showTabView(KEY_PRE_SUB_STEPTABPAGE + subStepId, subStep);
                    }
                }
            } else {
                showTabView(KEY_PRE_SUB_STEPTABPAGE + stepId, step);
            }
        }
    }

    /**
     * 打开业务对象
     * @param targetKey tab页签Id
     * @param step
     */
    private void showTabView(String targetKey,DynamicObject step){
        //当前向导节点没有切换 不需要刷新
        String currentStep = this.getPageCache().get("currentStep");
        // The same step as last time leaves the embedded page untouched. Callers that need a
        // reopen clear currentStep beforehand.
        if(SWCStringUtils.equals(currentStep,String.valueOf(step.getLong("id")))){
            return;
        }
        // The step is recorded before any early return below, so a step with no entity or no
        // permission still counts as the current one.
        this.getPageCache().put("currentStep",String.valueOf(step.getLong("id")));
        //关闭上个页面
        String subPageId = this.getPageCache().get("subPageId");
        this.getPageCache().get("subPageId");
        // Only one embedded page exists at a time: the previous one is closed and the close action
        // is sent to the client before the new page is shown.
        if(SWCStringUtils.isNotEmpty(subPageId)) {
            IFormView sub = this.getView().getViewNoPlugin(subPageId);
            if (sub != null) {
                sub.close();
                this.getView().sendFormAction(sub);
            }
        }

        // A step with no entity bound leaves its tab empty.
        String billNumber = step.getString("entity.entity.number");
        if(SWCStringUtils.isEmpty(billNumber)){
            return;
        }
        // The form config is only used in the non-bill branch, to tell a report from a plain form.
        FormConfig formConfig = FormMetadataCache.getFormConfig(billNumber);

        // 判断是否有权限
        MainEntityType mainEntityType = CalStepHelper.getEntityTypeByBillId(billNumber);
        boolean isHasPerm = false;
        String permAppId = null;
        // The query permission item is checked on the entity first, then for each app that
        // publishes it. The first granting app is remembered so addPermAppId can pass it as
        // checkRightAppId.
        if(SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), mainEntityType.getName(),
                "47150e89000000ac")){
            isHasPerm = true;
        } else {
            PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
            if (permissionControlType != null) {
                List<String> publishApps = permissionControlType.getPublishApps();
                if (!SWCListUtils.isEmpty(publishApps)) {
                    for (String publishApp : publishApps) {
                        isHasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), publishApp,
                                mainEntityType.getName(), "47150e89000000ac");
                        if (isHasPerm) {
                            permAppId = publishApp;
                            break;
                        }
                    }
                }
            }
        }
        // Without permission, a placeholder form fills the tab with a message naming the entity by
        // its display name, or by its alias when it has none.
        if(!isHasPerm){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hsas_calstepwithoutperm");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(targetKey);

            LocaleString displayName = mainEntityType.getDisplayName();
            String formName = displayName == null ? mainEntityType.getAlias() : displayName.getLocaleValue();
            parameter.setCustomParam("showtips",
                    ResManager.loadKDString("您没有“{0}”的“查询”权限。", "CalStepPlugin_0",
                            "swc-hsas-formplugin", formName));
            this.getView().showForm(parameter);
            return;
        }
        Long calTaskId = getTaskId();


        // Bill entities open as lists with the step's filters applied; other entities open as a
        // report or a plain form.
        if(mainEntityType instanceof BillEntityType){

            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(billNumber);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(targetKey);


            // Person filter: collects calpersonfield from every hsas_calperson row of this task,
            // then limits the list to records whose calpersontarget is in that set. Both field
            // names are first normalized by dealFieldForFilter against their own entity.
            boolean iscalpersonfilter = step.getBoolean("iscalpersonfilter");
            if(iscalpersonfilter) {
                String calpersonfield = step.getString("calpersonfield");
                calpersonfield = CalStepHelper.dealFieldForFilter(calpersonfield, EntityMetadataCache.getDataEntityType("hsas_calperson"));
                String calpersontarget = step.getString("calpersontarget");
                calpersontarget = CalStepHelper.dealFieldForFilter(calpersontarget, mainEntityType);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
                DataSet rows = helper.queryDataSet("CalStepPlugin", calpersonfield, new QFilter("caltask", "=", calTaskId).toArray());
                List<Object> params = new ArrayList<>(10);
                try {
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        params.add(row.get(calpersonfield));
                    }
                } finally {
                    rows.close();
                }
                parameter.getListFilterParameter().getQFilters().add(new QFilter(calpersontarget, "in", params));
            }

            //任务过滤
            boolean istaskfilter = step.getBoolean("istaskfilter");
            // Task filter: reads taskfield from this task and matches the list's tasktarget
            // against its value; nothing is added if the task query returns null.
            if(istaskfilter){
                String taskfield = step.getString("taskfield");
                taskfield = CalStepHelper.dealFieldForFilter(taskfield, EntityMetadataCache.getDataEntityType("hsas_calpayrolltask"));
                String tasktarget = step.getString("tasktarget");
                tasktarget = CalStepHelper.dealFieldForFilter(tasktarget, mainEntityType);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObject task = helper.queryOriginalOne(taskfield,  new QFilter("id", "=", calTaskId).toArray());
                if(task!=null){
                    parameter.getListFilterParameter().getQFilters().add(new QFilter(tasktarget,"=",task.get(taskfield)));
                }

            }

            //期间过滤
            boolean isperiodfilter = step.getBoolean("isperiodfilter");
            // Period filter: a "-" in the start or end field skips that bound. The start date is
            // set to 00:00:00 and the end date to 23:59:59, so records from the whole last day of
            // the period still fall inside.
            if(isperiodfilter){
                String periodstartfield = step.getString("periodstartfield");
                String periodendfield = step.getString("periodendfield");
                String periodtarget = step.getString("periodtarget");
                periodtarget = CalStepHelper.dealFieldForFilter(periodtarget, mainEntityType);
                //获取期间对应的开始时间和结束时间
                SWCDataServiceHelper taskhelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObject task = taskhelper.queryOriginalOne("period.id",  new QFilter("id", "=", calTaskId).toArray());
                if(task!=null){
                    SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
                    DynamicObject period = periodHelper.queryOne(task.getLong("period.id"));
                    if(!SWCStringUtils.equals(periodstartfield,"-")) {
                        Date startDate = period.getDate(periodstartfield);
                        startDate = HandleProrationHelper.replaceDateTime(startDate,"00:00:00");
                        parameter.getListFilterParameter().getQFilters().add(new QFilter(periodtarget, ">=", startDate));
                    }
                    if(!SWCStringUtils.equals(periodendfield,"-")) {
                        Date endDate = period.getDate(periodendfield);
                        endDate = HandleProrationHelper.replaceDateTime(endDate,"23:59:59");
                        parameter.getListFilterParameter().getQFilters().add(new QFilter(periodtarget, "<=", endDate));
                    }
                }
            }

            //自定义过滤
            String condition = step.getString("filtercondition");
            // The custom condition is stored as JSON and converted against the entity. A
            // conversion error is logged and the list opens without that condition.
            if(SWCStringUtils.isNotEmpty(condition)){
                FilterCondition filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
                if(!SWCListUtils.isEmpty(filterCondition.getFilterRow())) {
                    try {
                        QFilter conditonFilter = PermCommonUtil.getQFilterFromFilterCondition(mainEntityType,
                                filterCondition);
                        parameter.getListFilterParameter().setFilter(conditonFilter);
                    } catch (Exception e) {
                        logger.error("解析通用过滤控件报错",e);
                    }
                }
            }

            // The optional filter plugin class named on the step is created by reflection with its
            // no-argument constructor. It receives the task id and the list's QFilter list to add
            // to. Any failure, including a missing or mismatched class, is logged and the list
            // still opens.
            String pluginClassPath = step.getString("filterplugin.ftlplugin");
            if(SWCStringUtils.isNotEmpty(pluginClassPath)) {
                try {
                    ICalStepCustomFilterPlugin plugin = (ICalStepCustomFilterPlugin) Class.forName(pluginClassPath).newInstance();
                    AddStepCustomFilterEvent addStepCustomFilterEvent = new AddStepCustomFilterEvent(calTaskId,parameter.getListFilterParameter().getQFilters());
                    plugin.addCustomFilter(addStepCustomFilterEvent);
                } catch (Throwable e){
                    logger.error(e);
                }
            }

            // checkRightAppId and all filters are set before beforeOpen, whose registry plugins
            // receive the finished parameter.
            addPermAppId(permAppId, parameter, billNumber);
            // A registry plugin cancelled: a placeholder was shown instead, and no new subPageId
            // is stored.
            if(!beforeOpen(targetKey, step, calTaskId, parameter)){
                return;
            }

            // Looks up the app owning the entity's form and adds one of two list plugins,
            // depending on that app's business cloud id; apps in other clouds get neither.
            String appId = FormMetadataCache.getFormAppId(billNumber);
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("bos_devportal_bizapp");
            DynamicObject app = swcDataServiceHelper.queryOriginalOne("id,bizcloud.id",  new QFilter[]{new QFilter("number", "=", appId)});
            if (app != null) {
                if(SWCStringUtils.equals(app.getString("bizcloud.id"),"/U+QDTL900//")){
                    parameter.addCustPlugin("kd.swc.hsbp.formplugin.web.calstep.SWCStepList");
                }else if(SWCStringUtils.equals(app.getString("bizcloud.id"), "17+ZA9TOOB66")){
                    parameter.addCustPlugin("kd.sit.sitbp.formplugin.web.calstep.SitStepList");
                }
            }
            // The step's buttons and comfilterctls settings are passed as raw strings for the
            // embedded list to read.
            parameter.setCustomParam("buttons",step.getString("buttons"));
            parameter.setCustomParam("comfilterctls",step.getString("comfilterctls"));
            this.getView().showForm(parameter);
            // The page id is kept so the next step switch can close this page.
            String pageId = parameter.getPageId();
            this.getPageCache().put("subPageId", pageId);
        }else{
            // Non-bill entities: a form whose model type is report opens as a report, anything
            // else as a plain form. Neither receives the list filters above.
            if(SWCStringUtils.equals(formConfig.getModelType(), "report")){
                //打开报表
                ReportShowParameter showParameter = new ReportShowParameter();
                showParameter.setFormId(billNumber);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(targetKey);
                addPermAppId(permAppId, showParameter, billNumber);
                if(!beforeOpen(targetKey, step, calTaskId, showParameter)){
                    return;
                }

                this.getView().showForm(showParameter);
                String pageId = showParameter.getPageId();
                this.getPageCache().put("subPageId", pageId);
            }else{
                //打开表单
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(billNumber);
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.getOpenStyle().setTargetKey(targetKey);
                addPermAppId(permAppId, parameter, billNumber);
                if(!beforeOpen(targetKey, step, calTaskId, parameter)){
                    return;
                }

                this.getView().showForm(parameter);

                String pageId = parameter.getPageId();
                this.getPageCache().put("subPageId", pageId);
            }
        }

    }


    /**
     * Sets checkRightAppId to the number of the app that granted the permission. When the entity
     * itself granted it, the form's own app is used. If the app info is not found, nothing is set.
     */
    private void addPermAppId(String permAppId, FormShowParameter parameter, String billNumber) {
        if(SWCStringUtils.isNotEmpty(permAppId)){
            AppInfo appInfo = MetadataDao.getAppInfo(permAppId);
            if(appInfo != null){
                parameter.setCustomParam("checkRightAppId", appInfo.getNumber());
            }
        } else {
            parameter.setCustomParam("checkRightAppId", FormMetadataCache.getFormAppId(billNumber));
        }
    }

    /**
     * Runs the page plugins registered in hsas_stepregistry for the step's entity, all against one
     * shared event holding the show parameter and task id. Each plugin is created by reflection,
     * and a failing one is logged while the rest still run. Returns false, after showing a
     * placeholder with the event's message, when the event ends up cancelled.
     */
    private boolean beforeOpen(String targetKey, DynamicObject step, Long calTaskId, FormShowParameter parameter){
        long entityId = step.getLong("entity.id");
        SWCDataServiceHelper stepregistryHelper = new SWCDataServiceHelper("hsas_stepregistry");

        DynamicObject registry = stepregistryHelper.queryOne(entityId);

        DynamicObjectCollection pagepluginent = registry.getDynamicObjectCollection("pagepluginent");

        if(!SWCListUtils.isEmpty(pagepluginent)){

            AddStepCustomParamEvent event = new AddStepCustomParamEvent(parameter,calTaskId);

            for (DynamicObject pageplugin : pagepluginent){
                try {
                    ICalStepCustomParamPlugin plugin = (ICalStepCustomParamPlugin) Class.forName(pageplugin.getString("fromplugin")).newInstance();
                    plugin.addCustomParam(event);
                }catch (Throwable e){
                    logger.error(e);
                    continue;
                }
            }

            if(event.isCancel()){
                FormShowParameter noDataParam = new FormShowParameter();
                noDataParam.setFormId("hsas_calstepwithoutperm");
                noDataParam.getOpenStyle().setShowType(ShowType.InContainer);
                noDataParam.getOpenStyle().setTargetKey(targetKey);
                noDataParam.setCustomParam("showtips", event.getErrMsg());
                noDataParam.setCustomParam("imageUrl","/images/pc/emotion/pt_wsj_168_96.png");
                this.getView().showForm(noDataParam);
                return false;
            }

        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Action ids match those set on the pickers opened by changeTask and changeCfg.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "donothing_changetask":{
                // An empty selection, such as a picker closed without choosing, changes nothing.
                // Otherwise the first chosen task replaces the cached calTaskId. The version token
                // and current step are cleared, so the new task's scheme loads without the change
                // prompt and opens its default step.
                ListSelectedRowCollection choosedTasks = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if(!SWCListUtils.isEmpty(choosedTasks)){
                    Object taskId = choosedTasks.get(0).getPrimaryKeyValue();
                    this.getPageCache().put("calTaskId",String.valueOf(taskId));
                    removeStepCfgInfo();
                    loadStep();
                }
               }
                break;

            case "donothing_changecfg":{
                ListSelectedRowCollection choosedCfgs = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if(!SWCListUtils.isEmpty(choosedCfgs)){
                    // The chosen configuration is saved onto the task before rebuilding. Clearing
                    // the token and step stops the new scheme from triggering the change prompt
                    // and makes the wizard choose its default step afresh.
                    Object cfgId = choosedCfgs.get(0).getPrimaryKeyValue();
                    Long taskId = getTaskId();
                    SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                    DynamicObject task = taskHelper.queryOne("id,calstepcfg", taskId);
                    if(task!=null){
                        task.set("calstepcfg",cfgId);
                        taskHelper.saveOne(task);
                        removeStepCfgInfo();
                        loadStep();
                    }
                }
            }
              break;
            default:
             break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "close" comes from the missing-task and non-audited-scheme prompts. "refresh" comes from
        // the changed-scheme prompt; there the token is cleared so the new version is accepted on
        // rebuild.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "close":
                this.getView().close();
                break;
            case "refresh":
                removeStepCfgInfo();
                loadStep();
            default:
                break;
        }

    }

    /**
     * Clears the version token and current step. Used before every rebuild that must accept a new
     * configuration and choose the default step again.
     */
    private void removeStepCfgInfo() {
        this.getPageCache().remove("cfginfo");
        this.getPageCache().remove("currentStep");
    }



    /**
     * Handles the clickName event, whose JSON arguments carry a step id. For example, {"id":"15"}
     * activates step 15's tab (and its parent's tab, for a sub-step) and then loads its content.
     * Other events, or empty arguments, are ignored.
     */
    public void customEvent( CustomEventArgs e ){
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if(SWCStringUtils.equals(event,"clickName")&&SWCStringUtils.isNotEmpty(eventArgs))
        {
            DynamicObject calStepCfg = getCalStepCfg();
            if(calStepCfg==null){
                return;
            }
            JSONObject object = JSON.parseObject(e.getEventArgs());
            String id = object.getString("id");
            long stepId = Long.parseLong(id);
            activeTab(stepId,calStepCfg);
            loadStepPage(stepId);
        }

    }

}
