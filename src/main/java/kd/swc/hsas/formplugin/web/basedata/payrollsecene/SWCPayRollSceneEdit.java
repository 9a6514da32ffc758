/*
 * Runs the edit form of a payroll scene. It filters F7 lookups by the chosen org and country, and
 * it shows, hides, locks or clears fields tied to payslips, the after-calculation scheme, retro
 * and attendance. It also manages named rule groups. The groups live as a JSON list of
 * SceneGroupVO in the groupcontent field, and chooseindex holds the index of the group on screen.
 * updateRuleAp redraws the group panel and loads the chosen group's rules into the entryentity
 * grid, and setEntryToGroupContent writes the grid back into that group, so the two must stay in
 * step. A row's calbordermulbd items are editable only while its attachcondition is "1". Turning
 * the condition off stashes the items in the page cache under the row's salary calc style, so
 * turning it back on can restore them.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCEntryEntityCopyUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;

/**
 * Description: 薪资核算场景编辑态插件
 */

public class SWCPayRollSceneEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, EntryGridBindDataListener, EntryGridSetRowDataListener {
    /**
     * 核算项目缓存键
     */
    private static final String CACHE_BIZ_DATA_ID_SET = "bizDataIdSetCache";
    /**
     * 工具栏操作
     */
    private static final String ADD_SALARY_CAL_STYLE = "add_salary_cal_cstyle";
    /**
     * 工具栏操作
     */
    private static final String DELETE_ENTRY = "deleteentry";

    /**
     * Operation key for adding a group. It is also the close-callback action id, so closedCallBack
     * can route the dialog result to addGroup.
     */
    private static final String ADD_GROUP = "donothing_addgroup";

    /**
     * Operation key for renaming or re-indexing the current group, and the callback id that routes
     * the dialog result to modifyGroup.
     */
    private static final String MODIFY_GROUP = "donothing_modifygroup";

    /**
     * Operation key that removes the group on screen through delGroup.
     */
    private static final String DEL_GROUP = "donothing_delgroup";

    /**
     * Field holding the index of the group on screen. A value of 0 means no group has been chosen
     * yet, and beforeBindData then picks the lowest index.
     */
    private static final String KEY_CHOOSEINDEX = "chooseindex";

    /**
     * Field holding the JSON list of groups. getGroups parses it afresh on every call, so a change
     * to a group lasts only once the list is serialised back with setValue.
     */
    private static final String KEY_GROUPCONTENT = "groupcontent";

    /**
     * Used only to log a failure while serialising the selected biz item ids in
     * openAllBizItemView.
     */
    private static final Log LOGGER = LogFactory.getLog(SWCPayRollSceneEdit.class);

    /**
     * Wires the form's events. F7 filtering covers the listed fields, and clicks cover
     * calbordermulbd and the add-style and delete-row toolbar keys. Bind and set-row listeners on
     * the entry grid make entryGridBindData and entryGridSetRowData run for this plugin.
     */
    @Override
    public void registerListener(EventObject event){
        super.registerListener(event);
        //设置字段的过滤逻辑
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this, new String[] {
                "periodtype",
                "calrule",
                "callistrule",
                "calbordermulbd",
                "salaryslipview",
                "callistview",
                "schemeaftercal",
                "genbizdata",
                "targetscene"});
        //注册点击监听
        this.addClickListeners("calbordermulbd");
        addClickListeners(ADD_SALARY_CAL_STYLE);

