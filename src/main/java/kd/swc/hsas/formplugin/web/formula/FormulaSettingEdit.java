/*
 * Drives the formula edit form. It fills two side trees and a custom script editor with the items
 * and functions the formula may use. It passes operator buttons and editor text between the client
 * editor and the model, and it parses the expression before any save. Loaded item and function
 * data live in the page cache under a key built from usetype, next to flags that mark an editor
 * never filled; navigation, refresh and field switches clear these so the next load fetches again.
 * Changes to area type, country, salary item or usetype raise confirm dialogs whose callbacks
 * either restore the old value or reset the editor and trees.
 */
package kd.swc.hsas.formplugin.web.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.FormulaViewServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.business.formula.utils.FormulaOperatorUtils;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 公式编辑界面插件
 */
public class FormulaSettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Resource project name passed to ResManager.loadKDString for this plugin's localized texts;
     * several calls below spell out the same string literally instead.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static Log logger = LogFactory.getLog(FormulaSettingEdit.class);
    /**
     * Control keys that get a click listener. The click handler forwards only keys starting with
     * datatype_, oper_ or condition_ to the editor, so imageap is registered here but reaches only
     * the base class click handling.
     */
    private static final String[] BTNKEYARRAY =
        new String[] {"oper_plus", "oper_subtract", "oper_multiply", "oper_divide", "oper_gt", "oper_lt",
            "oper_ltorequal", "oper_gtorequal", "oper_equal", "oper_unequal", "oper_quot", "oper_parentheses",
            "oper_linecomment", "oper_blockcomment", "datatype_num", "datatype_date", "datatype_text", "condition_if",
            "condition_then", "condition_elseif", "condition_else", "condition_and", "condition_or", "condition_like",
            "condition_result", "condition_endif", "imageap", "oper_assignment", "condition_null", "condition_exit",};
    private static final String FORMULAEDITOR = "formulaeditor";
    private static final String ISDRAFT = "isdraft";
    private static final String FIELD_AREATYPE = "areatype";
    private static final String FIELD_SALARYITEM = "salaryitem";
    /**
     * Compared with the record's datastatus in createBizBtn, where a null datastatus is handled
     * the same way as this value.
     */
    private static final String DATASTATUS_ABANDON = "-3";
    /**
     * Callback ids for the four confirm dialogs; confirmCallBack switches on them, so each must
     * stay distinct.
     */
    private static final String CHANGE_AREATYPE_CONFIRMCALLBACK = "change_areatype_confirmcallback";
    private static final String CHANGE_COUNTRY_CONFIRMCALLBACK = "change_country_confirmcallback";
    private static final String CHANGE_SALARYITEM_CONFIRMCALLBACK = "change_salaryitem_confirmcallback";
    private static final String CHANGE_USETYPE_CONFIRMCALLBACK = "change_usetype_confirmcallback";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIRST = "first";
    private static final String PREVIOUS = "previous";
    private static final String NEXT = "next";
    private static final String LAST = "last";
    private static final String ORIGINALEXP = "originalexp";
    /**
     * Page-cache flag set with NOT_INIT_EDITOR_FLAG when the form opens without a salary item, and
     * set again after a delete; reloadFormulaConfig removes it.
     */
    private static final String CLOSEFLAG = "closeFlag";
    /**
     * Page-cache flag set when a usetype "0" formula loads without a salary item, meaning the
     * trees and editor were never filled; the formulapreview operation checks it, and
     * reloadFormulaConfig removes it.
     */
    private static final String NOT_INIT_EDITOR_FLAG = "notInitEditor";
    private static final String FORMULAPREVIEW = "formulapreview";
    private static final String SAVEASDRAFT = "saveasdraft";
    private static final String SAVEASDRAFTAFTERAUDIT = "saveasdraftafteraudit";
    private static final String CONFIRMCHANGE = "confirmchange";
    private static final String DESCHTML = "deschtml";
    private static final String ITEMTREEVIEW = "itemtreeview";
    private static final String FUNCTREE = "functree";
    /**
     * Prefix of the page-cache key for item and function data. clearCache and
     * checkAndParseExpBeforeSave append the usetype value, e.g. allItemAndFuncData0, and
     * reloadFormulaConfig also removes the bare prefix.
     */
    private static final String CACHE_ALLDATA = "allItemAndFuncData";
    private static final String SHOWFORMULA = "showformula";
    private static final String ANALOGCAL = "analogcal"; // 模拟计算
    /**
     * Permission item id passed with the analogcal check in beforeDoOperation; it is used exactly
     * as given.
     */
    private static final String ANALOGCAL_PERMS_ID = "50YS8W+/W0ZD"; // “模拟计算”的权限项标识

    /**
     * 给所有按钮添加监听
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(BTNKEYARRAY);
        // The salary item field gets this class as its F7 listener, so beforeF7Select can block
        // selection until an area is valid and can narrow the list by org and area.
        BasedataEdit salaryItem = (BasedataEdit)(this.getView().getControl(FIELD_SALARYITEM));
        salaryItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The data entity is read before binding, so the usetype and salary item seen here decide
        // whether the trees and editor are filled now or left empty.
        DynamicObject formulaObj = this.getModel().getDataEntity();
        DynamicObject salaryItem = formulaObj.getDynamicObject(FIELD_SALARYITEM);

        String useType = formulaObj.getString("usetype");
        // Usetype "0" makes the salary item visible and mandatory; the trees and editor are built
        // at once only when a salary item is already set, passing isInit true so the stored
        // expression is kept.
        if (SWCStringUtils.equals(useType, "0")) {
            this.getView().setVisible(Boolean.TRUE,new String[]{FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit)this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(true);
            if (null != salaryItem) {
                // 第一次加载，不清空自定义文本框内容
                this.initFormulaConfigParams(formulaObj, true);
            } else {
                // 未选择薪酬项目时禁用搜索
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // Without a salary item nothing is loaded: both flags record that, and the item
                // and function searches stay disabled until reloadFormulaConfig enables them
                // again.
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                pageCache.put(NOT_INIT_EDITOR_FLAG, Boolean.TRUE);
                this.getView().setEnable(Boolean.FALSE, new String[] {"searchap", "searchfunc"});
            }
        }else{
            // Any other usetype hides the salary item, drops its mandatory flag and always loads
            // the trees and editor, because no salary item is needed first.
            this.getView().setVisible(Boolean.FALSE,new String[]{FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit)this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(false);
            this.initFormulaConfigParams(formulaObj, true);
        }

        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(),this.getView());
        // Usetype stays editable only on the current-version page and only while status is "A";
        // afterDoOperation applies the same rule again after unsubmit.
        if(BaseDataHisHelper.isCurrPage(this.getView()) && SWCStringUtils.equals("A", formulaObj.getString("status"))){
            this.getView().setEnable(Boolean.TRUE, new String[]{"usetype"});
        }else{
            this.getView().setEnable(Boolean.FALSE, new String[]{"usetype"});
        }
    }

    /**
     * Fetches the item and function data once and hands the same map to both trees and the editor.
     * isInit true sends the stored expression to the editor, false sends an empty one, which is
     * what reloadFormulaConfig uses after a switch.
     */
    private void initFormulaConfigParams(DynamicObject formulaObj, boolean isInit) {
        Map<String,Map<String,Map<String,Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(),formulaObj);
        // 初始化左侧自定义薪酬项目树
        this.initItemTree(dataMap);
        // 初始化左侧内置函数和业务数据服务项目树
        this.initCalculateToolsTree(dataMap);
        // 加载输入公式区
        initFormulaEditor(dataMap, isInit);
    }

    /**
     * 加载数据后
     *
     * @param evt
     */
    @Override
    public void afterBindData(EventObject evt) {
        // 添加业务按钮
        this.createBizBtn();
        DynamicObject formula=this.getModel().getDataEntity();
        String status=formula.getString("status");
        Container baseInfo=(Container)this.getView().getControl("fs_baseinfo");
        // The base info group is folded for every status except "A", so only records in that
        // status open with it expanded.
        if(!"A".equals(status)){
            baseInfo.setCollapse(true);
        }else{
            baseInfo.setCollapse(false);
        }
        // Runs after the toolbar work, so the buttons hidden for forms opened from a calc rule or
        // group stay hidden.
        setFieldUnable();
    }

    /**
     * 创建业务按钮
     */
    private void createBizBtn() {
        // 历史版本页面
        if (BaseDataHisHelper.isHisPage(this.getView())) {

            // Only on the history page: the salary item is locked and the toolbar gets its own set
            // of buttons.
            this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_SALARYITEM});

            Container toolBar = (Container)this.getView().getControl("tbmain");
            if (toolBar != null) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"confirmchange", "tblclosehis"});
                // Removes every button key this method adds before adding them again, so a second
                // bind rebuilds them rather than stacking copies.
                toolBar.deleteControls(new String[] {"bar_saveasdraftafteraudit", "bar_confirmchange_new",
                    "bar_example", "baritemap_refresh", "tblclosehisnew", "bar_prevoew"});
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                String dataStatus = this.getModel().getDataEntity().getString("datastatus");
                // -3：作废
                if (dataStatus == null || "-3".equals(dataStatus)) {
                    this.genSaveAsDraftBtn(items);
                    genConfirmChangeBtn(items);
                }
                // 模拟计算
                this.genAnalogCalBtn(items);
                // 查看示例按钮
                this.genShowFormulaBtn(items);
                // 预览按钮
                this.genPreviewBtn(items);
                // 刷新按钮
                this.genRefreshBtn(items);
                // 关闭按钮
                this.genCloseBtn(items);
                toolBar.addControls(items);
            }
            // 业务状态非作废时，“保存”按钮不可见
            String dataStatus = this.getModel().getDataEntity().getString("datastatus");
            // The same datastatus test decides the save button: a set status other than "-3" hides
            // bar_save and locks name, description, bsed, bsled and changedescription; null or
            // "-3" shows and unlocks them.
            if (dataStatus != null && !DATASTATUS_ABANDON.equals(dataStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save"});
                this.getView().setEnable(Boolean.FALSE,
                    new String[] {"bsed", "bsled", "changedescription", "description", "name"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {"bar_save"});
                this.getView().setEnable(Boolean.TRUE,
                    new String[] {"bsed", "bsled", "changedescription", "description", "name"});
            }
        }
    }

    /**
     * 保存为草稿
     *
     * @param items
     */
    private void genSaveAsDraftBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("bar_saveasdraftafteraudit");
        insertDataBtn
            .setName(new LocaleString(ResManager.loadKDString("保存为草稿", "FormulaSettingEdit_30", "swc-hsas-formplugin")));
        // This operation key makes beforeDoOperation mark the record as a draft, fill boid from
        // the show parameter when missing, and flag the save as coming from the form.
        insertDataBtn.setOperationKey(SAVEASDRAFTAFTERAUDIT);
        items.add(insertDataBtn.createControl());
    }

    /**
     * 确认变更
     *
     * @param items
     */
    private static void genConfirmChangeBtn(List<Map<String, Object>> items) {
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("bar_confirmchange_new");
        confirmChangeBtn.setName(
            new LocaleString(ResManager.loadKDString("确认变更", "FormulaSettingEdit_31", "swc-hsas-formplugin")));
        confirmChangeBtn.setOperationKey(CONFIRMCHANGE);
        // Confirm change runs the commit validation; beforeItemClick also parses the expression
        // first and cancels on failure.
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    /**
     * 预览按钮
     *
     * @param items
     */
    private void genPreviewBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("bar_prevoew");
        insertDataBtn
            .setName(new LocaleString(ResManager.loadKDString("阅读模式", "FormulaSettingEdit_2", "swc-hsas-formplugin")));
        // Runs formulapreview, which beforeDoOperation always cancels after opening the preview
        // itself, so no server operation follows.
        insertDataBtn.setOperationKey(FORMULAPREVIEW);
        items.add(insertDataBtn.createControl());
    }

    /**
     * 模拟计算
     *
     * @param items
     */
    private void genAnalogCalBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey(ANALOGCAL);
        insertDataBtn
            .setName(new LocaleString(ResManager.loadKDString("模拟计算", "FormulaSettingEdit_37", "swc-hsas-formplugin")));
        // Key and operation key are both analogcal; beforeDoOperation checks permission and saved
        // state, and afterDoOperation opens the simulated calc page.
        insertDataBtn.setOperationKey(ANALOGCAL);
        items.add(insertDataBtn.createControl());
    }

    /**
     * 查看示例
     *
     * @param items
     */
    private void genShowFormulaBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("bar_example");
        insertDataBtn
            .setName(new LocaleString(ResManager.loadKDString("查看示例", "FormulaSettingEdit_32", "swc-hsas-formplugin")));
        // showformula has no check before it; afterDoOperation opens the example page in a new
        // main tab.
        insertDataBtn.setOperationKey(SHOWFORMULA);
        items.add(insertDataBtn.createControl());
    }

    /**
     * 刷新按钮
     */
    private void genRefreshBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn
            .setName(new LocaleString(ResManager.loadKDString("刷新", "FormulaSettingEdit_33", "swc-hsas-formplugin")));
        // Refresh goes through beforeDoOperation, which stores the current expression and create
        // org, and afterDoOperation, which restores them.
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }

    /**
     * 关闭按钮
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "FormulaSettingEdit_34", SWC_HSAS_FORMPLUGIN)));
        // Uses the standard close operation under the key tblclosehisnew, which this method
        // deletes and re-adds on each rebuild.
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    @Override
    public void afterLoadData(EventObject evt) {
        // Clears the dirty flag once data is loaded, so values written while loading are not
        // treated as unsaved edits; the analogcal check relies on getDataChanged.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置字段不可用状态
     */
    private void setFieldUnable() {
        // The custom param may be missing; null counts as false and leaves both buttons visible.
        Boolean comeFromCalRuleOrGroup = (Boolean)this.getView().getFormShowParameter().getCustomParam("comefromcalruleorgroup");
        // 从计算规则或计算组打开时
        if (comeFromCalRuleOrGroup != null && comeFromCalRuleOrGroup){
            // 不可见插值按钮与历史版本按钮
            this.getView().setVisible(Boolean.FALSE, new String[] {"insertdatabtn","hisversionbtn"});
        }
    }

    /**
     * 加工公式区
     *
     * @param dataMap
     */
    private void initFormulaEditor(Map<String,Map<String,Map<String,Object>>> dataMap, boolean isInit) {
        CustomControl formulaeditor = (CustomControl)this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(16);
        DynamicObject formulaObj = this.getModel().getDataEntity();
        // The editor key comes from the helper using the same data map as the trees, with method
        // init telling the client to set up the editor.
        data.put("key", FormulaDataServiceHelper.getEditorKey(this.getView(), dataMap, formulaObj));
        data.put("method", "init");
        // 第一次加载页面
        if (isInit) {
            String originalExp = this.getOriginalExp();
            boolean isDraft = formulaObj.getBoolean(ISDRAFT);
            // On first load, a non-empty stored expression that is not a draft is rebuilt in the
            // current language when unique-code expressions are in use; drafts and empty
            // expressions are sent as stored.
            if (SWCStringUtils.isNotEmpty(originalExp) && FormulaUtils.isUseUniqueCodeExp() && !isDraft) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // Both relation maps are read from the page cache as some other code left them;
                // clearCache removes uniqueCodeRelMap, so navigation and refresh force it to be
                // rebuilt.
                Map<String,String> uniqueCodeRelMap = (Map<String,String>)pageCache.get("uniqueCodeRelMap", Map.class);
                Map<String,Map<String,String>> dmResultRelMap = (Map<String,Map<String,String>>)pageCache.get("dmResultRelMap", Map.class);
                FormulaDataServiceHelper formulaDataServiceHelper = new FormulaDataServiceHelper();
                originalExp = formulaDataServiceHelper.getCurrentLangFormulaExp(
                    this.getModel().getDataEntity(), uniqueCodeRelMap, dmResultRelMap);
                // The rebuilt text replaces originalexp, and the dirty flag is reset so this
                // rewrite does not count as a user change.
                this.getModel().setValue(ORIGINALEXP, originalExp);
                this.getModel().setDataChanged(false);
            }
            data.put("value", originalExp);
        } else {
            // When the form is reloaded after a switch, the editor starts empty whatever the model
            // holds; reloadFormulaConfig clears originalexp to match.
            data.put("value", "");
        }
        // 查看状态下只读
        if (FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())) {
            // In view status the editor is told to be read-only, and addOperationToEditor also
            // refuses to insert anything.
            data.put("readOnly", "true");
        } else {
            data.put("readOnly", Boolean.FALSE);
        }
        // A fresh timestamp makes every payload distinct even when method and value repeat; every
        // message this class sends to the editor carries one.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * 自定义薪酬项目树
     *
     * @param dataMap
     */
    private void initItemTree(Map<String,Map<String,Map<String,Object>>> dataMap) {
        TreeView treeView = (TreeView)this.getView().getControl(ITEMTREEVIEW);

        DynamicObject formulaObj = this.getModel().getDataEntity();
        boolean isProrationFormula = false;
        // Usetype "1" is the only value treated as the proration case; every other value, null
        // included, gets the full item tree.
        if (SWCStringUtils.equals(formulaObj.getString("usetype"), "1")) {
            isProrationFormula = true;
        }

        List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadFTTreeNodeList(null, false, dataMap);

        // Proration shows only FT and BS nodes; otherwise FT, SL item, BS, SP and AC nodes are
        // listed in that order.
        if (isProrationFormula) {
            list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
        } else {
            list.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadSPTreeNodeList(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadACTreeNodeList(null, false, dataMap));
        }
        // Existing nodes are removed first, so a reload replaces the tree rather than appending a
        // second copy.
        treeView.deleteAllNodes();
        treeView.addNodes(list);
    }

    /**
     * 初始化计算工具树
     *
     * @param dataMap
     */
    private void initCalculateToolsTree(Map<String,Map<String,Map<String,Object>>> dataMap) {
        TreeView treeView = (TreeView)this.getView().getControl(FUNCTREE);
        // Function definitions come first and data grade definitions after them, both from the
        // same data map as the item tree.
        List<TreeNode> nodeList = FormulaItemOrFuncTreeHelper.queryFuncDefineList(null, false, dataMap);
        nodeList.addAll(FormulaItemOrFuncTreeHelper.queryDataGradeDefineList(null, false, dataMap));
        treeView.deleteAllNodes();
        treeView.addNodes(nodeList);
    }

    /**
     * 获取编辑器原始内容
     *
     * @return
     */
    private String getOriginalExp() {
        // The model cache is updated before originalexp is read, so callers get the value just
        // written by customEvent or setValue.
        this.getModel().updateCache();
        return (String)this.getModel().getValue(ORIGINALEXP);
    }

    /**
     * 添加按钮点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only operator, data type and condition buttons insert text; other registered keys such
        // as imageap do nothing here beyond super.click.
        if (key.startsWith("datatype_") || key.startsWith("oper_") || key.startsWith("condition_")) {
            this.addOperationToEditor(key);
        }
    }

    /**
     * 插入符号或字段到编辑器
     *
     * @param key
     */
    private void addOperationToEditor(String key) {
        // 查看状态下只读
        if (FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())) {
            // In view status nothing is sent, so the read-only editor cannot be changed from the
            // buttons.
            return;
        }
        CustomControl formulaeditor = (CustomControl)this.getView().getControl(FORMULAEDITOR);
        Map<String, String> data = new HashMap<>(16);
        // insertValue asks the editor to insert the text, unlike setValue, which replaces the
        // whole content.
        data.put("method", "insertValue");
        String value = FormulaOperatorUtils.getOperatorValue(key);
        // The operator text from getOperatorValue is prefixed with one space, so after an item
        // name the inserted operator stays a separate token.
        value = " " + value;
        data.put("value", value);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * 工具栏点击前事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
            case "save":
            case "submit":
            case CONFIRMCHANGE:
                // 保存之前先检测计算公式内容
                boolean isNoPassCheck = this.checkAndParseExpBeforeSave();
                // True means the parse failed and an error was shown, so the click is cancelled
                // and the operation never starts.
                if (isNoPassCheck) {
                    evt.setCancel(true);
                }
                break;
            default:
        }
    }

    /**
     * 操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        switch (operate.getOperateKey()) {
            case "save":
            case "submit":
            case CONFIRMCHANGE:
                // Marks these operations as saves through the "save" option variable for the
                // operation code, which reads it.
                operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
                break;
            case "refresh":
                // Refresh drops the cached item data for the current usetype and stores the
                // current expression in the operation options, where afterDoOperation reads it
                // back once the record has reloaded.
                this.clearCache(pageCache);
                operate.getOption().setVariableValue("cacheOriginalExp", this.getOriginalExp());
                // 暂存创建组织ID
                DynamicObject data = this.getModel().getDataEntity();
                // A zero create org id is not stored, so afterDoOperation has nothing to restore
                // in that case.
                long createOrgId = data.getLong("createorg.id");
                if (createOrgId != 0) {
                    operate.getOption().setVariableValue("createorg", String.valueOf(createOrgId));
                }
                break;
            case SAVEASDRAFTAFTERAUDIT:
                long boId = this.getModel().getDataEntity().getLong("boid");
                // A draft saved after audit is flagged isdraft; a record with boid 0 takes boid
                // from the show parameter, and the option variables mark the save as coming from
                // this form.
                this.getModel().setValue(ISDRAFT, Boolean.TRUE);
                if (boId == 0) {
                    this.getModel().setValue("boid", this.getView().getFormShowParameter().getCustomParam("boid"));
                }
                operate.getOption().setVariableValue("opFromFormEdit", "true");
                operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
                break;
            case SAVEASDRAFT:
                this.getModel().setValue(ISDRAFT, Boolean.TRUE);
                operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
                break;
            case FORMULAPREVIEW:
                Boolean isNotInitEditor = pageCache.get(NOT_INIT_EDITOR_FLAG, Boolean.class);
                // If the editor was never filled because no salary item was chosen, preview only
                // shows a tip asking for the formula configuration.
                if (isNotInitEditor != null && isNotInitEditor) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请维护“公式配置”。", "FormulaSettingEdit_16", "swc-hsas-formplugin"));
                } else {
                    FormulaItemOrFuncTreeHelper.openFormulaExamplePage(this.getView(), "hsas_formulapreview",
                        ShowType.Modal, this.getOriginalExp());
                }
                // Preview is always cancelled: it only opens a modal with the current expression,
                // and no server operation is wanted.
                args.setCancel(true);
                break;
            case FIRST:
            case PREVIOUS:
            case NEXT:
            case LAST:
                // Moving to another record drops the cached data for the current usetype, so the
                // next record loads its own items and functions.
                this.clearCache(pageCache);
                break;
            case ANALOGCAL:
                // 需要检测权限
                if (!SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_formulaanalogcal",
                    ANALOGCAL_PERMS_ID)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“公式模拟计算”的“模拟计算”权限，请联系管理员。",
                        "FormulaSettingEdit_38", "swc-hsas-formplugin"));
                    args.setCancel(true);
                    return;
                }
                
                // 公式需已保存且无未保存的修改
                DynamicObject formulaData = this.getModel().getDataEntity();
                String executeExp = formulaData.getString("executeexp");
                long formulaId = formulaData.getLong("id");
                // Simulated calc needs an executable expression, a non-zero id, a non-draft record
                // and no unsaved edits; any one failing cancels the operation, so afterDoOperation
                // never opens the page.
                if (SWCStringUtils.isEmpty(executeExp) || formulaId == 0 || formulaData.getBoolean(ISDRAFT)
                    || this.getModel().getDataChanged()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请保存计算公式后再操作。", "FormulaSettingEdit_36", "swc-hsas-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 清除公式数据缓存
     *
     * @param pageCache
     */
    private void clearCache(SWCPageCache pageCache) {
        DynamicObject formulaObj = this.getModel().getDataEntity();
        // Only the entry for the current usetype is dropped, e.g. allItemAndFuncData1 when usetype
        // is "1"; reloadFormulaConfig drops both suffixes.
        pageCache.remove(CACHE_ALLDATA + formulaObj.getString("usetype"));
        pageCache.remove("uniqueCodeRelMap");
    }

    /**
     * 操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()) {
            case SHOWFORMULA:
                // The example page opens in a new main tab with the text from getFormulaExample,
                // while the read-mode preview opens modal with the current expression.
                FormulaItemOrFuncTreeHelper.openFormulaExamplePage(this.getView(), "hsas_formulaexamplepage",
                    ShowType.MainNewTabPage, FormulaItemOrFuncTreeHelper.getFormulaExample());
                break;
            case "unsubmit":
                // After unsubmit the editor becomes editable again, and the usetype rule from
                // beforeBindData is applied once more.
                this.setFormulaEditorReadOnly(false);
                if (BaseDataHisHelper.isCurrPage(this.getView()) && SWCStringUtils
                    .equals("A", this.getModel().getDataEntity().getString("status"))) {
                    this.getView().setEnable(Boolean.TRUE, new String[] {"usetype"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[] {"usetype"});
                }
                break;
            case "delete":
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // After a delete the close flag is set again, as it is when the form loads without
                // a salary item.
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                break;
            case "save":
                // A failed save leaves the editor untouched, so the user's text stays in place.
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                // A saved formula goes back into the editor in its formatted form and stays
                // editable; submit and confirm change below send it back read-only.
                this.setFormulaEditorValue(this.getOriginalExp(), false);
                break;
            case "submit":
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                this.setFormulaEditorValue(this.getOriginalExp(), true);
                break;
            case CONFIRMCHANGE:
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                this.setFormulaEditorValue(this.getOriginalExp(), true);
                // After a successful confirm change, the draft and confirm buttons and the history
                // close button are hidden.
                this.getView().setVisible(Boolean.FALSE,
                    new String[] {"bar_saveasdraftafteraudit", "bar_confirmchange_new", "tblclosehis"});
                break;
            case "refresh":
                Map<String, String> variablesMap = operate.getOption().getVariables();
                String cacheOriginalExp = variablesMap.get("cacheOriginalExp");
                // 刷新后创建组织为空时重新赋值
                String createOrgIdStr = variablesMap.get("createorg");
                DynamicObject data = this.getModel().getDataEntity();
                long createOrgId = data.getLong("createorg.id");
                // Refresh can come back with no create org; the id stored before refresh is put
                // back and the dirty flag cleared, so the restore is not an unsaved change.
                if (createOrgId == 0 && SWCStringUtils.isNotEmpty(createOrgIdStr)) {
                    this.getModel().setValue("createorg", Long.valueOf(createOrgIdStr));
                    this.getModel().setDataChanged(false);
                }
                // 刷新公式后 清空说明区
                Html html = (Html)this.getView().getControl(DESCHTML);
                // Passing null empties the description area.
                html.setConent(null);
                // 比较缓存公式与刷新后的公式是否一致，不一致则更新编辑器
                if (!FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())
                    && !SWCStringUtils.equals(cacheOriginalExp, this.getOriginalExp())) {
                    // Outside view status, when the reloaded expression differs from the one
                    // stored before refresh, the editor gets the stored text, editable; the
                    // model's originalexp is left unchanged here.
                    this.setFormulaEditorValue(cacheOriginalExp, false);
                }
                break;
            case ANALOGCAL:
                this.opeanFormulaAnalogCalPage();
                break;
            default:
                break;
        }
    }

    /**
     * 打开公式模拟计算页面
     */
    private void opeanFormulaAnalogCalPage() {
        DynamicObject formulaData = this.getModel().getDataEntity();
        long formulaId = formulaData.getLong("id");
        DynamicObject salaryItem = formulaData.getDynamicObject(FIELD_SALARYITEM);
        
        // 结果项代码
        String resultCode = null;
        // 数据类型
        String dataType = null;
        // 公式业务ID
        Long formulaBoId = formulaData.getLong("boid");
        // A formula with no boid uses its own id, e.g. boid 0 and id 1001 give formulaBoId 1001.
        if (formulaBoId == 0) {
            formulaBoId = formulaId;    // 无业务ID时使用公式ID
        }
        
        // 以下变量用于金额类型的数值格式化
        String dataPrecision = null;    // 精度
        String dataRound = null;        // 取整方式
        
        // Without a salary item the result code is the formulaBoId text and the type is numeric,
        // with rounding and precision left null; with boid 0 and id 1001 the result code is
        // "1001".
        if (salaryItem == null) { // 未选择薪酬项目
            resultCode = String.valueOf(formulaBoId);
            dataType = String.valueOf(DataTypeEnum.NUMBERIC.getDbId());
        } else { // 薪酬项目公式
            // With a salary item, the result code is its uniquecode, and the data type, rounding
            // and precision are the ids of its linked records, as text.
            resultCode = salaryItem.getString("uniquecode");
            dataType = String.valueOf(salaryItem.getLong("datatype.id"));
            dataRound = String.valueOf(salaryItem.getLong("dataround.id"));
            dataPrecision = String.valueOf(salaryItem.getLong("dataprecision.id"));
        }
        
        // Holds the comma-joined data grade codes that checkAndParseExpBeforeSave wrote at the
        // last save.
        String dataGradeCode = formulaData.getString("dependondatagrade");
        
        // 打开模拟计算界面，需重新生成一个uniquekey值
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_formulaanalogcal");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("formulaId", formulaId);
        
        // A random UUID without its dashes gives a 32-character hex key, new on every open, so
        // each simulated calc page gets its own key.
        String uniqueKey = UUID.randomUUID().toString().replace("-", "").replace("#","");
        parameter.setCustomParam("uniqueKey", uniqueKey);
        parameter.setCustomParam("dataGradeCode", dataGradeCode);
        parameter.setCustomParam("resultCode", resultCode);
        parameter.setCustomParam("dataType", dataType);
        parameter.setCustomParam("formulaBoId", formulaBoId);
        parameter.setCustomParam("dataRound", dataRound);
        parameter.setCustomParam("dataPrecision", dataPrecision);
        this.getView().showForm(parameter);
    }

    private void setFormulaEditorReadOnly(boolean readOnly) {
        // Changes only the read-only state; the editor text is left as it is.
        CustomControl formulaEditor = (CustomControl)this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setReadOnly");
        data.put("readOnly", readOnly);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * 设置公式原始内容
     *
     * @param origialExp
     */
    private void setFormulaEditorValue(String origialExp, boolean readOnly) {
        CustomControl formulaeditor = (CustomControl)this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        // setValue replaces the whole editor content and sets its read-only state in the same
        // message.
        data.put("method", "setValue");
        data.put("value", origialExp);
        data.put("readOnly", readOnly);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * 接收事件
     *
     * @param evt
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getKey();
        String args = evt.getEventArgs();
        // Only events from the formula editor are handled; the event args carry the editor's full
        // current text.
        if (!FORMULAEDITOR.equals(key)) {
            return;
        }
        // The model is written only when the text differs from the stored originalexp, so
        // repeating the same text causes no model write.
        if (!SWCStringUtils.equals(args, this.getOriginalExp())) {
            this.getModel().setValue(ORIGINALEXP, args);
        }
    }

    /**
     * 保存前检查
     */
    private boolean checkAndParseExpBeforeSave() {
        // 存在表达式异常时，停止保存
        boolean isNoPassCheck = false;
        FormulaParseService formulaParse = new FormulaParseService();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Reads the data map cached for the current usetype, e.g. key allItemAndFuncData0 for
        // usetype "0", and passes it to parseFormula as found.
        Map<String,Map<String,Map<String,Object>>> dataMap = (Map<String,Map<String,Map<String,Object>>>)pageCache
            .get(CACHE_ALLDATA + this.getModel().getValue("usetype"), Map.class);
        try {
            // A new record with no id or id 0 gets one from DB.genLongId before parsing, so
            // parseFormula always sees a non-zero id.
            if (this.getModel().getValue("id") == null || (Long)this.getModel().getValue("id") == 0) {
                this.getModel().setValue("id", DB.genLongId("t_hsas_formula"));
            }
            FormulaInfo formulaInfo = formulaParse.parseFormula(this.getModel().getDataEntity(), dataMap);
            // The original and unique-key forms are both re-split with their comments kept and
            // then formatted; a failure here also lands in the catch and blocks the save.
            String originalExp = doFormatFormulaExp(formulaInfo.getOriginalCode());
            String uniqueKeyExp = doFormatFormulaExp(formulaInfo.getUniqueKeyCode());
            // The derived fields are written between beginInit and endInit, so these writes do not
            // pass through this class's propertyChanged handling.
            this.getModel().beginInit();
            this.getModel().setValue("executeexp", formulaInfo.getExecuteCode());
            this.getModel().setValue("uniquecodeexp", uniqueKeyExp);
            this.getModel().setValue(ORIGINALEXP, originalExp);
            // A successful parse clears the draft flag, so saving this way leaves the record as a
            // non-draft.
            this.getModel().setValue(ISDRAFT, Boolean.FALSE);
            // Each dependency set is joined with commas, e.g. two function codes c1 and c2 become
            // "c1,c2".
            this.getModel().setValue("dependonfunc",
                SWCListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
            this.getModel().setValue("dependonsitem",
                SWCListUtils.join(formulaInfo.getSlUniqueCodeSet(), ","));
            this.getModel().setValue("dependonbsitem",
                SWCListUtils.join(formulaInfo.getBsUniqueCodeSet(), ","));
            this.getModel().setValue("dependonspitem",
                SWCListUtils.join(formulaInfo.getSpUniqueCodeSet(), ","));
            this.getModel().setValue("dependondatagrade",
                SWCListUtils.join(formulaInfo.getDmUniqueCodeSet(), ","));
            this.getModel().setValue("dependonacc",
                SWCListUtils.join(formulaInfo.getAcUniqueCodeSet(), ","));
            this.getModel().setValue("dependonftitem",
                SWCListUtils.join(formulaInfo.getFtUniqueCodeSet(), ","));
            this.getModel().setValue("bsitemprop",
                SWCListUtils.join(formulaInfo.getBspUniqueCodeSet(), ","));
            this.getModel().endInit();
        } catch (Exception e) {
            logger.error(e);
            String msg = e.getMessage();
            // A parse error with no message falls back to a generic "formula configuration
            // incorrect" text, so the user always sees a notice.
            if (msg == null) {
                msg = ResManager.loadKDString("公式配置不正确。", "FormulaSettingEdit_19", SWC_HSAS_FORMPLUGIN);
            }
            this.getView().showErrorNotification(msg);
            // Returning true means the check failed; beforeItemClick then cancels the click.
            isNoPassCheck = true;
        }
        return isNoPassCheck;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        ChangeData changeData[] = evt.getChangeSet();
        // Only area type, country, salary item and usetype are handled; changes to any other
        // field, originalexp included, are ignored here.
        switch (fieldKey) {
            case FIELD_AREATYPE:
                this.checkConfirmPage(changeData, true);
                break;
            case FIELD_COUNTRY:
                this.checkConfirmPage(changeData, false);
                break;
            case FIELD_SALARYITEM:
                this.checkSalaryItemConfirmPage(changeData);
                break;
            case "usetype":
                this.checkUseTypeConfirmPage(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * 薪酬项目树和内置函数树清空
     */
    private void clearItemTreeAndFuncTree() {
        // Empties both the item tree and the function tree but leaves the editor and the page
        // cache as they are.
        TreeView treeView = (TreeView)this.getView().getControl(ITEMTREEVIEW);
        treeView.deleteAllNodes();
        TreeView funcTree = (TreeView)this.getView().getControl(FUNCTREE);
        funcTree.deleteAllNodes();
    }

    /**
     * 切换薪酬项目 发出确认框
     *
     * @param changeSets
     */
    private void checkSalaryItemConfirmPage(ChangeData[] changeSets) {
        // 如果字段为空，提前返回
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String customValue = "";
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CHANGE_SALARYITEM_CONFIRMCALLBACK);
        ChangeData changeData = changeSets[0];
        Object oldValue = changeData.getOldValue();
        // Picking a salary item when none was set reloads at once with no prompt, since there is
        // nothing to lose.
        if (oldValue == null) {
            this.reloadFormulaConfig();
            return;
        }
        // The old salary item id travels as the dialog's custom value, so a cancel in
        // confirmCallBack can put it back.
        customValue = String.valueOf(((DynamicObject)oldValue).getLong("id"));
        this.getView()
            .showConfirm(
                ResManager.loadKDString("切换后，将清空公式体内容。是否切换？", "FormulaSettingEdit_3", SWC_HSAS_FORMPLUGIN), "",
                MessageBoxOptions.OKCancel, null, callBackListener, null, customValue);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // The salary item key is handed to AreaHelper for area type and country changes; going by
        // the dialog text, it is the field those confirmations clear.
        String[] keys = new String[] {FIELD_SALARYITEM};
        switch (callBackId) {
            case CHANGE_AREATYPE_CONFIRMCALLBACK:
                // AreaHelper handles the dialog result first; the editor and trees are then reset
                // only when the user did not cancel.
                AreaHelper.confirmAfterModifyAraeType(event, this.getModel(), this.getView(), keys, null);
                this.clearFormulaCongfig(event);
                this.clearItemTree(event);
                break;
            case CHANGE_COUNTRY_CONFIRMCALLBACK:
                AreaHelper.confirmAfterModifyCountry(event, this.getModel(), this.getView(), keys, null);
                this.clearFormulaCongfig(event);
                this.clearItemTree(event);
                break;
            case CHANGE_SALARYITEM_CONFIRMCALLBACK:
                // On cancel the old salary item is restored between beginInit and endInit, so
                // propertyChanged does not fire and raise the dialog again.
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    String customVaule = event.getCustomVaule();
                    this.getModel().beginInit();
                    this.getModel().setValue("salaryitem", Long.valueOf(customVaule));
                    this.getModel().endInit();
                    this.getView().updateView(FIELD_SALARYITEM);
                    return;
                }
                // On confirm the data is fetched again and the editor emptied; if the salary item
                // is now null, both trees are emptied as well.
                this.reloadFormulaConfig();
                Object salaryItem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
                if(salaryItem == null){
                    this.clearItemTreeAndFuncTree();
                }
                break;
            case CHANGE_USETYPE_CONFIRMCALLBACK:
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    String customVaule = event.getCustomVaule();
                    this.getModel().beginInit();
                    // On cancel the old usetype is restored silently, in the same way as the
                    // salary item.
                    this.getModel().setValue("usetype", customVaule);
                    this.getModel().endInit();
                    this.getView().updateView("usetype");
                    return;
                }
                this.clearValueByUseType();
                String useType=this.getModel().getDataEntity().getString("usetype");
                // After a confirmed switch to usetype "0", both trees are emptied once
                // clearValueByUseType has reloaded them.
                if(SWCStringUtils.equals("0", useType)){
                    this.clearItemTreeAndFuncTree();
                }
                break;
            default:
                break;
        }
    }

    private void checkUseTypeConfirmPage(ChangeData[] changeSets) {
        // 如果字段为空，提前返回
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String orignalExp = (String)this.getModel().getValue(ORIGINALEXP);
        Object salaryItem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
        String areaType = (String)this.getModel().getDataEntity().get(FIELD_AREATYPE);
        DynamicObject countryObj = this.getModel().getDataEntity().getDynamicObject(FIELD_COUNTRY);
        // Area type "2" with no country switches usetype without asking and empties both trees.
        if(SWCStringUtils.equals("2",areaType) && countryObj == null){
            this.clearValueByUseType();
            this.clearItemTreeAndFuncTree();
            return;
        }
        // With no salary item and an empty expression there is nothing to lose: switch without
        // asking, and empty the trees when the new usetype is "0".
        if(salaryItem == null && SWCStringUtils.isEmpty(orignalExp)){
            this.clearValueByUseType();
            if(SWCStringUtils.equals("0", (String)changeSets[0].getNewValue())){
                this.clearItemTreeAndFuncTree();
            }
            return;
        }
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(CHANGE_USETYPE_CONFIRMCALLBACK);
        ChangeData changeData = changeSets[0];
        // The old usetype string is passed as the dialog's custom value for confirmCallBack to
        // restore on cancel.
        String oldValue = (String)changeData.getOldValue();
        this.getView().showConfirm(
            ResManager.loadKDString("切换后，将清空计算公式内容。是否切换？", "FormulaSettingEdit_35", SWC_HSAS_FORMPLUGIN), "",
            MessageBoxOptions.OKCancel, null, callBackListener, null, oldValue);
    }

    private void clearValueByUseType() {
        String useType = (String)this.getModel().getValue("usetype");
        // Usetype "1" clears the salary item without firing change events, then hides it and drops
        // its mandatory flag.
        if (SWCStringUtils.equals(useType, "1")) {
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_SALARYITEM, null);
            this.getModel().endInit();
            this.getView().updateView(FIELD_SALARYITEM);
            this.getView().setVisible(Boolean.FALSE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit)this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(false);
        } else {
            // Any other usetype shows the salary item and makes it mandatory again but keeps its
            // value.
            this.getView().setVisible(Boolean.TRUE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = (FieldEdit)this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(true);
        }
        // Both branches end by reloading the formula data for the new usetype.
        this.reloadFormulaConfig();
    }
    
    /**
     * 清除缓存并重新加载公式配置
     */
    private void reloadFormulaConfig() {
        SWCPageCache pageCache=new SWCPageCache(this.getView());
        // Both usetype-suffixed entries and the bare key are dropped, so the next fetch reloads
        // whatever the usetype is now.
        pageCache.remove(CACHE_ALLDATA + "1");
        pageCache.remove(CACHE_ALLDATA + "0");
        pageCache.remove(CACHE_ALLDATA);
        pageCache.remove(CLOSEFLAG);
        pageCache.remove(NOT_INIT_EDITOR_FLAG);
        // The searches disabled in beforeBindData are enabled again, together with removing the
        // not-initialized flags.
        this.getView().setEnable(Boolean.TRUE, new String[] {"searchap", "searchfunc"});
        // isInit false makes the editor start empty, and originalexp is then cleared in the model
        // to match it.
        this.initFormulaConfigParams(this.getModel().getDataEntity(), false);
        this.getModel().setValue(ORIGINALEXP, "");
    }

    /**
     * 清空左侧薪酬项目树的节点
     *
     * @param event
     */
    private void clearItemTree(MessageBoxClosedEvent event) {
        // Cancel keeps the trees; confirm empties both trees.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        this.clearItemTreeAndFuncTree();
    }

    /**
     * 重新加载计算工具树
     */
    private void clearDataGradeTreeNode() {
        // Fetches the data again for the current record and rebuilds only the calculation tools
        // tree; the item tree is left alone.
        DynamicObject formulaObj = this.getModel().getDataEntity();
        Map<String,Map<String,Map<String,Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(),formulaObj);
        initCalculateToolsTree(dataMap);
    }

    /**
     * 清空原始公式编辑器
     *
     * @param event
     */
    private void clearFormulaCongfig(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // After a confirmed area or country switch the editor is emptied and set read-only, unlike
        // reloadFormulaConfig, which leaves it editable.
        this.setFormulaEditorValue("", true);
    }

    /**
     * 适用区域和国家/地区发出确认框
     *
     * @param changeSets
     * @param isAraeType
     */
    private void checkConfirmPage(ChangeData[] changeSets, Boolean isAraeType) {
        Object salaryitem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
        // With no salary item chosen, no dialog is needed: the area controls are updated and the
        // trees are either rebuilt or emptied right away.
        if (null == salaryitem) {
            AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
            String useType = this.getModel().getDataEntity().getString("usetype");
            DynamicObject countryObj = this.getModel().getDataEntity().getDynamicObject(FIELD_COUNTRY);
            if (isAraeType) {
                // An area type change to "1" rebuilds the data when usetype is not "0" and empties
                // the trees when it is; any other new area type empties them if no country is set.
                if (SWCStringUtils.equals("1", String.valueOf(changeSets[0].getNewValue()))) {
                    if (SWCStringUtils.equals("0", useType)) {
                        this.clearItemTreeAndFuncTree();
                    } else {
                        this.reloadFormulaConfig();
                    }
                } else if (countryObj == null) {
                    this.clearItemTreeAndFuncTree();
                }
            } else {
                // A country change empties the trees when the country is cleared or usetype is
                // "0", and rebuilds them otherwise.
                if (countryObj == null) {
                    this.clearItemTreeAndFuncTree();
                } else {
                    if (SWCStringUtils.equals("0", useType)) {
                        this.clearItemTreeAndFuncTree();
                    } else {
                        this.reloadFormulaConfig();
                    }
                }
            }
            return;
        }
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String customValue = "";
        ConfirmCallBackListener callBackListener = null;
        String callBack = "";
        if (isAraeType) {
            callBack = CHANGE_AREATYPE_CONFIRMCALLBACK;
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                // For an area type change the old value is passed as a string; it stays "" when
                // there was none.
                customValue = (String)changeData.getOldValue();
            }
        } else {
            callBack = CHANGE_COUNTRY_CONFIRMCALLBACK;
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                DynamicObject country = (DynamicObject)oldValue;
                Object countryId = country.get("id");
                // For a country change the old country id is passed as text; it stays "" when no
                // country was set before.
                customValue = String.valueOf(countryId);
            }
        }
        // The dialog's callback id tells confirmCallBack which AreaHelper routine to run when the
        // dialog closes.
        callBackListener = new ConfirmCallBackListener(callBack);
        this.getView()
            .showConfirm(
                ResManager.loadKDString("切换后，将清空“薪酬项目”。是否切换？", "FormulaSettingEdit_1", SWC_HSAS_FORMPLUGIN), "",
                MessageBoxOptions.OKCancel, null, callBackListener, null, customValue);
    }

    /**
     * 格式化公式表达式
     *
     * @param originalExp
     * @return
     * @throws Exception
     */
    private String doFormatFormulaExp(String originalExp) throws Exception {
        FormulaSplitHelper formulaSplitHelper = new FormulaSplitHelper();
        // Comments in the expression are kept as nodes, so formatting preserves them.
        List<OriginalNode> nodes = formulaSplitHelper.getOriginalNodesWithComment(originalExp);
        return FormulaFormatHelper.formatFormula(nodes);
    }

    /**
     * 选中薪酬项目字段 过滤适用域
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case FIELD_SALARYITEM:
                DynamicObject formula = this.getModel().getDataEntity();
                // If the area check fails on the current record, the lookup is cancelled and the
                // user is asked to pick a country first.
                boolean checkArea = AreaHelper.checkArea(formula);
                if (!checkArea) {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“薪酬项目”。",
                        "FormulaSettingEdit_0", SWC_HSAS_FORMPLUGIN));
                    return;
                }
                List<QFilter> qFilters = new ArrayList<QFilter>(10);
                MainEntityType billEntityType = this.getModel().getDataEntityType();
                String mainOrgProp = billEntityType.getMainOrg();
                // Filters are built only when the entity has a main org property and that org is
                // set; otherwise an empty filter list is set on the lookup.
                if (StringUtils.isNotBlank(mainOrgProp)) {
                    DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(mainOrgProp);
                    if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                        long orgID = (Long)mainOrgObj.getPkValue();
                        IBaseDataService baseDataService = this.getModel()
                            .getService(IBaseDataService.class);
                        // Limits salary items to the base data visible to the main org.
                        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                        qFilters.add(qFilter);
                        // The area filter uses the record's country id and area type and is added
                        // only when AreaHelper returns one.
                        QFilter areaFilter = AreaHelper.addAreaFilter(formula.getLong("country.id"),
                            formula.getString(FIELD_AREATYPE));
                        if (null != areaFilter) {
                            qFilters.add(areaFilter);
                        }
                    }
                }
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // The built list replaces the lookup's list filters.
                showParameter.getListFilterParameter().setQFilters(qFilters);
                break;
            default:
                break;
        }
    }
}
