/*
 * Drives an edit form that configures calculation steps. The data is a two-level tree entry of
 * steps and sub-steps, where each leaf row holds page, filter, button and field settings, plus a
 * skip-step entry that points at step rows by id. The form works as a three-tab wizard whose
 * previous, next, save and submit buttons are rebuilt on every tab change, and a clickable step
 * list is drawn at runtime from CalStepHelper.getCustomData. Clicking a step stores its id in the
 * page cache under "choosedConfigId", and getCurrentIndex maps that id to a row index. Every
 * header field ending in "show" is a working copy of that row: loadFilterInfo fills them, and
 * propertyChanged or the picker callbacks write edits back to the row. Row edits are recorded in
 * the page cache under "changeMap" so that beforeClosed can list them before the form discards
 * unsaved work.
 */
package kd.swc.hsas.formplugin.web.calstep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Listens for F7 opening on the plug-in and page fields and for tab selection, besides the usual
 * form events. All per-step state lives either in the model's tree entry or in the page cache,
 * because a plug-in instance does not keep fields between requests.
 */
public class CalStepCfgEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, TabSelectListener {
    /**
     * Operation key after which the custom control receives the step data flagged with "isPre".
     */
    private static final String OP_PRE = "donothing_pre";
    /**
     * Key of the tree entry holding steps (pid 0) and sub-steps (pid = parent row id).
     */
    private static final String KEY_CFGTREEENT = "cfgtreeent";

    @Override
    public void initialize() {
        // These fields act as buttons that open pickers, so they get click listeners instead of
        // being typed into. The F7 listeners let beforeF7Select narrow the plug-in and page lists,
        // and the tab listener keeps the toolbar in step with the active tab.
        IPageCache pageCache = this.getView().getPageCache();
        // The cache can be absent, so the flag is written only when a cache exists.
        if (pageCache != null) {
            pageCache.put("BOS.setRowDataByNumberDisable", Boolean.TRUE.toString());
        }
        this.addClickListeners(new String[]{"btns","calpersonfieldshow", "calpersontargetshow", "taskfieldshow", "tasktargetshow","periodstartfieldshow", "periodendfieldshow", "periodtargetshow","skipstepdetail","copysetting","copysettinglabel"});
        BasedataEdit filterpluginshow = (BasedataEdit) this.getControl("filterpluginshow");
        filterpluginshow.addBeforeF7SelectListener(this);

        BasedataEdit pageEdit = (BasedataEdit)this.getControl("page");
        pageEdit.addBeforeF7SelectListener(this);

        Tab tabap = (Tab)this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Skip-step rows store only a step id, so their readable text is rebuilt after every load.
        loadDefEntryName();
    }