        addClickListeners(DELETE_ENTRY);
        // 获取薪资分录列表控件
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        // 注册分录单元格填值事件
        entryGrid.addSetRowDataListener(this);
    }

    /**
     * Sets up the loaded bill in order: payslip fields, after-calc scheme, retro fields,
     * attendance fields, then the rule group panel and grid. Each step may call setValue, which is
     * why the dirty flag is reset afterwards.
     */
    @Override
    public void beforeBindData(EventObject event){
        super.beforeBindData(event);
        // Payslip fields follow the stored lssuepayslip flag.
        Boolean visible = (Boolean) getModel().getDataEntity(true).getBoolean("lssuepayslip");
        this.setSalSlipInfoVisible(visible);
        // With init true, the stored scheme and calc rule are kept rather than cleared, and the
        // stored scheme alone decides whether genbizdata shows.
        initSchemeAfterCal(true);
        initRetroField(true);
        // The init helpers above write values, so reset the flag here or a freshly opened bill
        // would look modified.
        this.getModel().setDataChanged(false);
        Boolean isEnableAtt = (Boolean) this.getModel().getValue("isenableatt");
        // If attendance is already on, the field always stays visible, so a saved setting can
        // still be seen. Otherwise it shows only when isEnableWtcInte returns true.
        if (isEnableAtt) {
            this.getView().setVisible(isEnableAtt, new String[]{"isenableatt"});
        } else {
            boolean enableWtcInte = isEnableWtcInte();
            this.getView().setVisible(enableWtcInte, new String[]{"isenableatt"});
        }
        setMatchAttPeriodVisible();

        //规则分组动态显示
        List<SceneGroupVO> groups = getGroups();
        // Groups are sorted by index, so the first element is the one with the lowest index.
        List<SceneGroupVO> sortRules = groups.stream().sorted(Comparator.comparingInt(SceneGroupVO::getIndex)).collect(Collectors.toList());
        if (sortRules.size() > 0) {
          // No group chosen yet, so the lowest index is taken. For example, stored groups with
          // indexes 3 and 1 give chooseindex 1.
          int chooseIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
          if (chooseIndex == 0) {
              this.getModel().setValue(KEY_CHOOSEINDEX, sortRules.get(0).getIndex());
          }
          this.updateRuleAp();
        } else {
            //创建默认的规则分组
            SceneGroupVO vo = new SceneGroupVO();
            vo.setIndex(1);
            vo.setName(ResManager.getLocaleString("默认规则", "SWCPayRollSceneEdit_1", "swc-hsas-formplugin"));
            groups.add(vo);
            this.getModel().setValue(KEY_CHOOSEINDEX, vo.getIndex());
            this.getModel().setValue(KEY_GROUPCONTENT, JSON.toJSONString(groups));
            this.updateRuleAp();
        }
        // Group loading and default creation call setValue, so the dirty flag is cleared a second
        // time.
        this.getModel().setDataChanged(false);
        // Applies the per-row enable state of calbordermulbd to the rows loaded above.
        lockBizDataCellIfNeeded(null);
    }

    /**
     * Locks the common fields through the scene service each time a view is attached to this
     * plugin.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        //设置公共字段的只读逻辑
        SWCPayRollSceneService.createInstance().lockCommonFields(this.getView());
    }

    /**
     * A new bill may already carry default rows, so their item cells are enabled or disabled by
     * attachcondition before the grid is redrawn.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        lockBizDataCellIfNeeded(null);
        this.getView().updateView("entryentity");
    }

    /**
     * Runs when the plugin starts. If the view has a page cache, the flag stored there keeps
     * setRowDataByNumber from adding rows. entryGridSetRowData also skips any row index at or past
     * the grid size.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        IPageCache pageCache = entryGrid.getView().getPageCache();
        if (pageCache != null) {
            // 设置setRowDataByNumber方式赋值不自动添加数据行
            pageCache.put("BOS.setRowDataByNumberAutoAddRow", Boolean.FALSE.toString());
        }
    }

    /**
     * Reacts to field edits. Only the first change entry is tested for null. The attachcondition
     * case walks every entry, so a batch edit over several rows handles each row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        if (!SWCArrayUtils.isEmpty(args.getChangeSet())) {
            ChangeData changeData = args.getChangeSet()[0];
            if (changeData == null) {
                return;
            } else {
                switch (key) {
                    //页签属性改变
                    case "org":
                    case "country":
                        // Changing org or country may clear dependent fields, the grid and every
                        // group's rules; see clearInfoIfCountryAndOrgChanged.
                        clearInfoIfCountryAndOrgChanged(key, changeData);
                        break;
                    case "attachcondition": {
                        boolean update = false;
                        // Each changed row stashes or restores its items by its new condition. Row
                        // enable states are reapplied only if at least one entry was handled.
                        for (ChangeData data : args.getChangeSet()) {
                            if (data != null) {
                                update = true;
                                this.updateMultiBizDataEntryViewList(data);
                            }
                        }
                        if (update) {
                            this.lockBizDataCellIfNeeded(null);
                        }
                        this.getView().updateView("entryentity");
                        break;
                    }
                    case "lssuepayslip": {
                        // TRUE.equals treats a null new value as unchecked, so the payslip fields
                        // are hidden.
                        Boolean visible = Boolean.TRUE.equals(changeData.getNewValue());
                        this.setSalSlipInfoVisible(visible);
                        break;
                    }
                    //启用考勤匹配按钮的变更事件
                    case "isenableatt":
                        setMatchAttPeriodVisible();
                        break;
                    case "aftercaltype":
                        initSchemeAfterCal(false);
                        break;
                    case "schemeaftercal":
                        //计算后事务默认是否生成数据
                        changeGenbizdataVisible();
                        break;
                    case "isenableretro":
                        //启用回溯
                        initRetroField(false);
                        break;
                    case "isothersceneretro": {
                        //是否回溯其他场景
                        Boolean isOtherSceneRetro = Boolean.TRUE.equals(changeData.getNewValue());
                        // When the user turns off retro to other scenes, targetscene is hidden,
                        // made optional and emptied, and the switch leaves here early.
                        if (!isOtherSceneRetro) {
                            this.getView().setVisible(Boolean.FALSE, "targetscene");
                            this.setFieldMustInput(false, "targetscene");
                            this.cleanField("targetscene");
                            break;
                        }
                        this.getView().setVisible(Boolean.TRUE, "targetscene");
                        this.setFieldMustInput(true, "targetscene");
                        break;
                    }
                    default:
                        break;
                }
            }
            //规则相关字段变化时同步到分组内容
            if ("salarycalcstyle".equals(key) || "attachcondition".equals(key) || "calbordermulbd".equals(key) || "callistrule".equals(key)) {
                // Any edit to a rule field copies the grid into the current group. This keeps
                // groupcontent current, because switching groups reloads the grid from it and
                // would otherwise drop the edits.
                this.setEntryToGroupContent();
            }
        }
    }

    /**
     * Rebuilds the current group's rules from the grid in grid order, replacing its old rules
     * entirely, and stores the current callistrule id with the group. The group is found by
     * chooseindex. If no group matches, the list is re-serialised unchanged. For example, with
     * chooseindex 2, groups [1, 2] and three grid rows, group 2 gets three rules and group 1 is
     * untouched.
     */
    private void setEntryToGroupContent() {
        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        List<SceneGroupVO> groups = this.getGroups();
        SceneGroupVO group = groups.stream().filter(o ->o.getIndex() == currentRowIndex).findAny().orElse(null);
        if (group != null) {
            //取出核算结果配置器
            DynamicObject calListRule = getModel().getDataEntity().getDynamicObject("callistrule");
            // The full entity is read so the rows include their calbordermulbd collections.
            DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            group.setCalListRuleId(calListRule != null ? calListRule.getLong("id") : null);
            List<SceneRuleVO> rules = new ArrayList<>(10);
            for(DynamicObject entry : entryColl) {
                SceneRuleVO rule = new SceneRuleVO();
                rule.setAttachcondition(entry.getString("attachcondition"));
                rule.setCalcstyle(entry.getLong("salarycalcstyle.id"));
                DynamicObjectCollection mulbizItems = entry.getDynamicObjectCollection("calbordermulbd");
                if (mulbizItems != null) {
                    // Each item row stores its base data id in fbasedataid_id, and only those ids
                    // are kept in the rule.
                    List<Long> bizItems = mulbizItems.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                    rule.setBizItems(bizItems);
                }
                rules.add(rule);
            }
            group.setRules(rules);
        }
        // Written back every time so later reads of groupcontent see the change.
        this.getModel().setValue(KEY_GROUPCONTENT, JSON.toJSONString(groups));
    }

    /**
     * Handles toolbar and save operations before they run. Cancelling the args stops the
     * operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            case ADD_SALARY_CAL_STYLE:
                List<String> fieldList = Arrays.asList("org", "country");
                // Salary calc styles are filtered by org and country, so both must be set first.
                // If one is missing, a tip is shown and the operation stops.
                if (checkFieldInValid(fieldList)) {
                    args.setCancel(true);
                    return;
                }
                // The style list opens here, before the operation runs. Its result comes back
                // through the "hsas_salarycalcstyle" callback into updateEntryEntity.
                openSalaryCalStyleBaseView();
                break;
            case DELETE_ENTRY:
                // Runs before the rows are deleted, so the selected rows' items can still be read
                // and stashed by style.
                deleteCache(args);
                break;
            case "changesave":
            case "save":
            case "submit":
            case "donothing_confirmchange":
            case "auditconfirmchange":
            case "confirmchangenoaudit": {
                //设置isDetail选项
                OperateOption option = formOperate.getOption();
                // Every save, submit and change-confirm operation carries the option variable
                // isDetail set to "true".
                option.setVariableValue("isDetail", Boolean.TRUE.toString());
                break;
            }
            case ADD_GROUP :
                showAddGroupForm();
                break;
            case MODIFY_GROUP:
                showModiyGroupForm();
                break;
            case DEL_GROUP :
                delGroup();
                break;
            default:
        }
    }

    /**
     * Opens the group dialog for the group on screen. It passes every existing index, the group's
     * name as JSON and its index. The result goes to modifyGroup through the MODIFY_GROUP
     * callback. If no group matches chooseindex, no dialog opens.
     */
    private void showModiyGroupForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addrulegroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //回调
        parameter.setCloseCallBack(new CloseCallBack(this, MODIFY_GROUP));

        List<SceneGroupVO> groups = this.getGroups();
        List<Integer> indexs = groups.stream().map(SceneGroupVO::getIndex).collect(Collectors.toList());
        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        SceneGroupVO group = groups.stream().filter(o -> o.getIndex() == currentRowIndex).findAny().orElse(null);
        if (group != null) {
            parameter.setCustomParam("indexs", indexs);
            parameter.setCustomParam("name", JSON.toJSONString(group.getName()));
            parameter.setCustomParam("index", group.getIndex());

            this.getView().showForm(parameter);
        }

    }

    /**
     * Opens the same group dialog empty, passing the existing indexes. Its result goes to addGroup
     * through the ADD_GROUP callback.
     */
    private void showAddGroupForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_addrulegroup");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //回调
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_GROUP));

        List<SceneGroupVO> groups = this.getGroups();
        List<Integer> indexs = groups.stream().map(SceneGroupVO::getIndex).collect(Collectors.toList());
        parameter.setCustomParam("indexs", indexs);

        this.getView().showForm(parameter);
    }
    /**
     * Removes the group on screen and shows another one.
     */
    private void delGroup() {
        //删除当前组

        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        List<SceneGroupVO> groups = this.getGroups();
        // A lone group cannot be deleted, so this path never empties the list.
        if (groups.size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("“规则分组”不允许为空，请至少维护一组规则。", "SWCPayRollSceneEdit_2", "swc-hsas-formplugin"));
            return;
        }
        // Removes every group whose index equals chooseindex.
        groups.removeIf(o -> o.getIndex() == currentRowIndex);
        this.getModel().setValue(KEY_GROUPCONTENT, JSON.toJSONString(groups));
        // Picks the first group in stored order, not the lowest index. It falls back to 0 only if
        // the list ends up empty.
        this.getModel().setValue(KEY_CHOOSEINDEX, groups.size() > 0 ? groups.get(0).getIndex() : 0);

        // Redraws the panel and replaces the deleted group's rows with the newly chosen group's
        // rules.
        this.updateRuleAp();
    }

    /**
     * Narrows or replaces the lookup for each field, using the common filter from the scene
     * service plus field-specific conditions. Cancelling the event stops the standard lookup list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
        switch (name) {
            case "calrule": {
                List<String> fieldList = Arrays.asList("org", "country");
                if (checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject data = this.getModel().getDataEntity();
                String afterCalType = data.getString("aftercaltype");
                QFilter afterCalTypeFilter = null;
                // The calc rule must match the scene's after-calc type: "1" filters on "1", and
                // any other value, empty included, filters on "2".
                if ("1".equals(afterCalType)) {
                    afterCalTypeFilter = new QFilter("aftercaltype", "=", "1");
                } else {
                    afterCalTypeFilter = new QFilter("aftercaltype", "=", "2");
                }
                QFilter filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", "country", name);
                //给F7添加过滤条件
                beforeF7SelectEvent.addCustomQFilter(filter);
                beforeF7SelectEvent.addCustomQFilter(afterCalTypeFilter);
                break;
            }
            case "periodtype":
            case "salaryslipview": {
                List<String> fieldList = Arrays.asList("org", "country");
                if (checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", "country", name);
                //给F7添加过滤条件
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            }

            case "callistview":
            case "callistrule": {
                List<String> fieldList = Collections.singletonList("org");
                if (checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // These two lookups need only the org, so no country field is passed to the common
                // filter.
                QFilter filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", null, name);
                //给F7添加过滤条件
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            }
            case "calbordermulbd": {
                List<String> fieldList = Arrays.asList("org", "country");
                if (checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Reads the current row's chosen items, since the value belongs to the focused
                // grid row.
                DynamicObjectCollection bizItems = (DynamicObjectCollection) this.getView().getModel().getValue("calbordermulbd");
                // Collects the ids of the items already chosen so the custom dialog can preselect
                // them.
                Set<Long> selectedBizItemIdSet = bizItems.stream()
                        .map(bizItem -> bizItem.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // A custom dialog replaces the standard list. The event is then cancelled, and the
                // dialog's result returns through the "hsas_sencebizitemf7" callback.
                openAllBizItemView(selectedBizItemIdSet);
                beforeF7SelectEvent.setCancel(true);
                break;
            }
            case "schemeaftercal":
            case "genbizdata": {
                List<String> fieldList = Collections.singletonList("org");
                if (checkFieldInValid(fieldList)) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter filter = sceneService.getCommonQFilter(this.getModel().getDataEntity(), "org", "country", name);
                // 排除通用的核算后事务方案
                if (SWCStringUtils.equals("schemeaftercal", name)) {
                    // Leaves out the common scheme, which initSchemeAfterCal fills in and locks by
                    // itself when aftercaltype is "1".
                    filter.and("id", "!=", SWCPayRollSceneConstant.COMMON_SCHEME_ID);
                }
                // Only org was checked above, but this filter also needs the country. With no
                // country, a tip has been shown and the lookup is cancelled.
                QFilter countryFilter = this.getCountryFilter();
                if (countryFilter == null) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 加入国家过滤
                beforeF7SelectEvent.addCustomQFilter(filter);
                beforeF7SelectEvent.addCustomQFilter(countryFilter);
                break;
            }
            case "targetscene": {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                Object boid = this.getModel().getValue("boid");
                boolean isOtherSceneReetro = dataEntity.getBoolean("isothersceneretro");
                if (isOtherSceneReetro) {
                    // Leaves out the scene's own boid, so a scene cannot pick itself as the target
                    // of retro.
                    QFilter sceneFilter = new QFilter("id", "!=", boid);
                    beforeF7SelectEvent.addCustomQFilter(sceneFilter);
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * Sets up the retro fields. With init true (while binding), stored values are shown as they
     * are. With init false (after a user toggle), defaults are applied.
     */
    private void initRetroField(boolean init) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isEnableRetro = dataEntity.getBoolean("isenableretro");
        if (!isEnableRetro) {//不启用回溯
            this.getView().setVisible(Boolean.FALSE,  "isothersceneretro", "targetscene", "retrotasktype");
            // During binding, must-input is not turned off when retro is disabled. It is turned
            // off only after a user toggle.
            if (!init) {
                this.setFieldMustInput(false, "isothersceneretro", "targetscene", "retrotasktype");
            }
            // The resets are wrapped in beginInit and endInit, and the controls are then refreshed
            // by hand.
            this.getModel().beginInit();
            this.getModel().setValue("isothersceneretro", Boolean.FALSE);
            this.getModel().setValue("targetscene", null);
            this.getModel().setValue("retrotasktype", null);
            this.getModel().endInit();
            this.getView().updateView("isothersceneretro");
            this.getView().updateView("targetscene");
            this.getView().updateView("retrotasktype");
        } else {//启用回溯
            this.getView().setVisible(Boolean.TRUE, "isothersceneretro", "retrotasktype");
            this.setFieldMustInput(true, "isothersceneretro", "retrotasktype");
            // A user just turned retro on, so the fields get defaults: no retro to other scenes,
            // retrotasktype "1", and targetscene hidden.
            if (!init) {
                this.getModel().beginInit();
                this.getModel().setValue("isothersceneretro", Boolean.FALSE);
                this.getModel().setValue("retrotasktype", "1");
                this.getModel().endInit();
                this.getView().setVisible(Boolean.FALSE,  "targetscene");
                this.getView().updateView("isothersceneretro");
                this.getView().updateView("retrotasktype");
            } else {
                // While binding, targetscene follows the stored isothersceneretro flag, the same
                // way the propertyChanged case does.
                boolean isOtherSceneRetro = dataEntity.getBoolean("isothersceneretro");
                if (!isOtherSceneRetro) {//不需要回溯其他场景
                    this.getView().setVisible(Boolean.FALSE, "targetscene");
                    this.setFieldMustInput(false, "targetscene");
                    this.cleanField("targetscene");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "targetscene");
                    this.setFieldMustInput(true, "targetscene");
                }
            }
        }
    }
    /**
     * Sets each field to null and refreshes its control one by one.
     */
    private void cleanField(String... fields) {
        for (String field : fields) {
            this.getModel().setValue(field, null);
            this.getView().updateView(field);
        }
    }
    /**
     * Each key must name an edit field control, because the control is cast to FieldEdit.
     */
    private void setFieldMustInput(boolean mustInput, String... fields) {
        for (String field : fields) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(field);
            fieldEdit.setMustInput(mustInput);
        }
    }

    /**
     * Reapplies the enable state of every row whenever the grid rebinds, since a rebind draws the
     * cells afresh.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // 分录数据绑定完成时，按附加条件设置核算项目单元格是否可编辑
        lockBizDataCellIfNeeded(null);
    }

    /**
     * Handles values pasted or batch-set into the grid by row number. The changes to columnMap
     * decide which pasted values are written afterwards.
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // 获取填值的数据对应的列信息Map<列标识,List<Tuple<行号, 值>>>
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();
        // Nothing was pasted.
        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }
        // Pasted salary calc styles are dropped, so a row never changes its style this way.
        columnMap.remove("salarycalcstyle");
        // 对列信息按行转换
        // Map<行号, Map<列标识, 值>>
        Map<Integer, Map<String, Object>> customColumnMap = SWCEntryEntityCopyUtils.getRowColumnVal(columnMap);
        // Full entity, so rows carry their current attachcondition.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // Per-row writes are wrapped in beginInit and endInit, then the grid is refreshed below.
        this.getModel().beginInit();
        for (Map.Entry<Integer, Map<String, Object>> customColumnEntry : customColumnMap.entrySet()) {
            // Rows at or past the grid size are skipped, which matches the no-auto-add flag set in
            // initialize.
            if (customColumnEntry.getKey() != null && customColumnEntry.getKey() < entryEntity.size()) {
                Integer index = customColumnEntry.getKey();
                DynamicObject entity = entryEntity.get(index);
                Map<String, Object> cellsInCurrRow = customColumnEntry.getValue();
                // 获取赋值后行对应的附加条件
                Object attachCond = cellsInCurrRow.get("attachcondition");
                String attachConditionVal;
                // A pasted non-blank string wins. Otherwise the row keeps its current condition.
                if (!(attachCond instanceof String) || (attachConditionVal = ((String) attachCond).trim()).length() == 0){
                    attachConditionVal = entity.getString("attachcondition");
                }
                // 获取赋值后行对应附加条件是否选中
                Boolean hasBizData = "1".equals(attachConditionVal);
                // 根据hasBizData 规范化赋值后的附加条件的值
                attachConditionVal = hasBizData ? "1" : "0";
                // 附加条件未启用时，赋值后的选中的核算项目列表视为无效，进行清理
                if (!hasBizData) {
                    this.getModel().setValue("calbordermulbd", null, index);
                    // 保证后续粘贴板批量赋值后的核算项目不会重新赋值到工作表，干扰界面显示的值；
                    List<Tuple<Integer, Object>> bizDataTuples = columnMap.get("calbordermulbd");
                    // Drops this row's pasted item values so they are not written into a row whose
                    // items are disabled. For example, pasting items into row 2 while its
                    // condition is "0" leaves row 2 empty.
                    if (bizDataTuples != null && ! bizDataTuples.isEmpty()) {
                        // 移除当前行的数据
                        bizDataTuples.removeIf(bizDataTuple -> index.equals(bizDataTuple.item1));
                    }
                }
                // 将附加条件的赋值统一处理，避免当前界面展示的”附加条件”和单元格的值不一致
                this.getModel().setValue("attachcondition", attachConditionVal, (int) index);
                // 根据附加条件设置核算项目是否可编辑
                this.getView().setEnable(hasBizData, index, "calbordermulbd");
            }
        }
        // The grid is refreshed after every row has been handled.
        this.getModel().endInit();
        // After this refresh, every row's item cell is reapplied from its condition, not only the
        // rows pasted into.
        this.getView().updateView("entryentity");
        // 锁定需要锁定的行
        lockBizDataCellIfNeeded(null);
        // attachcondition was already written per row above. Removing the column keeps the pasted
        // value from being applied again.
        columnMap.remove("attachcondition");
    }

    /**
     * Routes dialog results by the action id given to each CloseCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A null result means the dialog closed without a choice, so nothing changes.
        if (returnData == null) {
            return;
        }

        switch (closedCallBackEvent.getActionId()) {
            case "hsas_salarycalcstyle":
                this.updateEntryEntity(returnData);
                break;
            case "hsbs_bizitem":
                // Only a list selection is used. Its primary keys become the items of the current
                // row.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
                    this.getView().getModel().setValue("calbordermulbd", collection.getPrimaryKeyValues());
                }
                break;
            case ADD_GROUP:
                // The group dialog returns a Map with an OrmLocaleValue under "name" and an
                // Integer under "index".
                this.addGroup((Map) returnData);
                break;
            case MODIFY_GROUP:
                this.modifyGroup((Map) returnData);
                break;
            case "hsas_sencebizitemf7":
                // The custom item dialog's return value is set on the current row's items as it
                // is.
                this.getView().getModel().setValue("calbordermulbd", returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // After rows are deleted, the grid has fewer rows, so the group's rules are rebuilt
            // from it.
            case DELETE_ENTRY :
                //删除分录后重新更新下规则数据
                this.setEntryToGroupContent();
                break;
            // After a save-like operation, the grid and panel are reloaded from groupcontent.
            case "changesave":
            case "save":
            case "submit":
            case "donothing_confirmchange":
            case "auditconfirmchange":
            case "confirmchangenoaudit": {
                //保存类操作后重新更新下规则数据
               this.updateRuleAp();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Finds the group by the current chooseindex before changing its index, then moves chooseindex
     * to the new index so the same group stays selected. For example, with current 2 and a
     * returned index 5, the group becomes 5 and chooseindex becomes 5. Its rules stay as they
     * were.
     */
    private void modifyGroup(Map groupData) {
        // The name is copied into a fresh LocaleString, which is the type the group stores.
        OrmLocaleValue localName = (OrmLocaleValue) groupData.get("name");
        LocaleString name = new LocaleString();
        name.putAll(localName);
        Integer index = (Integer) groupData.get("index");
        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        List<SceneGroupVO> groups = this.getGroups();
        SceneGroupVO group = groups.stream().filter(o -> o.getIndex() == currentRowIndex).findAny().orElse(null);
        if (group != null) {
            group.setName(name);
            group.setIndex(index);
            this.getModel().setValue(KEY_CHOOSEINDEX, index);
            this.getModel().setValue(KEY_GROUPCONTENT, JSON.toJSONString(groups));
            this.updateRuleAp();
        }
    }

    /**
     * Appends a group with no rules and selects it at once. updateRuleAp then empties the grid.
     * The earlier group's edits are already in groupcontent, because each edit is synced by
     * propertyChanged.
     */
    private void addGroup(Map groupData) {
        OrmLocaleValue localName = (OrmLocaleValue) groupData.get("name");
        LocaleString name = new LocaleString();
        name.putAll(localName);
        Integer index = (Integer) groupData.get("index");
        List<SceneGroupVO> groups = this.getGroups();
        SceneGroupVO group = new SceneGroupVO();
        group.setName(name);
        group.setIndex(index);
        group.setRules(new ArrayList<>(10));
        groups.add(group);
        this.getModel().setValue(KEY_GROUPCONTENT, JSON.toJSONString(groups));
        // chooseindex is set after groupcontent, so updateRuleAp finds the new group as the one on
        // screen.
        this.getModel().setValue(KEY_CHOOSEINDEX, index);

        this.updateRuleAp();
    }

    /**
     * Redraws the group panel from scratch: one clickable row per group, sorted by index. Only for
     * the group on screen, it also reloads the grid and callistrule from the stored rules.
     */
    private void updateRuleAp() {

        // Vertical container that replaces the "rulegroupsap" control's metadata at the end.
        FlexPanelAp rulegroupsap = new FlexPanelAp();
        rulegroupsap.setKey("rulegroupsap");
        rulegroupsap.setDirection("column");
        rulegroupsap.setJustifyContent("flex-start");
        rulegroupsap.setAlignItems("stretch");
        rulegroupsap.setGrow(0);
        rulegroupsap.setWrap(false);

        List<SceneGroupVO> groups = this.getGroups();
        int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
        List<SceneGroupVO> sortRules = groups.stream().sorted(Comparator.comparingInt(SceneGroupVO::getIndex)).collect(Collectors.toList());
        for (SceneGroupVO rule : sortRules) {
            FlexPanelAp panelAp = new FlexPanelAp();
            panelAp.setGrow(0);
            // The key carries the group index. click and onGetControl read it back by splitting on
            // "_", so "rulegroupsap_3" gives 3.
            panelAp.setKey("rulegroupsap_" + rule.getIndex());
            panelAp.setHeight(new LocaleString("50px"));
            panelAp.setDirection("row");
            panelAp.setWrap(false);
            panelAp.setShrink(0);
            panelAp.setJustifyContent("flex-start");
            panelAp.setAlignItems("center");
            panelAp.setClickable(true);

            Style style = new Style();
            Border border = new Border();
            String borderStyle = "1px_solid_#e5e5e5";
            border.setRight(borderStyle);
            border.setBottom(borderStyle);
            style.setBorder(border);

            Padding padding = new Padding();
            padding.setLeft("20px");
            style.setPadding(padding);
            panelAp.setStyle(style);

            LabelAp labelAp = new LabelAp();
            labelAp.setName(rule.getName());
            labelAp.setKey("rulegroupname_" + rule.getIndex());
            panelAp.getItems().add(labelAp);

            panelAp.setBackColor("#f5f5f5");

            // The group on screen gets a left border in the theme colour, no right border, a white
            // background and a themed label, which sets it apart from the grey rows.
            if (currentRowIndex == rule.getIndex()) {
                border.setLeft("3px_solid_themeColor");
                border.setRight("");

                labelAp.setForeColor("themeColor");
                panelAp.setBackColor("#ffffff");

                // The whole reload runs between beginInit and endInit.
                AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
                model.beginInit();
                // Old rows are removed before the stored rules are added, so rows from the
                // previous group never mix in.
                model.deleteEntryData("entryentity");
                // Cleared first so a group with no stored id shows an empty rule.
                model.setValue("callistrule", null);
                Long calListRuleId = rule.getCalListRuleId();
                if (calListRuleId != null) {
                    this.getModel().setValue("callistrule", calListRuleId);
                }
                // Rows are created in one batch with style and condition. Items are a
                // multi-base-data collection, so they are set afterwards, row by row.
                TableValueSetter setter = new TableValueSetter();
                setter.addField("salarycalcstyle");
                setter.addField("attachcondition");
                List<SceneRuleVO> rules = rule.getRules();
                if (rules != null) {
                    for (SceneRuleVO sceneRuleVO : rules) {
                        setter.addRow(sceneRuleVO.getCalcstyle(), sceneRuleVO.getAttachcondition());
                    }
                    model.batchCreateNewEntryRow("entryentity", setter);
                    //按下标设置核算项目
                    for (int i = 0; i < rules.size(); i++) {
                        // Rule i is written to row i, which relies on the batch creating rows in
                        // rule order from 0.
                        model.setValue("calbordermulbd", rules.get(i).getBizItems().toArray(), i);
                    }
                }

                model.endInit();
                this.getView().updateView("entryentity");
                this.getView().updateView("callistrule");
            }
            rulegroupsap.getItems().add(panelAp);
        }

        // Sends the rebuilt panel to the client, replacing the earlier one.
        this.getView().updateControlMetadata("rulegroupsap", rulegroupsap.createControl());
    }

    /**
     * Returns a filter for records of the chosen country or with areatype "1". If no country is
     * set, it shows a tip and returns null.
     */
    private QFilter getCountryFilter() {
        DynamicObject country = (DynamicObject) this.getModel().getValue("country");

        if (country == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护国家/地区。", "SWCPayRollSceneEdit_0", "swc-hsas-formplugin"));
            return null;
        }

        QFilter filter = new QFilter("country", "=", country.getLong("id"));
        filter.or(new QFilter("areatype", "=", "1"));

        return filter;
    }

    /**
     * Sets up the after-calc scheme for the after-calc type. Type "1" forces the common scheme,
     * locks the field and shows the payslip section. Any other type unlocks the field, hides the
     * payslip section and clears the payslip values. With init false, the calc rule is cleared as
     * well.
     */
    private void initSchemeAfterCal(boolean init) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String afterCalType = dataEntity.getString("aftercaltype");

        if (SWCStringUtils.equals("1", afterCalType)) {
            // The common scheme is filled in even while binding, so a type "1" scene always shows
            // it.
            Long schemeAfterCal = SWCPayRollSceneConstant.COMMON_SCHEME_ID;
            this.getModel().setValue("schemeaftercal", schemeAfterCal);
            this.getView().setEnable(Boolean.FALSE, "schemeaftercal");

            changeGenbizdataVisible(schemeAfterCal);

            this.getView().setVisible(Boolean.TRUE, "salslipflex");

        } else {
            // Reads the stored scheme id, 0 when none is set, which then leaves the genbizdata
            // visibility as it is.
            long schemeAfterCalId = dataEntity.getLong("schemeaftercal.id");
            if (!init) {
                this.getModel().setValue("schemeaftercal", null);
            }

            changeGenbizdataVisible(schemeAfterCalId);

            this.getView().setEnable(Boolean.TRUE, "schemeaftercal");

            this.getView().setVisible(Boolean.FALSE, "salslipflex");

            // Without a payslip section, the payslip flag and its two fields are reset.
            this.getModel().setValue("lssuepayslip", Boolean.FALSE);
            this.getModel().setValue("releasesalaryslip", null);
            this.getModel().setValue("salaryslipview", null);
        }

        if (!init) {
            // The calc rule lookup filters by aftercaltype, so a rule chosen under the old type is
            // cleared when the user changes the type.
            this.getModel().setValue("calrule", null);
        }
        this.getView().updateView("schemeaftercal");
    }

    /**
     * An id of 0 means no scheme. Otherwise the scheme is loaded and genbizdata is shown exactly
     * when the scheme's own genbizdata flag is set.
     */
    private void changeGenbizdataVisible(Long schemeAfterCal) {
        if (schemeAfterCal == 0L) {
            return;
        }

        SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();

        DynamicObject schemeAfterCalObj = sceneService.getSchemeAfterCalObjById(schemeAfterCal);

        if (schemeAfterCalObj.getBoolean("genbizdata")) {
            this.getView().setVisible(Boolean.TRUE, "genbizdata");
        } else {
            this.getView().setVisible(Boolean.FALSE, "genbizdata");
        }
    }

    /**
     * Same visibility rule, but the flag is read from the scheme now held in the field, through
     * the reference path.
     */
    private void changeGenbizdataVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean genBizdata = dataEntity.getBoolean("schemeaftercal.genbizdata");

        if (genBizdata) {
            this.getView().setVisible(Boolean.TRUE, "genbizdata");
        } else {
            this.getView().setVisible(Boolean.FALSE, "genbizdata");
        }
    }

    /**
     * Clears dependent data when org or country really changes. It acts when either side is null
     * or the ids differ. For example, org id 10 replaced by another object with id 10 does
     * nothing.
     */
    private void clearInfoIfCountryAndOrgChanged(String propertyName, ChangeData changeData) {
        DynamicObject oldDyObj, newDyObj;
        // 新旧值有一个为空或者id不同时才清理数据
        if ((newDyObj = (DynamicObject) changeData.getNewValue()) == null
                || (oldDyObj = (DynamicObject) changeData.getOldValue()) == null
                || newDyObj.getLong("id") != oldDyObj.getLong("id")) {
            // Groups are read before clearing so their stored rules and ids can be reset as well.
            List<SceneGroupVO> groups = this.getGroups();
            // The result rule and view lookups filter by org, so only an org change clears them
            // and the rule id saved in every group.
            if ("org".equals(propertyName)) {
                IDataModel model = this.getModel();
                model.setValue("callistrule", null);
                model.setValue("callistview", null);
                if (groups != null) {
                    groups.forEach(groupVO -> groupVO.setCalListRuleId(null));
                }
            }

            // Common fields and the grid are wiped, and every group's rules are emptied. This
            // stops a later group switch from reloading rules picked under the old org or country.
            this.clearCommonData(groups);
            // Written back so the emptied groups last.
            this.getModel().setValue(KEY_GROUPCONTENT, JSON.toJSONString(groups));

            this.getView().updateView();
        }
    }

    /**
     * matchattperiod is visible and mandatory exactly when isenableatt is on.
     */
    private void setMatchAttPeriodVisible() {
        Boolean enableAtt = (Boolean) this.getModel().getValue("isenableatt");
        this.getView().setVisible(enableAtt, "matchattperiod");
        FieldEdit matchAttPeriodItem = (FieldEdit) this.getControl("matchattperiod");
        matchAttPeriodItem.setMustInput(enableAtt);
    }

    /**
     * Returns true, meaning input is missing, when the list is empty or a listed field is null or
     * a base data with id 0. It stops at the first such field and shows its tip.
     */
    private boolean checkFieldInValid(List<String> fieldList) {
        if (SWCListUtils.isEmpty(fieldList)) {
            return true;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (String field : fieldList) {
            Object dyObj;
            // Despite its name, hasInputted is true when the field is missing.
            boolean hasInputted = (dyObj = dataEntity.get(field)) == null
                    || (dyObj instanceof DynamicObject && ((DynamicObject) dyObj).getLong("id") == 0);
            if (hasInputted) {
                this.showMustInputInfoForPointKey(field);
                return true;
            }
        }
        return false;
    }


    /**
     * Called for each changed attachcondition row. Any new value other than "0", including null,
     * restores the stashed items, and "0" stashes and clears them.
     */
    private void updateMultiBizDataEntryViewList(ChangeData changeData) {
        // 缓存核算项目；如果是“是”则加载缓存，如果是否，就缓存核算项目
        // 获取当前行的DyObj
        DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
        // 是否启用核算项目
        Boolean enable = !"0".equals(changeData.getNewValue());
        // For example, "1" restores the items cached for this row's style, and "0" caches them and
        // empties the row.
        if (enable) {
            // 是 加载
            putLastValueIfExists(dynamicObject, changeData.getRowIndex());
        } else {
            // 否 缓存
            clearBizDataIfLocked(dynamicObject);
        }
    }

    /**
     * 是 加载缓存的核算项目值
     * @param currDyObj
     * @param currRowIndex
     */
    private void putLastValueIfExists(DynamicObject currDyObj, int currRowIndex) {
        // Looks up the stash under "bizDataIdSetCache,<style id>". For example, style 1001 gives
        // "bizDataIdSetCache,1001". The key is per style, so rows sharing a style share one stash.
        String lastBizDataJson = getView().getPageCache().get(CACHE_BIZ_DATA_ID_SET
                + "," + currDyObj.getLong("salarycalcstyle.id"));
        // Nothing was stashed for this style, so the row's current items are left as they are.
        if (lastBizDataJson == null) {
            return;
        }
        // The row is looked up again by index, and its item collection is edited in place.
        DynamicObjectCollection multiBizDataColl = getModel().getEntryRowEntity("entryentity",
                currRowIndex).getDynamicObjectCollection("calbordermulbd");
        // 清除当前分录的核算项目
        multiBizDataColl.clear();
        // 将存在缓存的核算项目添加到当前分录的核算项目
        JSONArray bizDataIdJsonArr = (JSONArray) JSON.parseObject(lastBizDataJson).get(CACHE_BIZ_DATA_ID_SET);
        // The JSON object holds one array under the same key. Each id becomes a new item row. The
        // cache entry stays, so toggling again restores the same set.
        bizDataIdJsonArr.forEach(bizDataId -> multiBizDataColl.addNew()
                .set("fbasedataid_id", bizDataId));
    }

    /**
     * 根据附加条件设置各行核算项目字段是否可编辑
     *
     * @param needLockRows
     *            未使用
     */
    private void lockBizDataCellIfNeeded(int[] needLockRows) {
        // Goes over every row, whatever the argument holds. Each row's seq is 1-based, so seq 3
        // sets the cell state of row index 2.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            // The item cell is enabled only when the condition is exactly "1".
            int seq = entry.getInt("seq") - 1;
            Boolean enable = "1".equals(entry.getString("attachcondition"));
            getView().setEnable(enable, seq, new String[] { "calbordermulbd" });
        }
    }

    private int[] needLockRows() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return null;
        }
        return entryEntity.stream()
                .filter(dyObj -> "0".equals(dyObj.getString("attachcondition")))
                .mapToInt(dyObj -> dyObj.getInt("seq") - 1)
                .toArray();
    }

    /**
     * 否 将核算项目加入缓存、并清空当前的核算项目
     * @param currDyObj 需要操作的当前行DyObj
     */
    private void clearBizDataIfLocked(DynamicObject currDyObj) {
        // Saves a row's items to the page cache under its style id, then empties the row's items.
        if (currDyObj == null) {
            return;
        }
        // 将核算项目加入缓存
        DynamicObjectCollection multiBizDataColl = currDyObj.getDynamicObjectCollection("calbordermulbd");
        // A row without items caches nothing, so an earlier stash for that style stays in place.
        if (SWCListUtils.isEmpty(multiBizDataColl)) {
            return;
        }
        // 获取所有的核算项目ID
        Set<Long> bizDataIdSet = multiBizDataColl.stream()
                .map(bizData -> bizData.getString("fbasedataid_id"))
                .map(Long::valueOf)
                .collect(Collectors.toSet());
        // The id set is wrapped in a JSON object under CACHE_BIZ_DATA_ID_SET, the shape
        // putLastValueIfExists reads back. A new stash for the same style overwrites the old one.
        JSONObject bizDataJson = new JSONObject();
        bizDataJson.put(CACHE_BIZ_DATA_ID_SET, bizDataIdSet);
        getView().getPageCache().put(CACHE_BIZ_DATA_ID_SET + "," + currDyObj.getLong("salarycalcstyle.id"),
                bizDataJson.toJSONString());
        // 清空当前分录的核算项目
        currDyObj.set("calbordermulbd", null);
    }

    /**
     * 清空公共字段和分录数据，并清空各分组的规则
     */
    private void clearCommonData(List<SceneGroupVO> groups) {
        // Does not touch callistrule or the group rule ids; the caller clears those for org
        // changes only.
        IDataModel model = this.getModel();
        model.setValue("periodtype", null);
        model.setValue("calrule", null);
        model.setValue("salaryslipview", null);
        model.setValue("schemeaftercal", null);
        model.setValue("genbizdata", null);
        // Removes every grid row.
        model.deleteEntryData("entryentity");
        if (groups != null) {
            // Every group's rules are replaced with an empty list, but groupcontent is updated
            // only when the caller writes the list back.
            groups.forEach(g -> g.setRules(new ArrayList<>(10)));
        }
    }

    /**
     * 显示字段的录入提示
     *
     * @param fieldKey
     *            字段标识
     */
    private void showMustInputInfoForPointKey(String fieldKey) {
        // The message comes from the error map in PayRollSceneErrorInfo. A field with no entry
        // shows no tip, though checkFieldInValid still reports it as missing.
        Map<String, String> errMsgMap = PayRollSceneErrorInfo.getErrMsgMap();
        String errMsg;
        if (SWCStringUtils.isNotEmpty(fieldKey) && (errMsg = errMsgMap.get(fieldKey)) != null) {
            this.getView().showTipNotification(errMsg);
        }
    }

    /**
     * 新增时选择工资核算风格
     */
    private void openSalaryCalStyleBaseView() {
        // Opens a multi-select salary calc style list for the focused row. Styles already in the
        // grid and still valid are preselected, and the choice returns to updateEntryEntity.
        int currRowIndex = getView().getService(IClientViewProxy.class).getEntryState("entryentity")
                .getFocusRow();
        // 将焦点行设为当前行
        getModel().setEntryCurrentRowIndex("entryentity", currRowIndex);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salarycalcstyle", true);
        // The list is shown through the form "hsbp_allowreturnnullf7".
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_salarycalcstyle"));
        QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(getModel().getDataEntity(),
                "org", "country",
                "salarycalcstyle");
        // The same org and country filter and salarycalstyle "1" are used again when preselecting,
        // so only styles the list can show are preselected.
        filter.and("salarycalstyle", "=", "1");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        // Null when the grid is empty, in which case nothing is preselected.
        Object[] selectedSalaryCalStyleIdArr = getSelectedSalaryCalStyleIdArr();
        if (!SWCArrayUtils.isEmpty(selectedSalaryCalStyleIdArr)) {
            showParameter.setSelectedRows(selectedSalaryCalStyleIdArr);
        }

        getView().showForm(showParameter);

    }

    /**
     * 获取已选中的工资核算风格字段的id并返回
     */
    private Object[] getSelectedSalaryCalStyleIdArr() {
        // Returns null on an empty grid. Otherwise it returns the grid's style ids that still pass
        // the list filter.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return null;
        }
        // 得到已选中的工资核算风格ID
        List<Long> salaryCalStyleList = entryEntity.stream()
                .map(dyObj -> dyObj.getLong("salarycalcstyle.id"))
                .collect(Collectors.toList());

        QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(getModel().getDataEntity(),
                "org", "country",
                "salarycalcstyle");
        filter.and("salarycalstyle", "=", "1");
        // Limits the lookup to the ids already in the grid. The helper returns only the ones that
        // still qualify.
        filter.and("id", "in", salaryCalStyleList);
        return SWCPayRollSceneHelper.getValidCalSalaryStyleIdArr(filter);
    }

    /**
     * 删除分录时同时清除缓存
     */
    private void deleteCache(BeforeDoOperationEventArgs args) {
        // 获取选中行
        int[] selectedRows = getView().getService(IClientViewProxy.class).getEntryState("entryentity").getSelectedRows();
        // With no rows selected, the delete caches nothing.
        if (selectedRows.length == 0) {
            return;
        }
        // Each selected row's items are stashed by style before the delete operation removes the
        // row.
        for (int selectRow : selectedRows) {
            this.clearBizDataIfLocked(getModel().getEntryRowEntity("entryentity", selectRow));
        }
    }

    /**
     * Brings the grid in line with the chosen styles. For example, grid styles [A, B] and choice
     * [B, C] give: A stashed and dropped, B kept with its condition and items, C added with
     * condition "0". Kept rows stay first in their old order, and new styles follow in the order
     * chosen.
     */
    private void updateEntryEntity(Object returnData) {
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        List<Long> newSalaryCalStyleIdList = listSelectedRowCollection.stream()
                .map(pkId -> (Long) pkId.getPrimaryKeyValue()).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The grid rebuild runs between beginInit and endInit.
        model.beginInit();
        DynamicObjectCollection entryEntity = getModel()
                .getEntryEntity("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        // 移除多余的工资核算风格。对于删除的工资核算风格需要进行缓存
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldSalaryCalStyleId = entryDyObj.getLong("salarycalcstyle.id");
            // A style left out of the new choice loses its row, and its items are stashed first.
            if (!newSalaryCalStyleIdList.contains(oldSalaryCalStyleId)) {
                // 将核算项目加入缓存，并清空分录的核算项目
                this.clearBizDataIfLocked(entryDyObj);
                iterator.remove();
            } else {
                // Removes kept styles from the chosen list, so what remains are only styles to
                // append. The id is boxed to a Long so the list removes by value, not by position.
                newSalaryCalStyleIdList.remove(Long.valueOf(oldSalaryCalStyleId));
            }
        }

        // 添加缺失的工资核算风格
        TableValueSetter vs = new TableValueSetter();

        // Row positions for the value setter, counting on from the kept rows into the new ones.
        int index = 0;
        for (DynamicObject lastDyObj : entryEntity) {
            vs.set("salarycalcstyle", lastDyObj.getLong("salarycalcstyle.id"), index);
            lastDyObj.getString("attachcondition");
            vs.set("attachcondition", lastDyObj.getString("attachcondition"), index);
            vs.set("calbordermulbd", lastDyObj.getDynamicObjectCollection("calbordermulbd"), index);
            ++index;
        }

        // New styles start with condition "0", so their item cells are disabled right after the
        // rebuild.
        for (Long newSalaryCalStyleId : newSalaryCalStyleIdList) {
            vs.set("salarycalcstyle", newSalaryCalStyleId, index);
            vs.set("attachcondition", "0", index);
            ++index;
        }

        // 移除多余的分录，添加缺失分录
        model.deleteEntryData("entryentity");
        // Old rows are deleted and all kept and new rows are created in one batch.
        model.batchCreateNewEntryRow("entryentity", vs);

        // 在分录数据添加之后锁定对应行
        lockBizDataCellIfNeeded(null);
        // The item cells are locked just before endInit, once the new rows exist.
        model.endInit();

        //分录变更后重新更新下规则数据
        this.setEntryToGroupContent();

        // Refreshes the whole view after the group rules are synced.
        this.getView().updateView();
    }

    /**
     * 点击核算项目字段时，弹出核算项目字段多选的界面
     */
    private void openBizDataMultiSelectedView() {
        int currClickRowIndex = getView().getService(IClientViewProxy.class).getEntryState("entryentity")
                .getFocusRow();
        // 将焦点行设为当前行
        getModel().setEntryCurrentRowIndex("entryentity", currClickRowIndex);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_bizitem", true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsbs_bizitem"));
        QFilter filter = SWCPayRollSceneService.createInstance().getCommonQFilter(getModel().getDataEntity(),
                "org", "country",
                "calbordermulbd");
        filter.and("islistgenerate", "=", "1");
        filter.and("cycle", "=", "0");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        // 获取当前分录行
        DynamicObject calBorderEntity = getModel().getEntryRowEntity("entryentity",
                currClickRowIndex);
        DynamicObjectCollection multiBizDataColl = calBorderEntity
                .getDynamicObjectCollection("calbordermulbd");
        if (!SWCListUtils.isEmpty(multiBizDataColl)) {
            Object[] bizDataItems = multiBizDataColl.stream()
                    .map(bizData -> bizData.getLong("fbasedataid_id")).toArray();
            showParameter.setSelectedRows(bizDataItems);
        }

        getView().showForm(showParameter);
    }

    /**
     * 设置发放工资条信息字段的是否可见
     */
    private void setSalSlipInfoVisible(Boolean visible) {
        // Shows and enables, or hides and disables, both payslip fields together.
        this.getView().setVisible(visible, "releasesalaryslip", "salaryslipview");
        this.getView().setEnable(visible, "releasesalaryslip", "salaryslipview");

        // When the fields are hidden, both values are cleared inside beginInit and endInit, and
        // the two controls are refreshed.
        if (!visible) {
            this.getModel().beginInit();
            this.getModel().setValue("releasesalaryslip", null);
            this.getModel().setValue("salaryslipview", null);
            this.getModel().endInit();
            this.getView().updateView("releasesalaryslip");
            this.getView().updateView("salaryslipview");
        }
        
    }


    /**
     * Reads the "wtcinte" salary parameter. It returns true only when enableWtcInte is set and the
     * scheme is FIELD_SCHEME_ONE or FIELD_SCHEME_TWO. A missing scheme defaults to
     * FIELD_SCHEME_THREE and so gives false, and a null map gives false.
     */
    private boolean isEnableWtcInte() {
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null){
            Boolean wtcinte = (Boolean) paramMap.get("enableWtcInte");
            Integer scheme = (Integer) paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme) || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }

    /**
     * Handles clicks on the group rows drawn by updateRuleAp.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Label keys use "rulegroupname_" and the outer panel is plain "rulegroupsap", so only the
        // group rows match here.
        if (key.contains("rulegroupsap_")) {
            // The index is the part after the first underscore. For example, "rulegroupsap_4"
            // gives 4.
            int clickIndex = Integer.parseInt(key.split("_")[1]);
            int currentRowIndex = this.getModel().getDataEntity().getInt(KEY_CHOOSEINDEX);
            // Clicking the group already on screen does nothing, so its grid is not reloaded.
            if (clickIndex == currentRowIndex) {
                return;
            }
            // Nothing is saved here: edits are already in groupcontent because propertyChanged
            // syncs each one. The new group is then loaded.
            this.getModel().setValue(KEY_CHOOSEINDEX, clickIndex);
            this.updateRuleAp();
        }
    }

    /**
     * Group rows are added at runtime through updateControlMetadata, so their keys have no control
     * defined ahead. Any key containing "rulegroupsap_" gets a Container bound to this view.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (SWCStringUtils.isNotEmpty(key) && key.contains("rulegroupsap_")) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());

            // Makes this plugin the click listener for the group row, so click runs for it.
            container.addClickListener(this);

            e.setControl(container);
        }

    }

    /**
     * Returns a fresh list parsed from groupcontent, or an empty mutable list when the field is
     * empty. Changes to it last only once serialised back.
     */
    private List<SceneGroupVO> getGroups() {
        String groupcontent = this.getModel().getDataEntity().getString(KEY_GROUPCONTENT);
        if (SWCStringUtils.isEmpty(groupcontent)) {
            return new ArrayList<>(10);
        }
        List<SceneGroupVO> groups = JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {
        });
        return groups;
    }

    /**
     * Switching groups rebuilds the grid and rewrites chooseindex and callistrule. This clears the
     * change marks on those fields, on each row's rule fields and on each item row, and clears the
     * removed-items state, so those rebuilds do not count as edits when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //关闭前清除规则分组相关字段的修改标记
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true),
                Arrays.asList(new String[]{"chooseindex", "callistrule", "entryentity" }), BizChangedHelper.OperateEnum.DELETE);
        // Walks every row to clear the marks on its rule fields and on each of its item rows.
        DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entryColl != null) {
            for (DynamicObject entry : entryColl) {
                BizChangedHelper.operateBizChangedSet(entry, Arrays.asList(new String[]{"salarycalcstyle",
                        "calbordermulbd", "attachcondition" }), BizChangedHelper.OperateEnum.DELETE);
                DynamicObjectCollection bizDatas = entry.getDynamicObjectCollection("calbordermulbd");
                if (bizDatas != null) {
                    bizDatas.forEach(o -> o.getDataEntityState().setBizChanged(false));
                }
            }
        }

        // Grid deletes during rebuilds record removed rows, so that state is cleared on the
        // entity.
        this.getModel().getDataEntity(true).getDataEntityState().setRemovedItems(false);
    }

    /**
     * Opens the custom item dialog with the attendance flag, the country id, the org id and the
     * already chosen item ids as string parameters. Its result returns through
     * "hsas_sencebizitemf7".
     */
    private void openAllBizItemView(Set<Long> selectedBizItemIdSet) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_sencebizitemf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_sencebizitemf7");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam("isEnableAtt", String.valueOf(this.getModel().getValue("isenableatt")));
        // Reads the country and org ids directly. beforeF7Select checks that both are set before
        // calling this.
        showParameter.setCustomParam("country.id", String.valueOf(((DynamicObject)this.getModel().getValue("country")).getLong("id")));
        showParameter.setCustomParam("org.id", String.valueOf(((DynamicObject)this.getModel().getValue("org")).getLong("id")));
        // If serialising the ids fails, the error is logged and the dialog still opens, just
        // without a preselection.
        try {
            showParameter.setCustomParam("selectedBizItemIds", JSONUtils.toString(selectedBizItemIdSet));
        } catch (Exception e) {
            LOGGER.error("set selectedBizItemIds fails");
        }
        this.getView().showForm(showParameter);
    }
}