    private void loadDefEntryName() {
        // For each skip row, writes "stepname" for a parent step or "parent stepname>substepname"
        // for a sub-step. Example: a row whose stepentid is 7, where row 7 has pid 3 and
        // substepname "b" and row 3 has stepname "A", gets "A>b". Rows whose id matches no step
        // keep their current text.
        DynamicObjectCollection stepdefpageent = this.getModel().getDataEntity(true).getDynamicObjectCollection("stepdefpageent");
        DynamicObjectCollection cfgtreeent = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_CFGTREEENT);
        // The merge function keeps the first row if two rows share an id, so toMap cannot throw on
        // duplicates.
        Map<Long,DynamicObject> stepMap = cfgtreeent.stream().collect(Collectors.toMap(o->o.getLong("id"),o->o,(x,y)->x));
        for (DynamicObject ent : stepdefpageent) {
            long stepId = ent.getLong("stepentid");
            DynamicObject step = stepMap.get(stepId);
            String name = "";
            if(step != null){
                long pid = step.getLong("pid");
                if (pid!=0L){
                    name = stepMap.get(pid).get("stepname") +  ">" + step.get("substepname");
                }else {
                    name = step.getString("stepname");
                }
                ent.set("skipstepdetail",name);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Expands the tree, hides the previous-step button and the three "…filtershowap" panels
        // until loadFilterInfo decides their visibility, draws the step list, and loads the task
        // status options.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("cfgtreeent");
        treeEntryGrid.setCollapse(false);
        this.getView().setVisible(Boolean.FALSE, new String[]{"laststep","isperiodfiltershowap","iscalpersonfiltershowap","istaskfiltershowap"});
        updataStepContentAp();
        setStatusItems();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Locks cells by row role once the data is bound, then sets up the toolbar for the tab
        // that is open, passing its 1-based number parsed from the tab key.
        updateLockedCells();
        String currentTab = getCurrentTab();
        reLoadBtns(Integer.parseInt(currentTab));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Step labels are created at runtime with keys "stepname_<id>", so the view has no control
        // for them. Returning a Label bound to this view, with this plug-in as its click listener,
        // is what lets click() receive clicks on those labels.
        super.onGetControl(e);
        String key = e.getKey();
        if(SWCStringUtils.isNotEmpty(key) && key.contains("stepname_")){
            Label container = new Label();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            e.setControl(container);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        updateLockedCells();

        switch (operateKey){
            case "donothing_nextstep":
                // The next-step operation may fail validation, and the tab advances only when it
                // succeeded.
                boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
                if(!success){
                    return;
                }
                nextStep();
                break;
            case "donothing_laststep":
                lastStep();
                break;
            case OP_PRE:
                // Sends the same data that drives the step list to the custom control, with
                // "isPre" set to true.
                Map<String,Object> customData = getCustomData();
                CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
                customcontrol.setData(customData);
                break;
            case "donothing_closenotice":
                this.getView().setVisible(Boolean.FALSE, new String[]{"noticeflex"});
                break;
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // Saving and auditing can change the bill status, which decides which buttons
                // reloadBtns shows. The current step's display is reloaded, and the recorded
                // changes are dropped because they are now saved.
                String currentTab = getCurrentTab();
                reLoadBtns(Integer.parseInt(currentTab));
                loadFilterInfo(getCurrentIndex());
                this.getPageCache().remove("changeMap");
                break;
            case "donothing_deleteentry":
                // Both delete operations only ask for confirmation here; rows are removed in
                // confirmCallBack once the user answers Yes.
                showDeleteConfirm();
                break;
            case "donothing_deleteentry1":
                showDeleteSubConfirm();
                break;
            default:
                break;
        }
    }

    private void showDeleteSubConfirm() {
        // Words the confirmation by the focused row: a parent (pid 0) warns that its sub-steps go
        // too, a child only mentions its settings. If the focus row is outside the loaded rows, no
        // dialog appears. Both messages reuse the callback id "donothing_deleteentry", so
        // deleteTreeEntry then removes the selected rows rather than the focused one.
        TreeEntryGrid entryGrid = (TreeEntryGrid)this.getControl(KEY_CFGTREEENT);
        int focusRowIndex = entryGrid.getEntryState().getFocusRow();
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        for(int i =0 ;i<dataEntitys.length ;i++ ){
            if(focusRowIndex == i){
                DynamicObject focusRow = dataEntitys[i];
                String msg;
                if(focusRow.getLong("pid") == 0L){
                    msg = ResManager.loadKDString("删除步骤，将同步删除子步骤及其配置。确定继续？","CalStepCfgEdit_10","swc-hsas-formplugin",new Object[0]);
                }else{
                    msg = ResManager.loadKDString("删除子步骤，将同步删除相关配置。确定继续？","CalStepCfgEdit_11","swc-hsas-formplugin",new Object[0]);
                }
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_deleteentry",this));
                return;
            }

        }

    }

    private void showDeleteConfirm() {
        // Stops with a tip when nothing is selected, so deleteTreeEntry is reached only with at
        // least one selected row.
        TreeEntryGrid entryGrid = (TreeEntryGrid)this.getControl(KEY_CFGTREEENT);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows == null || selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","CalStepCfgEdit_6","swc-hsas-formplugin",new Object[0]));
            return;
        }

        String msg = ResManager.loadKDString("删除步骤或子步骤，将同步删除步骤下的子步骤及步骤的相关配置。确定继续？","CalStepCfgEdit_7","swc-hsas-formplugin",new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_deleteentry",this));
    }

    private Map<String, Object> getCustomData() {
        // Reads the entity with its entries loaded; CalStepHelper builds the map whose "steps"
        // list drives updataStepContentAp.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String,Object> customData = CalStepHelper.getCustomData(dataEntity);
        customData.put("isPre",Boolean.TRUE);
        return customData;
    }

    private void lastStep() {
        // Moves to the tab before the active one in the tab's item list. Example: with pages [p1,
        // p2, p3] and p3 active, i = 2 gives targetIndex 1, so p2 opens and reLoadBtns gets 2. On
        // p1, targetIndex becomes -1 and nothing changes. If the active key is not found,
        // targetIndex stays 0 and the first page opens.
        Tab tab = (Tab)this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        List<Control> pages = tab.getNoFilterItems();
        int targetIndex = 0;
        for (int i = 0; i < pages.size(); i++) {
            if(SWCStringUtils.equals(currentTab,pages.get(i).getKey())){
                targetIndex = i - 1;
            }
        }
        if(targetIndex>=0){
            tab.activeTab(pages.get(targetIndex).getKey());
            reLoadBtns(targetIndex +1);
        }
        updataStepContentAp();
    }

    private void nextStep() {
        // Mirror of lastStep: on the last page targetIndex equals pages.size() and no tab is
        // activated. reLoadBtns receives the 1-based number of the page that was opened.
        Tab tab = (Tab)this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        List<Control> pages = tab.getNoFilterItems();
        int targetIndex = 0;
        for (int i = 0; i < pages.size(); i++) {
            if(SWCStringUtils.equals(currentTab,pages.get(i).getKey())){
                targetIndex = i +1;
            }
        }
        if(targetIndex < pages.size()){
            tab.activeTab(pages.get(targetIndex).getKey());
            reLoadBtns(targetIndex+1);
        }
        updataStepContentAp();
    }

    private void updataStepContentAp() {
        // Hides the filter controls first; resetFilterPage shows them again when getStepLabel
        // reaches the chosen step and calls loadFilterInfo.
        this.getView().setVisible(Boolean.FALSE, new String[]{"commonfiltercolumns","btns","filterap"});

        FlexPanelAp stepContentAp=getStepContentAp();
        // getCurrentIndex must run before the cache read below: when no step has been chosen yet,
        // it stores the first leaf row's id under "choosedConfigId", which the next line then
        // picks up.
        int currentIndex = getCurrentIndex();
        String choosedConfigId = this.getPageCache().get("choosedConfigId");
        Map<String, Object> customData = this.getCustomData();
        // Each step map carries "name", "id", "enable" and an optional "subSteps" list of maps
        // with the same keys.
        List steps = (List)customData.get("steps");
        for (int i = 0; i < steps.size(); i++) {
            Map step = (Map)steps.get(i);
            String name = (String)step.get("name");
            String id = (String)step.get("id");
            boolean isEnable = (boolean)step.get("enable");
            List subSteps = (List)step.get("subSteps");
            //步骤父容器封装
            FlexPanelAp stepParentAp = getStepParentAp(stepContentAp, i);
            FlexPanelAp leftAxisAp = getLeftAxisAp(i, stepParentAp);//左边轴容器
            FlexPanelAp rightStepAp = getRightStepAp(i, stepParentAp);//右边步骤容器
            addIndexAp(i, leftAxisAp);//添加步骤序号容器
            // The connecting line is added under every step except the last. With three steps,
            // lines are drawn under steps 0 and 1 only.
            if(i+1 < steps.size()){
                addLineAP(i, leftAxisAp);//添加连接轴
            }

            LabelAp labelAp = getStepLabel(currentIndex, choosedConfigId, name, id,isEnable);
            // Only the top-level step label gets the extra left margin, which sets it apart from
            // its sub-step labels.
            labelAp.getStyle().getMargin().setLeft("8px");
            rightStepAp.getItems().add(labelAp);
            if(!SWCListUtils.isEmpty(subSteps)){
                for (int j = 0; j < subSteps.size(); j++) {
                    Map subStep = (Map)subSteps.get(j);
                    String subName = (String)subStep.get("name");
                    String subId = (String)subStep.get("id");
                    boolean issubEnable = (boolean)subStep.get("enable");
                    LabelAp sublabelAp = getStepLabel(currentIndex, choosedConfigId, subName, subId,issubEnable);
                    rightStepAp.getItems().add(sublabelAp);
                }
            }
        }
        // The whole panel is rebuilt from scratch and replaces the control metadata under
        // "stepcontentap", so a new selection or an enable flag shows on the next redraw.
        this.getView().updateControlMetadata("stepcontentap",stepContentAp.createControl());
    }

    private void addLineAP(int i, FlexPanelAp leftAxisAp) {
        // A 1px grey column that grows to fill the vertical space between one step's number circle
        // and the next.
        FlexPanelAp lineAp;
        lineAp = new FlexPanelAp();
        leftAxisAp.getItems().add(lineAp);
        lineAp.setGrow(1);
        lineAp.setShrink(1);
        lineAp.setWidth(new LocaleString("1px"));
        lineAp.setKey("lineAp" + i);
        lineAp.setDirection("column");
        lineAp.setWrap(false);
        lineAp.setJustifyContent("flex-start");
        lineAp.setAlignItems("flex-start");
        lineAp.setBackColor("#cccccc");
    }

    private void addIndexAp(int i, FlexPanelAp leftAxisAp) {
        // A fixed 16×16 circle (50% radius) that does not grow or shrink and shows the 1-based
        // step number. For example, i = 0 shows "1".
        FlexPanelAp indexAp;
        indexAp = new FlexPanelAp();
        leftAxisAp.getItems().add(indexAp);
        indexAp.setGrow(0);
        indexAp.setShrink(0);
        indexAp.setKey("indexAp" + i);
        indexAp.setWidth(new LocaleString("16px"));
        indexAp.setHeight(new LocaleString("16px"));
        indexAp.setRadius("50%");
        indexAp.setBackColor("themeColor|10");
        indexAp.setDirection("column");
        indexAp.setWrap(false);
        indexAp.setJustifyContent("center");
        indexAp.setAlignItems("center");

        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("2px");
        margin.setBottom("2px");
        style.setMargin(margin);
        indexAp.setStyle(style);

        LabelAp label = new LabelAp();
        indexAp.getItems().add(label);
        label.setKey("lable" + i);
        label.setName(new LocaleString(String.valueOf(i + 1)));
        label.setFontSize(12);
        label.setForeColor("themeColor");
    }

    private FlexPanelAp getRightStepAp(int i, FlexPanelAp stepParentAp) {
        // Column that stacks the step label and its sub-step labels, stretched to the panel width.
        FlexPanelAp rightStepAp;
        rightStepAp = new FlexPanelAp();
        stepParentAp.getItems().add(rightStepAp);
        rightStepAp.setGrow(0);
        rightStepAp.setShrink(1);
        rightStepAp.setKey("rightStepAp" + i);
        rightStepAp.setDirection("column");
        rightStepAp.setWrap(false);
        rightStepAp.setJustifyContent("flex-start");
        rightStepAp.setAlignItems("stretch");
        return rightStepAp;
    }

    private FlexPanelAp getLeftAxisAp(int i, FlexPanelAp stepParentAp) {
        // Non-shrinking column that centres the number circle above the connecting line.
        FlexPanelAp leftAxisAp;
        leftAxisAp = new FlexPanelAp();
        stepParentAp.getItems().add(leftAxisAp);
        leftAxisAp.setGrow(0);
        leftAxisAp.setShrink(0);
        leftAxisAp.setKey("leftAxisAp" + i);
        leftAxisAp.setDirection("column");
        leftAxisAp.setWrap(false);
        leftAxisAp.setJustifyContent("flex-start");
        leftAxisAp.setAlignItems("center");
        return leftAxisAp;
    }

    private void reLoadBtns(int stepIndex){
        // stepIndex is the 1-based tab number and tab 3 is treated as the last. For a new bill,
        // submit appears only on tab 3; for any other status it always shows. Example: a new bill
        // on tab 2 shows both previous and next, hides submit, and gets the outlined save button
        // at position 1 before previous at 2.
        BillOperationStatus status = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
        this.getView().setVisible(stepIndex != 1, new String[]{"laststep"});
        this.getView().setVisible(stepIndex != 3, new String[]{"nextstep"});
        if(BillOperationStatus.ADDNEW.equals(status)){
            this.getView().setVisible(stepIndex==3, new String[]{"bar_submit"});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
        }
        Toolbar toolBar = (Toolbar)this.getView().getControl("tbmain");
        // Removes both buttons before reinserting them, so repeated calls don't pile up duplicates
        // and their order can change per tab.
        toolBar.deleteControls(new String[]{"bar_save","laststep"});

        BarItemAp laststepBtn = getLastStepBtn();
        setBtnNotImportant(laststepBtn);
        BarItemAp saveBtn = getSaveBtn();
        // On the last tab, and for bills that are not new, previous comes first and save keeps its
        // default look. On earlier tabs of a new bill, save is demoted to the outlined style and
        // placed first.
        if( stepIndex == 3 ){
            toolBar.insertControls(1, java.util.Collections.singletonList(laststepBtn.createControl()));
            toolBar.insertControls(2, java.util.Collections.singletonList(saveBtn.createControl()));
        }else if(BillOperationStatus.ADDNEW.equals(status)){
            setBtnNotImportant(saveBtn);
            toolBar.insertControls(1, java.util.Collections.singletonList(saveBtn.createControl()));
            toolBar.insertControls(2, java.util.Collections.singletonList(laststepBtn.createControl()));
        }else{
            toolBar.insertControls(1, java.util.Collections.singletonList(laststepBtn.createControl()));
            toolBar.insertControls(2, java.util.Collections.singletonList(saveBtn.createControl()));
        }
    }

    private  BarItemAp getSaveBtn(){
        // Built in code so that reLoadBtns can place and style it; the visible string lists the
        // statuses in which the button shows.
        BarItemAp saveBtn = new BarItemAp();
        saveBtn.setKey("bar_save");
        saveBtn.setName(new LocaleString(ResManager.loadKDString("保存","CalStepCfgEdit_0","swc-hsas-formplugin",new Object[0])));
        saveBtn.setOperationKey("save");
        saveBtn.setVisible("init,new,edit");
        return  saveBtn;
    }

    private  BarItemAp getLastStepBtn(){
        // Unlike save, this button also shows in view, submit and audit statuses, so read-only
        // bills can still move between tabs.
        BarItemAp laststepBtn = new BarItemAp();
        laststepBtn.setKey("laststep");
        laststepBtn.setName(new LocaleString(ResManager.loadKDString("上一步","CalStepCfgEdit_1","swc-hsas-formplugin",new Object[0])));
        laststepBtn.setOperationKey("donothing_laststep");
        laststepBtn.setVisible("init,new,edit,view,submit,audit");
        return laststepBtn;
    }

    private void setBtnNotImportant(BarItemAp btn){
        // Outlined style: white fill, theme-coloured text and a 1px theme-coloured border on all
        // four sides.
        btn.setBackColor("#ffffff");
        btn.setForeColor("themeColor");
        Style style = new Style();
        Border border = new Border();
        border.setTop("1px_solid_themeColor");
        border.setBottom("1px_solid_themeColor");
        border.setLeft("1px_solid_themeColor");
        border.setRight("1px_solid_themeColor");
        style.setBorder(border);
        btn.setStyle(style);
    }

    private FlexPanelAp getStepParentAp(FlexPanelAp stepContentAp, int i) {
        // Horizontal row for one step, keyed by its index, placing the axis column left of the
        // label column.
        FlexPanelAp stepParentAp = new FlexPanelAp();
        stepContentAp.getItems().add(stepParentAp);
        stepParentAp.setGrow(0);
        stepParentAp.setShrink(1);
        stepParentAp.setKey("stepparentap" + i);
        stepParentAp.setDirection("row");
        stepParentAp.setWrap(false);
        stepParentAp.setJustifyContent("flex-start");
        stepParentAp.setAlignItems("stretch");
        return stepParentAp;
    }

    private FlexPanelAp getStepContentAp() {
        // Root panel whose key matches the control that updataStepContentAp replaces; its children
        // are stacked vertically with top and left padding.
        FlexPanelAp stepContentAp;
        stepContentAp = new FlexPanelAp();
        stepContentAp.setKey("stepcontentap");
        stepContentAp.setDirection("column");
        stepContentAp.setJustifyContent("flex-start");
        stepContentAp.setAlignItems("stretch");
        stepContentAp.setGrow(0);
        stepContentAp.setWrap(false);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("10px");
        padding.setLeft("16px");
        style.setPadding(padding);
        stepContentAp.setStyle(style);
        return stepContentAp;
    }

    private LabelAp getStepLabel(int currentIndex, String choosedConfigId, String name, String id,boolean isEnable) {
        // Labels for disabled steps are not clickable and are greyed. The chosen step is coloured
        // with the theme colour even when disabled, because that colour is set last. Its name goes
        // into the "pagename" label and its row is loaded into the detail panel, so drawing the
        // list also refreshes the right-hand settings.
        LabelAp labelAp;
        labelAp = new LabelAp();
        labelAp.setClickable(isEnable);
        labelAp.setFontSize(12);
        labelAp.setName(new LocaleString(name));
        // The key embeds the step id; click() splits on "_" to recover it and onGetControl
        // recognises the prefix.
        labelAp.setKey("stepname_" + id);
        labelAp.setShrink(1);
        labelAp.setGrow(0);
        if(!isEnable){
            labelAp.setForeColor("#999999");
        }
        if(SWCStringUtils.equals(choosedConfigId,id)){
            labelAp.setForeColor("themeColor");
            Label pagename = (Label)this.getControl("pagename");
            pagename.setText(name);

            loadFilterInfo(currentIndex);
        }

        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("2px");
        margin.setLeft("24px");
        margin.setBottom("10px");
        style.setMargin(margin);
        labelAp.setStyle(style);

        labelAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQ6aG92ZXIge1xuwqDCoGNvbG9yOid0aGVtZUNvbG9yJztcbn0ifQ==");
        return labelAp;
    }


    private void loadFilterInfo(int currentIndex) {
        // Copies row currentIndex into the header "show" fields. The model is put in init mode
        // around these assignments so that the propertyChanged handlers, which write show fields
        // back to the row and clear dependent targets, do not run for them.
        DynamicObject entity = (DynamicObject)this.getModel().getValue("entity",currentIndex);
        this.getModel().beginInit();
        this.getModel().setValue("page", entity);
        this.getModel().endInit();
        this.getView().updateView("page");//选了业务实体，右边过滤条件也需要相应更新
        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        // The grid is cleared before the null check, so a step with no page shows an empty
        // condition; its other show fields are left as they were.
        filterGrid.SetValue(new FilterCondition());
        if(entity == null){
            return;
        }
        String billNumber = entity.getString("entity.number");
        setButtonNameShow(currentIndex, entity);
        // Each toggle's detail panel is shown only when the row's matching flag is set.
        this.getView().setVisible((Boolean)this.getModel().getValue("iscalpersonfilter",currentIndex) , new String[]{"iscalpersonfiltershowap"});
        this.getView().setVisible((Boolean)this.getModel().getValue("istaskfilter",currentIndex) , new String[]{"istaskfiltershowap"});
        this.getView().setVisible((Boolean)this.getModel().getValue("isperiodfilter",currentIndex) , new String[]{"isperiodfiltershowap"});
        this.getModel().beginInit();
        this.getModel().setValue("iscalpersonfiltershow", this.getModel().getValue("iscalpersonfilter",currentIndex));
        this.getModel().setValue("istaskfiltershow", this.getModel().getValue("istaskfilter",currentIndex));
        this.getModel().setValue("isperiodfiltershow", this.getModel().getValue("isperiodfilter",currentIndex));
        this.getModel().setValue("commonfiltercolumns", this.getModel().getValue("comfilterctls",currentIndex));
        // The person and task source fields are resolved against fixed entities, while their
        // targets and the period target are resolved against the chosen page's entity.
        this.getModel().setValue("calpersonfieldshow", getFieldShow(currentIndex, "calpersonfield", "hsas_calperson"));
        this.getModel().setValue("calpersontargetshow", getFieldShow(currentIndex, "calpersontarget", billNumber));
        this.getModel().setValue("taskfieldshow", getFieldShow(currentIndex, "taskfield", "hsas_calpayrolltask"));
        this.getModel().setValue("tasktargetshow", getFieldShow(currentIndex, "tasktarget", billNumber));


        String periodstartfield = (String)this.getModel().getValue("periodstartfield",currentIndex);
        String periodendfield = (String)this.getModel().getValue("periodendfield",currentIndex);
        // Empty period fields default to "startdate" and "enddate" and are written into the row
        // too, so the row and the display agree.
        if(SWCStringUtils.isEmpty(periodstartfield)){
            periodstartfield = "startdate";
            this.getModel().setValue("periodstartfield",periodstartfield,currentIndex);
        }
        if(SWCStringUtils.isEmpty(periodendfield)){
            periodendfield = "enddate";
            this.getModel().setValue("periodendfield",periodendfield,currentIndex);
        }
        this.getModel().setValue("periodstartfieldshow",periodstartfield);
        this.getModel().setValue("periodendfieldshow",periodendfield);
        this.getModel().setValue("periodtargetshow", getFieldShow(currentIndex, "periodtarget", billNumber));
        this.getModel().setValue("filterpluginshow", this.getModel().getValue("filterplugin",currentIndex));

        // Which filter groups the page supports comes from flags on the page record itself.
        this.getView().setVisible(entity.getBoolean("isfltbycalperson"), new String[]{"calpersonfilterap"});
        this.getView().setVisible(entity.getBoolean("isfilterbycaltask"), new String[]{"taskfilterap"});
        this.getView().setVisible(entity.getBoolean("isfilterbyperiod"), new String[]{"periodfilterap"});

        this.getModel().endInit();
        // Runs after endInit, so the "entity" value that resetFilterPage writes to the row goes
        // through propertyChanged.
        resetFilterPage(currentIndex, entity);

        // The row stores the filter condition as JSON; it is deserialised and loaded into the grid
        // only when present.
        String filterconditionStr = (String)this.getModel().getValue("filtercondition",currentIndex);

        if(SWCStringUtils.isNotEmpty(filterconditionStr)){
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterconditionStr, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        this.getView().updateView("stepdetailap");
    }

    private String getFieldShow(int currentIndex, String field, String billNumber) {
        // Converts a stored field path into its display path using the entity type of billNumber.
        // An empty or null value is returned unchanged, which clears the show field.
        String tasktarget = (String)this.getModel().getValue(field,currentIndex);
        if (SWCStringUtils.isNotEmpty(tasktarget)) {
            tasktarget = CalStepHelper.getPathNamebyNumber(CalStepHelper.getEntityTypeByBillId(billNumber), tasktarget);
        }
        return tasktarget;
    }

    private void setButtonNameShow(int currentIndex, DynamicObject entity) {
        // The row keeps button keys separated by commas, while the display shows their names
        // separated by semicolons. Example: "k1,k2" where only k1 has a name gives just that name.
        // With no keys or no entity the display is cleared.
        String buttons = (String)this.getModel().getValue("buttons",currentIndex);
        if (SWCStringUtils.isNotEmpty(buttons) && entity != null) {
            // 按键名称转换
            String[] buttonArr = buttons.split(",");
            List<String> buttonNameList = new ArrayList<>();
            Map<String,String> btnInfo = CalStepHelper.getBtnInfo(entity.getString("entity.number"));
            for (String buttonStr : buttonArr) {
                String buttonName = btnInfo.get(buttonStr);
                if (SWCStringUtils.isNotEmpty(buttonName)) {
                    buttonNameList.add(buttonName);
                }
            }
            String buttonNameStr = String.join(";", buttonNameList);
            this.getModel().setValue("btns", buttonNameStr);
        }else{
            this.getModel().setValue("btns", null);
        }
    }

    private int getCurrentIndex() {
        // A leaf is a row whose id is nobody's pid; only leaves carry settings. Example: rows [id1
        // pid0, id2 pid1, id3 pid0] give pids {0,1}. A cached "1" is a parent, so the method falls
        // back to the first leaf, returns 1 and caches "2". An empty entry returns 0.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection cfgtreeent = dataEntity.getDynamicObjectCollection(KEY_CFGTREEENT);
        String  choosedConfigId =  this.getPageCache().get("choosedConfigId");
        Set<Long> pids = cfgtreeent.stream().map((o)->o.getLong("pid")).collect(Collectors.toSet());
        // A cached id that is a parent, or no longer exists, is skipped and the first leaf is
        // used.
        if(SWCStringUtils.isNotEmpty(choosedConfigId)){
            for (int i = 0; i < cfgtreeent.size() ; i++) {
                DynamicObject cfg = cfgtreeent.get(i);
                long id = cfg.getLong("id");
                if(SWCStringUtils.equals(String.valueOf(id), choosedConfigId)){
                    if(!pids.contains(id)){
                        return i;
                    }
                }
            }
        }
        for (int i = 0; i < cfgtreeent.size() ; i++) {
            DynamicObject cfg = cfgtreeent.get(i);
            long id = cfg.getLong("id");
            if(!pids.contains(id)){
                getPageCache().put("choosedConfigId",String.valueOf(id));
                return i;
            }
        }
        return 0;
    }

    private void updateLockedCells() {
        // 父步骤锁定子步骤名称，子步骤锁定步骤名称且不能插入下级
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_CFGTREEENT);
        EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_CFGTREEENT);

        for (int i = 0; i < entryEntity.size(); i++) {
            long pid = entryEntity.get(i).getLong("pid");
            boolean isParent = pid == 0L;
            if (isParent) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"substepname"});
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"stepname"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"substepname"});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"stepname"});
            }

            // Removing "insertentry" from child rows keeps the tree at two levels, since rows can
            // be inserted only under a parent.
            if (!isParent) {
                entryGrid.hideOperateItems("operationcolumnap", i, java.util.Collections.singletonList("insertentry"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Edits to "show" fields are written to the row at getCurrentIndex(); edits to row fields
        // themselves are recorded in changeMap for the close prompt.
        String propertyName = e.getProperty().getName();
        switch (propertyName){
            case "page":
                pageChange(e);
                break;
            case "commonfiltercolumns":
                // The combo holds the chosen filter column names, stored as they are in the row's
                // comfilterctls.
                String choosedFilterColums = (String)e.getChangeSet()[0].getNewValue();
                this.getModel().setValue("comfilterctls", choosedFilterColums, getCurrentIndex());
                break;
            case "periodstartfieldshow":
                periodstartfieldshowChange(e);
                break;
            case "periodendfieldshow":
                periodendfieldshowChange(e);
                break;
            case "filterpluginshow":
                this.getModel().setValue("filterplugin", e.getChangeSet()[0].getNewValue(), getCurrentIndex());
                break;
            case "iscalpersonfiltershow":
            case "istaskfiltershow":
            case "isperiodfiltershow":
                // The row field name is the property name with "show" removed and the panel key
                // has "ap" added. Example: "istaskfiltershow" sets "istaskfilter" on the row and
                // toggles "istaskfiltershowap".
                Boolean isOpen = (Boolean)e.getChangeSet()[0].getNewValue();
                this.getModel().setValue(propertyName.replace("show",""), isOpen,getCurrentIndex());
                this.getView().setVisible(isOpen, new String[]{propertyName + "ap"});
                break;
            case "calpersonfieldshow":
                // The target's allowed type comes from the source field, so changing the source
                // also clears the target display, and through its own handler the row's target
                // value.
                setValueToEnt(e, propertyName);
                this.getModel().setValue("calpersontargetshow", null);
                break;
            case "taskfieldshow":
                setValueToEnt(e, propertyName);
                this.getModel().setValue("tasktargetshow", null);
                break;
            case "calpersontargetshow":
            case "tasktargetshow":
            case "periodtargetshow":
                // Only clearing is handled here; non-empty values are written by
                // fieldCloseCallBack, which also sets the row field.
                setValueToEnt(e, propertyName);
                break;
            case "entity":
            case "comfilterctls":
            case "buttons":
            case "filterplugin":
            case "iscalpersonfilter":
            case "isperiodfilter":
            case "calpersonfield":
            case "calpersontarget":
            case "taskfield":
            case "tasktarget":
            case "periodstartfield":
            case "periodendfield":
            case "periodtarget":
                // Runs for row fields set anywhere, including loadFilterInfo, the copy callback
                // and clearEntryData.
                addStepChangeDesc(e);
                break;
            case "btns":
                // Clearing the displayed names also clears the row's button keys; picking buttons
                // writes both in btnCloseCallBack.
                String btns = (String)e.getChangeSet()[0].getNewValue();
                if(SWCStringUtils.isEmpty(btns)){
                    this.getModel().setValue("buttons",null,getCurrentIndex());
                }
                break;
            case "skipstepdetail":
                // Clearing the skip text also drops the step id it pointed to.
                String skipstepdetail = (String)e.getChangeSet()[0].getNewValue();
                if(SWCStringUtils.isEmpty(skipstepdetail)){
                    this.getModel().setValue("stepentid",null);
                }
                break;
            default:
                break;
        }
    }

    /***
     * 添加步骤的修改描述，用已提示是否直接退出不保存这些修改
     */
    private void addStepChangeDesc(PropertyChangedArgs e) {
        // The map, stored as JSON in the page cache, goes from step id to the set of row field
        // names changed. Example: {"42":["buttons","entity"]}. With no chosen step nothing is
        // added, but the map is still saved back.
        String key = e.getProperty().getName();
        String changeMapStr = this.getPageCache().get("changeMap");
        Map<String, Set<String>> changeMap = new HashMap<>(16);
        if(SWCStringUtils.isNotEmpty(changeMapStr)){
            changeMap = JSON.parseObject(changeMapStr, new TypeReference<Map<String,Set<String>>>() {}
                    );
        }
        String  choosedConfigId =  this.getPageCache().get("choosedConfigId");
        if(SWCStringUtils.isNotEmpty(choosedConfigId)){
            Set<String> changeFields = changeMap.computeIfAbsent(choosedConfigId, init -> new HashSet<>(16));
            changeFields.add(key);
        }

        this.getPageCache().put("changeMap",JSON.toJSONString(changeMap));
    }

    private void periodstartfieldshowChange(PropertyChangedArgs e) {
        // "-" marks a date field as unrestricted, and start and end cannot both be "-". A rejected
        // choice is undone by setting the old value, which fires this handler again and writes
        // that old value to the row through the else branch.
        String periodendfieldshow = (String)this.getModel().getValue("periodendfieldshow");
        String periodstartfieldshow = (String)e.getChangeSet()[0].getNewValue();
        if((SWCStringUtils.equals(periodendfieldshow,periodstartfieldshow) && SWCStringUtils.equals("-",periodstartfieldshow))){
            String periodstartfieldshowOld = (String)e.getChangeSet()[0].getOldValue();
            this.getModel().setValue("periodstartfieldshow",periodstartfieldshowOld);
            this.getView().showTipNotification(ResManager.loadKDString("“开始日期字段”和“结束日期字段”只能有一个选择“不限”。","CalStepCfgEdit_14","swc-hsas-formplugin",new Object[0]));
        }else{
            this.getModel().setValue("periodstartfield", periodstartfieldshow, getCurrentIndex());
        }
    }

    private void periodendfieldshowChange(PropertyChangedArgs e) {
        // Same rule as periodstartfieldshowChange, seen from the end-date side.
        String periodstartfieldshow = (String)this.getModel().getValue("periodstartfieldshow");
        String periodendfieldshow = (String)e.getChangeSet()[0].getNewValue();
        if((SWCStringUtils.equals(periodendfieldshow,periodstartfieldshow) && SWCStringUtils.equals("-",periodendfieldshow))){
            String periodendfieldshowOld = (String)e.getChangeSet()[0].getOldValue();
            this.getModel().setValue("periodendfieldshow",periodendfieldshowOld);
            this.getView().showTipNotification(ResManager.loadKDString("“开始日期字段”和“结束日期字段”只能有一个选择“不限”。","CalStepCfgEdit_14","swc-hsas-formplugin",new Object[0]));

        }else{
            this.getModel().setValue("periodendfield", periodendfieldshow, getCurrentIndex());
        }
    }

    private void setValueToEnt(PropertyChangedArgs e, String propertyName) {
        // Maps a show field to its row field by dropping "show" (e.g. "periodtargetshow" to
        // "periodtarget"), and only when the new value is empty.
        String newValue = (String)e.getChangeSet()[0].getNewValue();
        if(SWCStringUtils.isEmpty(newValue)){
            this.getModel().setValue(propertyName.replace("show",""), null, getCurrentIndex());
        }
    }

    private void setStatusItems() {
        // Copies the options of the task entity's "taskstatus" combo into the "caltaskstatus"
        // control, so both lists show the same items.
        MainEntityType caltaskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        ComboProp statusProperty = (ComboProp) caltaskType.getProperty("taskstatus");
        List<ValueMapItem> comboItems = statusProperty.getComboItems();
        ComboEdit caltaskstatusCtl = (ComboEdit) this.getControl("caltaskstatus");
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            ComboItem comboItem = new ComboItem(item.getName(),item.getValue());
            items.add(comboItem);
        }
        caltaskstatusCtl.setComboItems(items);
    }

    private void pageChange(PropertyChangedArgs e) {
        // A new page invalidates everything set for the old one, so the row and display are
        // cleared first. Clearing the show fields also runs their handlers, which write nulls and
        // the default date fields back to the same row. If the page was cleared, the filter
        // controls stay hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{"commonfiltercolumns","btns","filterap"});
        int currentIndex = getCurrentIndex();
        clearPageSetting(currentIndex);//清除当前行上次选择的业务实体关联的配置信息；包括普通过滤条件设置等
        DynamicObject choosedPage = (DynamicObject)e.getChangeSet()[0].getNewValue();

        if(choosedPage == null){
            return;
        }

        resetFilterPage(currentIndex, choosedPage);
    }

    private void resetFilterPage(int currentIndex, DynamicObject choosedPage) {
        // Only bill entity types get the common filter combo and the filter grid. For any other
        // type the controls stay hidden, but the entity id is still written to the row.
        String billNumber = choosedPage.getString("entity.number");
        String appId = choosedPage.getString("entity.number");
        MainEntityType dataEntityType = CalStepHelper.getEntityTypeByBillId(billNumber);
        // 只有单据的才能设置普通过滤条件，其他过滤都是非常规的加载回调的数据实现，可以单独开放
        if( dataEntityType instanceof BillEntityType ){
            // 只有选择了单据，才可以配置普通过滤条件
            List<Control> commonFilterColums = CalStepHelper.getCommonFilterColums(billNumber);
            // Columns marked must-input are left out of the combo.
            commonFilterColums = commonFilterColums.stream().filter(o-> !((CommonFilterColumn)o).isMustInput()).collect(Collectors.toList());
            List<ComboItem> items = new ArrayList<>(commonFilterColums.size());
            for (Control commonFilterColum : commonFilterColums) {
                items.add(new ComboItem(((CommonFilterColumn)commonFilterColum).getCaption(), ((CommonFilterColumn)commonFilterColum).getFieldName()));
            }
            ComboEdit commmonFilterEdit = (ComboEdit)this.getControl("commonfiltercolumns");
            commmonFilterEdit.setComboItems(items);

            // 非单据的暂不加载过滤条件
            FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
            // Points the grid at the page's entity so its field list matches that entity.
            filterGrid.setEntityNumber(dataEntityType.getName());
            this.getView().updateView("filtergridap");

            this.getView().setVisible(Boolean.TRUE, new String[]{"commonfiltercolumns","btns","filterap"});

            this.getView().setVisible(choosedPage.getBoolean("isfltbycalperson"), new String[]{"calpersonfilterap"});
            this.getView().setVisible(choosedPage.getBoolean("isfilterbycaltask"), new String[]{"taskfilterap"});
            this.getView().setVisible(choosedPage.getBoolean("isfilterbyperiod"), new String[]{"periodfilterap"});
            appId = FormMetadataCache.getFormAppId(billNumber);
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("bos_devportal_bizapp");
            // The common filter combo and button setting stay visible only if the page's app
            // number belongs to an app in the two listed business clouds.
            DynamicObjectCollection apps = swcDataServiceHelper.queryOriginalCollection("id,number", new QFilter[]{new QFilter("bizcloud", "in", Arrays.asList("/U+QDTL900//", "17+ZA9TOOB66"))});
            Set<String> appIds = apps.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            if(!appIds.contains(appId)){
                this.getView().setVisible(Boolean.FALSE, new String[]{"commonfiltercolumns","btns"});
            }
        }

        // Writes the page to the row outside init mode, which goes through propertyChanged and
        // records an "entity" change.
        this.getModel().setValue("entity",choosedPage.get("id"),currentIndex);
    }

    private void clearPageSetting(int currentIndex) {
        // Clears the display first, then the row, so every setting tied to the previous page is
        // dropped.
        clearPageShowData();
        clearEntryData(currentIndex);
    }

    private void clearEntryData(int currentIndex) {
        // Resets every page-dependent row field. The period fields go back to
        // "startdate"/"enddate" rather than null, matching the defaults in loadFilterInfo.
        this.getModel().setValue("comfilterctls",null,currentIndex);
        this.getModel().setValue("buttons",null,currentIndex);
        this.getModel().setValue("iscalpersonfilter",Boolean.FALSE,currentIndex);
        this.getModel().setValue("istaskfilter",Boolean.FALSE,currentIndex);
        this.getModel().setValue("isperiodfilter",Boolean.FALSE,currentIndex);
        this.getModel().setValue("calpersonfield",null,currentIndex);
        this.getModel().setValue("calpersontarget",null,currentIndex);
        this.getModel().setValue("taskfield",null,currentIndex);
        this.getModel().setValue("tasktarget",null,currentIndex);
        this.getModel().setValue("periodstartfield","startdate",currentIndex);
        this.getModel().setValue("periodendfield","enddate",currentIndex);
        this.getModel().setValue("periodtarget",null,currentIndex);
        this.getModel().setValue("filterplugin",null,currentIndex);
        this.getModel().setValue("filtercondition",null,currentIndex);
    }

    private void clearPageShowData() {
        // Resets every show field and empties the filter grid; the date show fields get the same
        // defaults as the row.
        this.getModel().setValue("commonfiltercolumns",null);
        this.getModel().setValue("btns",null);
        this.getModel().setValue("iscalpersonfiltershow",Boolean.FALSE);
        this.getModel().setValue("istaskfiltershow",Boolean.FALSE);
        this.getModel().setValue("isperiodfiltershow",Boolean.FALSE);
        this.getModel().setValue("calpersonfieldshow",null);
        this.getModel().setValue("taskfieldshow",null);
        this.getModel().setValue("calpersontargetshow",null);
        this.getModel().setValue("tasktargetshow",null);
        this.getModel().setValue("periodstartfieldshow","startdate");
        this.getModel().setValue("periodendfieldshow","enddate");
        this.getModel().setValue("periodtargetshow",null);
        this.getModel().setValue("filterpluginshow",null);
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        filterGrid.SetValue(new FilterCondition());
    }


    @Override
    public void click(EventObject evt) {
        // Dispatches on the clicked control key; every picker opened here returns through
        // closedCallBack, whose action id is the key given to its CloseCallBack.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(key.contains("stepname_")){
            // The grid holds the leaving step's condition only on screen, so it is saved to that
            // step's row before the chosen id changes and the grid is reloaded. Example: key
            // "stepname_1024" caches "1024".
            setFilterConditionValue();
            String[] split = key.split("_");
            String cfgId =split[1] ;
            this.getPageCache().put("choosedConfigId",cfgId);
            updataStepContentAp();
        }else if(SWCStringUtils.equals("btns", key)){
            // 设置按钮
            int currentIndex = getCurrentIndex();
            // The button picker gets the row's current keys and the page's bill number, and its
            // result comes back through btnCloseCallBack.
            DynamicObject page = this.getModel().getDataEntity().getDynamicObject("page");
            String buttons = (String)this.getModel().getValue("buttons",currentIndex);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hsas_button_f7");
            parameter.setCustomParam("buttons",buttons);
            parameter.setCustomParam("billNumber",page.getString("entity.number"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(parameter);

        }else if(SWCStringUtils.equals("calpersonfieldshow",key)){
            // 设置人员的查询字段
            openFieldTreeView("hsas_calperson", key, null);

        }else if(SWCStringUtils.equals("taskfieldshow",key)){
            // 设置核算任务的查询字段
            openFieldTreeView("hsas_calpayrolltask", key, null);

        }else if(SWCStringUtils.equals("calpersontargetshow",key)){
            // 设置的核算数据的字段
            openTargetTreeView(key, "calpersonfield", "hsas_calperson",ResManager.loadKDString("请先选择“核算名单查询字段”。","CalStepCfgEdit_12","swc-hsas-formplugin",new Object[0]));

        }else if(SWCStringUtils.equals("tasktargetshow",key)){
            // 设置核算任务的查询字段的字段
            openTargetTreeView(key, "taskfield", "hsas_calpayrolltask",ResManager.loadKDString("请先选择“核算任务查询字段”。","CalStepCfgEdit_13","swc-hsas-formplugin",new Object[0]));


        }else if(SWCStringUtils.equals("periodtargetshow",key)){
            // 选择页面上用于期间过滤的日期字段
            DynamicObject page = this.getModel().getDataEntity().getDynamicObject("page");
            // Only DateTimeProp fields of the page entity are offered; the simple class name is
            // passed as the type filter.
            openFieldTreeView(page.getString("entity.number"), key, DateTimeProp.class.getSimpleName());
        }else if(SWCStringUtils.equals("skipstepdetail",key)){
            // 选择要跳过的步骤，已选的步骤不再出现
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hsas_choosestep");
            // Passes the step ids already held by the skip rows as "removeCfgIds"; the pick comes
            // back through sikpStepDetail.
            DynamicObjectCollection stepdefpageent = this.getModel().getDataEntity(true).getDynamicObjectCollection("stepdefpageent");
            List<Long> cfgids = stepdefpageent.stream().map(o->o.getLong("stepentid")).collect(Collectors.toList());
            parameter.setCustomParam("removeCfgIds",cfgids);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(parameter);

        }else if(key.startsWith("copysetting")){
            // 选择要引用配置的其他步骤
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hsas_choosestep");
            String choosedConfigId = getPageCache().get("choosedConfigId");
            List<Long> cfgids = Collections.singletonList(Long.valueOf(choosedConfigId));
            parameter.setCustomParam("removeCfgIds",cfgids);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "copysetting"));
            parameter.setCaption(ResManager.loadKDString("请选择要引用的配置","CalStepCfgEdit_9","swc-hsas-formplugin",new Object[0]));
            this.getView().showForm(parameter);
        }
    }

    private void setFilterConditionValue() {
        // Stores the grid's condition as JSON in the chosen step's row. It is skipped in view
        // status, when no page is chosen, when there are no step rows, or when the page is not a
        // bill entity. Called before switching steps, before save and submit, and before closing.
        int currentIndex = getCurrentIndex();
        DynamicObject choosedPage = (DynamicObject)this.getModel().getValue("page");
        DynamicObjectCollection cfgtreeent = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_CFGTREEENT);
        BillView view = (BillView) this.getView();
        if(choosedPage != null && !OperationStatus.VIEW.equals(view.getStatus()) && cfgtreeent.size()>0){
            String billNumber = choosedPage.getString("entity.number");
            choosedPage.getString("entity.number");
            MainEntityType dataEntityType = CalStepHelper.getEntityTypeByBillId(billNumber);
            // 只有单据的才能设置普通过滤条件，其他过滤都是非常规的加载回调的数据实现，可以单独开放
            if( dataEntityType instanceof BillEntityType ){
                FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                this.getModel().setValue("filtercondition",JSON.toJSONString(filterCondition),currentIndex);
            }

        }
    }

    private void openTargetTreeView(String key,String sourceFiled,String entityNumber,String msg){
        // Resolves the type of the row's source field by walking its dotted path through the
        // source entity, then opens the page entity's tree limited to that type, so a target
        // matches the type of its source.
        DynamicObject page = this.getModel().getDataEntity().getDynamicObject("page");
        String calpersonfield = (String)this.getModel().getValue(sourceFiled,getCurrentIndex());
        if(SWCStringUtils.isNotEmpty(calpersonfield)){
            MainEntityType calpersonType = CalStepHelper.getEntityTypeByBillId(entityNumber);
            String typeByPath = CalStepHelper.getTypeByPath(0, calpersonType, calpersonfield.split("\\."));
            openFieldTreeView(page.getString("entity.number"), key, typeByPath);
        }else{
            this.getView().showTipNotification(msg);
        }
    }

    private void openFieldTreeView(String billnNumber, String key, String type) {
        // Builds the query field tree of the entity, keeping the primary key and physical fields
        // only, prunes nodes that do not fit the type, and opens a single-select picker. The type
        // is passed to the picker only when one is given.
        MainEntityType mainEntity = CalStepHelper.getEntityTypeByBillId(billnNumber);
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntity);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        TreeNode node = QueryEntityParseHelper.buildBillTreeNodes(parameter, true, "");
        CalStepHelper.deleteNotFitNode(node,mainEntity,type);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calstepfiledchoose");
        String nodesJson = SerializationUtils.toJsonString(node);
        showParameter.getCustomParams().put("treenodes",nodesJson);
        showParameter.getCustomParams().put("ismulti","0");
        if(SWCStringUtils.isNotEmpty(type)){
            showParameter.getCustomParams().put("type",type);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case "btns":
                btnCloseCallBack(closedCallBackEvent);
                break;
            case "calpersonfieldshow":
                fieldCloseCallBack(closedCallBackEvent,"calpersonfieldshow","calpersonfield","hsas_calperson");
                break;
            case "calpersontargetshow":
                fieldCloseCallBack(closedCallBackEvent,"calpersontargetshow","calpersontarget",this.getModel().getDataEntity().getString("page.entity.number"));
                break;
            case "taskfieldshow":
                fieldCloseCallBack(closedCallBackEvent,"taskfieldshow","taskfield","hsas_calpayrolltask");
                break;
            case "tasktargetshow":
                fieldCloseCallBack(closedCallBackEvent,"tasktargetshow","tasktarget",this.getModel().getDataEntity().getString("page.entity.number"));
                break;
            case "periodtargetshow":
                fieldCloseCallBack(closedCallBackEvent,"periodtargetshow","periodtarget",this.getModel().getDataEntity().getString("page.entity.number"));
                break;
            case "skipstepdetail":
                sikpStepDetail(closedCallBackEvent);
                break;
            case "copysetting":
                // Copies every page-related setting from the chosen source step into the current
                // row, then reloads the display. If the returned id matches no row nothing is
                // copied and no message is shown.
                DynamicObject returnData = (DynamicObject)closedCallBackEvent.getReturnData();
                if(returnData!=null){
                    long cfgid = returnData.getLong("cfgid");
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection cfgtreeent = dataEntity.getDynamicObjectCollection("cfgtreeent");
                    DynamicObject sourceStep = null;
                    // The loop does not stop on a match, so with duplicate ids the last matching
                    // row is used.
                    for (DynamicObject cfg : cfgtreeent) {
                        long id = cfg.getLong("id");
                        if(cfgid == id){
                            sourceStep = cfg;
                        }
                    }
                    // Read after the search, since getCurrentIndex may reset the chosen id when
                    // the cached one is not a leaf.
                    int currentIndex = getCurrentIndex();
                    if(sourceStep != null ){
                        this.getModel().setValue("entity",sourceStep.get("entity"),currentIndex);
                        this.getModel().setValue("comfilterctls",sourceStep.get("comfilterctls"),currentIndex);
                        this.getModel().setValue("buttons",sourceStep.get("buttons"),currentIndex);
                        this.getModel().setValue("filtercondition",sourceStep.get("filtercondition"),currentIndex);
                        this.getModel().setValue("filterplugin",sourceStep.get("filterplugin"),currentIndex);
                        this.getModel().setValue("iscalpersonfilter",sourceStep.get("iscalpersonfilter"),currentIndex);
                        this.getModel().setValue("istaskfilter",sourceStep.get("istaskfilter"),currentIndex);
                        this.getModel().setValue("isperiodfilter",sourceStep.get("isperiodfilter"),currentIndex);
                        this.getModel().setValue("calpersonfield",sourceStep.get("calpersonfield"),currentIndex);
                        this.getModel().setValue("calpersontarget",sourceStep.get("calpersontarget"),currentIndex);
                        this.getModel().setValue("taskfield",sourceStep.get("taskfield"),currentIndex);
                        this.getModel().setValue("tasktarget",sourceStep.get("tasktarget"),currentIndex);
                        this.getModel().setValue("periodstartfield",sourceStep.get("periodstartfield"),currentIndex);
                        this.getModel().setValue("periodendfield",sourceStep.get("periodendfield"),currentIndex);
                        this.getModel().setValue("periodtarget",sourceStep.get("periodtarget"),currentIndex);
                        loadFilterInfo(currentIndex);
                        this.getView().showSuccessNotification(ResManager.loadKDString("引用成功。","CalStepCfgEdit_5","swc-hsas-formplugin",new Object[0]));
                    }
                }
                break;
            default:
        }
    }

    private void sikpStepDetail(ClosedCallBackEvent closedCallBackEvent) {
        // Writes the chosen step into the current skip row in the same "step>sub-step" form that
        // loadDefEntryName builds. A cancelled picker returns null and leaves the row as it was.
        DynamicObject returnData = (DynamicObject)closedCallBackEvent.getReturnData();
        if(returnData!=null){
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("stepdefpageent");
            String stepname = returnData.getString("stepname");
            String substepname = returnData.getString("substepname");
            long cfgid = returnData.getLong("cfgid");
            StringBuilder sb = new StringBuilder(stepname);
            if(SWCStringUtils.isNotEmpty(substepname)){
                sb.append('>').append(substepname);
            }
            this.getModel().setValue("skipstepdetail",sb.toString(),currentRowIndex);
            this.getModel().setValue("stepentid",cfgid,currentRowIndex);
        }
    }

    private void btnCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Joins the picked keys with "," into the row and the names with ";" into the display. An
        // empty pick stores empty strings in both fields. Setting a non-empty display leaves the
        // keys untouched, so they are set explicitly afterwards.
        List<DynamicObject> returnData = (List<DynamicObject>)closedCallBackEvent.getReturnData();
        if(returnData!=null){
            List<String> keys = new ArrayList<>(10);
            List<String> names = new ArrayList<>(10);
            for (DynamicObject buttonMeta : returnData) {
                String key = buttonMeta.getString("key");
                String name = buttonMeta.getString("name");
                keys.add(key);
                names.add(name);
            }
            String keyStr = String.join(",", keys);
            String nameStr = String.join(";", names);
            this.getModel().setValue("btns",nameStr);
            this.getModel().setValue("buttons",keyStr,getCurrentIndex());
        }
    }

    private void fieldCloseCallBack(ClosedCallBackEvent closedCallBackEvent,String showField,String field,String entityNumber){
        // The node id is a dotted path whose first segment is dropped before storing. Example:
        // "x.y.z" stores "y.z", while the display name comes from the full id. indexOf(46) looks
        // for '.', and with no dot it returns -1, so the whole id is kept.
        TreeNode selectNode = (TreeNode)closedCallBackEvent.getReturnData();
        if(selectNode!=null){
            String id = selectNode.getId();
            String pathName = CalStepHelper.getPathNamebyNumber(CalStepHelper.getEntityTypeByBillId(entityNumber), id);
            String filedNumber = id.substring(id.indexOf(46) + 1);
            // A non-empty source value also fires propertyChanged, which clears the matching
            // target display and, through it, the row's target field.
            this.getModel().setValue(showField,pathName);
            this.getModel().setValue(field,filedNumber,getCurrentIndex());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Plug-in choices are limited to rows whose fid is the current page's id, ordered by
        // "index". The page picker receives, as "extCloudId", the comma-joined ids of clouds that
        // are neither blacklisted nor among the HR common clouds.
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name){
            case "filterpluginshow":
                beforeF7SelectEvent.addCustomQFilter(new QFilter("fid","=",this.getModel().getDataEntity().getLong("page.id")));
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setOrderBy("index");
                break;
            case "page":
                ProductSettingService pService= ServiceFactory.getService(ProductSettingService.class);
                List<String> cloudIdBlackList = pService.getCloudIdBlackList();
                SWCDataServiceHelper cloudHelper=new SWCDataServiceHelper("bos_devportal_bizcloud");
                DynamicObjectCollection clouds = cloudHelper.queryOriginalCollection("id",new QFilter("id", "not in", cloudIdBlackList).toArray());
                List<String> cloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
                String extCloudId = clouds.stream().map(cloud -> cloud.getString("id")).filter(id -> !cloudIds.contains(id)).collect(Collectors.joining(","));
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("extCloudId", extCloudId);
                break;
            default:
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The tab number is handed to every operation as the variable "currentTab".
        FormOperate formOperate = (FormOperate)args.getSource();
        String tabIndex = getCurrentTab();
        formOperate.getOption().setVariableValue("currentTab",tabIndex);
        switch (formOperate.getOperateKey()){
            case "save":
            case "submit":
                // The grid's condition is saved into the row before save or submit, and
                // CalStepHelper then cleans the data entity, both before the operation reads the
                // data.
                setFilterConditionValue();
                CalStepHelper.removeUnusedInfo(this.getModel().getDataEntity(true));
                break;
            default:
                break;

        }
    }

    private String getCurrentTab() {
        // Tab keys are expected to contain "_" followed by the tab number. Example: "tab_2" gives
        // "2", which callers parse with Integer.parseInt.
        Tab tab = (Tab)this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        return currentTab.split("_")[1];
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String currentTab = getCurrentTab();
        reLoadBtns(Integer.parseInt(currentTab));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes on the close prompt sets a page-cache flag and closes again; remindChange sees the
        // flag and lets the second close go through without asking.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId){
            case "donothing_deleteentry":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    deleteTreeEntry();
                }
                break;
            case "continue_close":
                if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                    this.getPageCache().put("IS_CONTINUE_CLOSE","1");
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /***
     * 删除所选步骤，若删除了父步骤，则其子步骤一并删除；
     * 同时删除跳过步骤中引用了已删除步骤的行
     */
    private void deleteTreeEntry(){
        // Deletes the selected rows and every descendant in a single pass. A child is caught only
        // if its parent's row comes earlier in the entry. Example: rows [A id1, a1 id2 pid1, B
        // id3] with index 0 selected give ids {1,2} and delete rows 0 and 1. Skip rows pointing at
        // any deleted id are removed afterwards.
        TreeEntryGrid entryGrid = (TreeEntryGrid)this.getControl(KEY_CFGTREEENT);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject[] entrys = entryGrid.getEntryData().getDataEntitys();
        Set<Integer> selelctIndex = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());
        Set<Long> stepIds = new HashSet<>();
        List<Integer> deleteIndexs = new ArrayList<>();
        for (int i = 0; i < entrys.length; i++) {
            DynamicObject entry = entrys[i];
            long stepId = entry.getLong("id");
            long pid = entry.getLong("pid");
            if(stepIds.contains(pid)){
                deleteIndexs.add(i);
                stepIds.add(stepId);
            }else{
                if(selelctIndex.contains(i)){
                    deleteIndexs.add(i);
                    stepIds.add(stepId);
                }
            }
        }

        //删除步骤
        this.getModel().deleteEntryRows(KEY_CFGTREEENT,deleteIndexs.stream().mapToInt(Integer::intValue).toArray());
        //删除跳过步骤中引用了已删除步骤的行
        List<Integer> deleteDefEntryIndexs = new ArrayList<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection stepdefpageent = dataEntity.getDynamicObjectCollection("stepdefpageent");
        for(int i = 0; i< stepdefpageent.size() ; i++){
            DynamicObject ent = stepdefpageent.get(i);
            if(stepIds.contains(ent.getLong("stepentid"))){
                deleteDefEntryIndexs.add(i);
            }
        }
        this.getModel().deleteEntryRows("stepdefpageent",deleteDefEntryIndexs.stream().mapToInt(Integer::intValue).toArray());
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CalStepCfgEdit_8","swc-hsas-formplugin",new Object[0]));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        remindChange(e);
    }

    private void remindChange(BeforeClosedEvent e) {
        // Turns off the platform's data-change check, since this method builds its own message.
        // The grid is saved into the row first so that its edits count.
        e.setCheckDataChange(false);
        this.setFilterConditionValue();

        DynamicObjectCollection cfgtreeent = this.getModel().getDataEntity(true).getDynamicObjectCollection("cfgtreeent");

        for (DynamicObject entry : cfgtreeent) {
            // Passes these row field names to BizChangedHelper with DELETE for every step row;
            // edits to them are reported step by step from changeMap below.
            BizChangedHelper.operateBizChangedSet(entry, Arrays.asList("entity","comfilterctls","buttons","filtercondition","filterplugin","iscalpersonfilter"
                    ,"isperiodfilter","calpersonfield","calpersontarget","taskfield","tasktarget","periodstartfield","periodendfield"
                    ,"periodtarget"), BizChangedHelper.OperateEnum.DELETE);
        }
        this.getModel().putContextVariable("bos_datachanged_skipnofield",Boolean.TRUE);

        BillOperationStatus status = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
        String isContinue = this.getPageCache().get("IS_CONTINUE_CLOSE");
        // Only new and edit statuses prompt. The flag set in confirmCallBack lets the second close
        // after "Yes" pass straight through.
        if(BillOperationStatus.ADDNEW.equals(status) || BillOperationStatus.EDIT.equals(status)){
            if(SWCStringUtils.isNotEmpty(isContinue)){
                return;
            }
            boolean dataChanged = this.getModel().getDataChanged();
            String changeMapStr = this.getPageCache().get("changeMap");
            StringBuilder sb = new StringBuilder();
            if(dataChanged){
                String changeDesc = this.getModel().getChangeDesc();
                if(SWCStringUtils.isNotEmpty(changeDesc)){
                    sb.append(changeDesc).append("\r\n");
                }
            }
            // Each changeMap entry becomes one line naming the step (parent or "parent>sub") and
            // the display names of its changed fields. Ids of steps deleted since the edit are
            // skipped.
            if(SWCStringUtils.isNotEmpty(changeMapStr)){
                Map<Long,DynamicObject> stepMap = cfgtreeent.stream().collect(Collectors.toMap(o2->o2.getLong("id"),o2->o2,(x,y)->x));
                Map<String,Set<String>> changeMap = JSON.parseObject(changeMapStr, new TypeReference<Map<String,Set<String>>>() {});
                for (Map.Entry<String,Set<String>> entry : changeMap.entrySet()) {
                    String key = entry.getKey();
                    Set<String> fields = entry.getValue();
                    long stepId = Long.parseLong(key);
                    DynamicObject step = stepMap.get(stepId);
                    if(step == null){
                        continue;
                    }
                    long pid = step.getLong("pid");
                    String name;
                    if (pid!=0L){
                        name = "“" + stepMap.get(pid).get("stepname") +  ">" + step.get("substepname") + "”";
                    }else {
                        name = "“" +  step.getString("stepname") + "”";
                    }
                    sb.append(ResManager.loadKDString("步骤详情配置{0}","CalStepCfgEdit_18","swc-hsas-formplugin",new Object[]{name}));
                    DynamicObjectType dataEntityType = step.getDynamicObjectType();
                    List<String> fieldNames = new ArrayList<>(fields.size());
                    for (String field : fields) {
                        String fieldName = dataEntityType.getProperty(field).getDisplayName().toString();
                        fieldNames.add(fieldName);
                    }
                    String fieldNameStr = String.join(",", fieldNames);
                    sb.append("：");
                    sb.append(fieldNameStr);
                    sb.append("\r\n");
                }
            }

            // If anything changed, the close is cancelled and the user chooses between returning
            // to edit (Cancel) and leaving without saving (Yes).
            if (sb.length()>0){
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(4);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","CalStepCfgEdit_15","swc-hsas-formplugin",new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","CalStepCfgEdit_16","swc-hsas-formplugin",new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","CalStepCfgEdit_17","swc-hsas-formplugin",new Object[0]);
                // Turns literal "\r\n" sequences in the resource text into real line breaks.
                msg = msg.replaceAll("\\\\r\\\\n","\r\n");
                this.getView().showConfirm(msg , sb.toString(), options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
                e.setCancel(true);
            }
        }
    }

    public void afterCopyData(EventObject eventObject) {
        // A copy gets new step row ids, while the copied skip rows still hold the source bill's
        // ids. They are remapped by position: source id to row index, then index to new id.
        // Example: source ids [10,11,12] and copy ids [20,21,22] turn stepentid 11 into 21. An id
        // not found in the source becomes null.
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calstepcfg");
        DynamicObject copyData = helper.queryOne(pkId);
        Map<Integer,Long> indexStepRelMap = new HashMap<>(16);
        DynamicObjectCollection cfgtreeent = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_CFGTREEENT);
        for (int i = 0; i < cfgtreeent.size(); i++) {
            long id = cfgtreeent.get(i).getLong("id");
            indexStepRelMap.put(i,id);
        }

        Map<Long,Integer> oldStepIndexRelMap = new HashMap<>(16);
        DynamicObjectCollection oldcfgtreeent = copyData.getDynamicObjectCollection(KEY_CFGTREEENT);
        for (int i = 0; i < oldcfgtreeent.size(); i++) {
            long id = oldcfgtreeent.get(i).getLong("id");
            oldStepIndexRelMap.put(id,i);
        }

        DynamicObjectCollection stepdefpageent = copyData.getDynamicObjectCollection("stepdefpageent");

        for (int i = 0; i< stepdefpageent.size() ; i++){
            long stepentid = stepdefpageent.get(i).getLong("stepentid");
            Integer index = oldStepIndexRelMap.get(stepentid);
            Long newStepId = indexStepRelMap.get(index);
            this.getModel().setValue("stepentid",newStepId,i);
        }

        // Rebuilds the skip texts from the new ids and clears the changed flag, so the copy itself
        // is not reported as an unsaved edit.
        loadDefEntryName();
        this.getModel().setDataChanged(false);
    }
}
