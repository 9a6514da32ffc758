/*
 * Backs the edit form of a calculation-result template: it keeps the payroll group, org,
 * default-template and highlight fields consistent and fills the "payrolllist" and "resultlist"
 * entries. Field changes arrive through propertyChanged; save, submit and add-item operations pass
 * through beforeDoOperation and afterDoOperation. Confirm dialogs come back through
 * confirmCallBack by callback id, and modal selection forms come back through closedCallBack by
 * action id. Two kinds of state span these round trips: page-cache keys for undoing an org change,
 * and operation-option variables that let a save or submit skip the default-template prompt once
 * the user has confirmed it.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算结果模板基本信息插件
 */
public class CalResultTempleteBaseEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    /** 日志 */
    protected static final Log logger = LogFactory.getLog(CalResultTempleteBaseEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, then this plugin adds itself as the F7 listener of the
        // "payrollgroups" multi-basedata control so that beforeF7Select can filter its choices.
        super.registerListener(e);
        MulBasedataEdit payrollaGrp = this.getView().getControl("payrollgroups");
        payrollaGrp.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both helpers change the view, and setHighLightColor may also clear "highlightcolor". The
        // dirty flag is reset after them so that a freshly bound form does not count as modified.
        setIsDefaultByPayrolltask();
        setHighLightColor();
        this.getModel().setDataChanged(false);

        // 初始化个人字段分录
        this.initPersonFieldEntry();
    }

    /**
     * 设置是否默认，基于已选的薪酬核算组-是否启用默认模板
     */
    private void setIsDefaultByPayrolltask() {
        // "isdefault" can only be edited while at least one payroll group is chosen, because being
        // default is checked against the chosen groups.
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection) this.getModel().getValue("payrollgroups");
        if (payRollGroups != null && payRollGroups.size() > 0) {
            this.getView().setEnable(Boolean.TRUE, "isdefault");
        } else {
            this.getView().setEnable(Boolean.FALSE, "isdefault");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Each operation key goes to its own check. Any check may cancel the operation through
        // args.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();

        if (SWCStringUtils.equals(optKey, "resultcontent_additem")) {
            checkPayRollGroupSelect(args);
        } else if (SWCStringUtils.equals(optKey, "submit")) {
            isDefaultTplCheck(args, false);
        } else if (SWCStringUtils.equals(optKey, "save")) {
            isDefaultTplCheck(args, true);
        }
    }

    /**
     * 默认模板时，若所选薪资核算组已存在默认模板，确认后再保存或提交
     */
    private void isDefaultTplCheck(BeforeDoOperationEventArgs args, boolean isSave) {
        // Only a value of exactly "1" counts as default. An empty or other value skips the whole
        // check, and the save or submit goes ahead.
        String isDefaultTpl = (String) this.getModel().getValue("isdefault");
        if (SWCStringUtils.isEmpty(isDefaultTpl) || !SWCStringUtils.equals(isDefaultTpl, "1")) {
            return;
        }
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection) this.getModel().getValue("payrollgroups");
        if (payRollGroups == null || payRollGroups.size() == 0) {
            return;
        }
        // Each row of the multi-basedata collection holds the referenced group id under
        // "fbasedataid_id". Those ids are what the helper looks up.
        List<Long> payRollGroupIds = payRollGroups.stream().map(payRollGroup -> payRollGroup.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        long calResultTplId = (long) this.getModel().getValue("id");

        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
        // The helper gets the chosen group ids and this template's own id. If it returns nothing,
        // the operation goes ahead with no prompt.
        DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds, calResultTplId);
        if (defaultInfo == null || defaultInfo.length == 0) {
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        String confirmStr = "";
        if (isSave) {
            confirmStr = "cal_result_after_confirm_save";
        } else {
            confirmStr = "cal_result_after_confirm_submit";
        }
        // The option variable is present only when confirmCallBack re-invokes the operation after
        // the user picked Yes. Example: the first save has no "cal_result_after_confirm_save", so
        // the prompt is shown and the save is cancelled. On Yes the save runs again with that
        // variable set, this test fails, and the save proceeds.
        if (!source.getOption().tryGetVariableValue(confirmStr, new RefObject<>())) {
            ConfirmCallBackListener confirmCallBacks = null;
            if (isSave) {
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsave", this);
            } else {
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsubmit", this);
            }
            // The button captions are keyed by MessageBoxResult value, so Cancel and Yes show the
            // localized labels.
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "CalResultTempleteBaseEdit_11", "swc-hsas-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确定", "CalResultTempleteBaseEdit_12", "swc-hsas-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("当前所选薪资核算组部分或全部已存在默认模板，确认全部替换成当前模板？",
                    "CalResultTempleteBaseEdit_13", "swc-hsas-formplugin");
            String changeDescStr = this.getModel().getChangeDesc();
            this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks,
                    btnNameMaps);
            // The current attempt is always cancelled while the prompt is open. Picking Cancel in
            // the dialog simply does nothing, and the template stays unsaved.
            args.setCancel(true);
        }
    }

    @Override

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();

        // These dialogs open only after the operation has finished. For "resultcontent_additem", a
        // cancel in checkPayRollGroupSelect stops the operation first, so the dialog is not
        // reached.
        if (SWCStringUtils.equals(optKey, "resultcontent_additem")) {
            this.openResultContentAddItem();
        } else if (SWCStringUtils.equals(optKey, "calperson_additem")) {
            this.openCalPersonAddItem();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatch is by the name of the changed property. Other properties are ignored here.
        String optKey = e.getProperty().getName();

        if (SWCStringUtils.equals(optKey, "org")) {
            this.changeOrg(e);
        } else if (SWCStringUtils.equals(optKey, "ishighlight")) {
            this.setHighLightColor();
        } else if (SWCStringUtils.equals(optKey, "payrollgroups")) {
            this.changePayRollGroup();
        }

    }

    /**
     * 切换薪酬核算组时重置是否默认
     */
    private void changePayRollGroup() {
        // 重置是否默认
        this.setIsDefaultByPayrolltask();
        // Any change to the group selection clears "isdefault". A default flag set for the old
        // groups is never carried over to a new set.
        this.getModel().setValue("isdefault", null);
    }

    /**
     * 组织变更时提示需要重新进行内容设置
     */
    private void changeOrg(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        ChangeData[] changeDatas = e.getChangeSet();
        ChangeData changeData = changeDatas[0];
        DynamicObject oldObj = (DynamicObject) changeData.getOldValue();
        DynamicObject newObj = (DynamicObject) changeData.getNewValue();

        // When an org is replaced by another org, both ids are cached so that orgCancelCallBack
        // can restore the old one. A change from no org to an org matches neither branch and shows
        // no prompt.
        if ((!SWCObjectUtils.isEmpty(oldObj)) && (!SWCObjectUtils.isEmpty(newObj))) {

            SWCPageCache pageCache = new SWCPageCache(this.getView());
            Long oldId = oldObj.getLong("id");
            Long newId = newObj.getLong("id");
            pageCache.put("orgOldId", oldId);
            pageCache.put("orgNewId", newId);
            // Only orgCancelCallBack writes this flag, and it writes FALSE. When the flag is
            // absent the user is asked to confirm.
            Boolean isShowFrame = pageCache.get("isNeedShowFrame", Boolean.class);
            if (isShowFrame == null) {
                this.getView().showConfirm(
                        ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。", "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgchangeclosed"));
            } else {
                // The FALSE flag makes the next org-to-org change skip the prompt once, and clears
                // the flag. This covers the change that puts the old org back after a cancel, so
                // the user is not asked again.
                if (!isShowFrame) {
                    pageCache.remove("isNeedShowFrame");
                    return;
                }
            }
        } else if ((!SWCObjectUtils.isEmpty(oldObj)) && (SWCObjectUtils.isEmpty(newObj))) {
            // 由有到无
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            Long oldId = oldObj.getLong("id");
            pageCache.put("orgOldId", oldId);

            // A null new id tells orgCancelCallBack that the org was cleared rather than replaced.
            pageCache.put("orgNewId", null);
            Boolean isShowFrame = pageCache.get("isNeedShowFrame", Boolean.class);
            if (isShowFrame == null) {
                this.getView().showConfirm(
                        ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。", "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgchangeclosed"));
            } else {
                if (!isShowFrame) {
                    pageCache.remove("isNeedShowFrame");
                    return;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();

        if (SWCStringUtils.equals(callBackId, "orgchangeclosed")) {
            // On Yes, the chosen groups and the result entry are cleared. The F7 filter ties
            // payroll groups to the org, so groups from the old org would no longer match.
            if (MessageBoxResult.Yes.equals(result)) {
                this.getModel().setValue("payrollgroups", null);
                this.getModel().deleteEntryData("resultlist");
            } else if (MessageBoxResult.Cancel.equals(result)) {
                this.orgCancelCallBack();
            }
        } else if (SWCStringUtils.equals(callBackId, "calresultdefaultsave")) {
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption option = OperateOption.create();
                // The variable name must match the one isDefaultTplCheck probes, or the prompt
                // would appear again on the re-invoked save.
                option.setVariableValue("cal_result_after_confirm_save", Boolean.TRUE.toString());
                this.getView().invokeOperation("save", option);
            }
        } else if (SWCStringUtils.equals(callBackId, "calresultdefaultsubmit")) {
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption option = OperateOption.create();
                // Same pattern for submit: the flag lets the re-invoked submit pass
                // isDefaultTplCheck without a second prompt.
                option.setVariableValue("cal_result_after_confirm_submit", Boolean.TRUE.toString());
                this.getView().invokeOperation("submit", option);
            }
        }
    }

    /**
     * 点击取消后的回调界面处理
     */
    private void orgCancelCallBack() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Long oldId = pageCache.get("orgOldId", Long.class);
        Long newId = pageCache.get("orgNewId", Long.class);

        // When the org was cleared, putting the old org back goes from empty to non-empty, which
        // changeOrg does not prompt for. So the flag is removed, not set. When the org was
        // replaced, the flag is set to FALSE first, so the org-to-org change that restores it is
        // passed over silently.
        if (newId == null) {
            pageCache.remove("isNeedShowFrame");
            this.getModel().setValue("org", oldId);
        } else {
            pageCache.put("isNeedShowFrame", Boolean.FALSE);
            this.getModel().setValue("org", oldId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        // The action ids match the CloseCallBack ids set in openResultContentAddItem and
        // openCalPersonAddItem. Any other id is ignored.
        switch (actionId) {
            case "additemclose":
                addItemCloseEvent(evt);
                break;
            case "addcalpersonclose":
                addCalPersonCloseEvent(evt);
                break;
            default:
                break;
        }
    }

    private void initPersonFieldEntry() {
        IDataModel dataModel = getModel();
        // Batch row creation needs AbstractFormDataModel. With any other model the defaults are
        // not added.
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;

        // 默认个人字段
        DynamicObjectCollection personFieldEntry = getModel().getEntryEntity("payrolllist");

        List<Map<String, Object>> defaultPersonFieldList = CalResultTplServiceHelper.getDefaultPersonFieldList();
        // Default person fields are added only when the entry is empty, so rows that already
        // exist, for example on a loaded template, are never replaced. An empty default list adds
        // no rows.
        if (SWCListUtils.isEmpty(personFieldEntry)) {
            // The default rows are built between beginInit and endInit, filling the six columns in
            // the order the fields were added to the TableValueSetter.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("fieldsource");
            vs.addField("fieldname");
            vs.addField("fieldtype");
            vs.addField("field");
            vs.addField("fieldnumber");
            vs.addField("perruleobj");
            for (Map<String, Object> fieldMap : defaultPersonFieldList) {
                vs.addRow(new Object[] {fieldMap.get("fieldsource"), fieldMap.get("fieldname"),
                        fieldMap.get("fieldtype"), fieldMap.get("field"), fieldMap.get("fieldnumber"),
                        fieldMap.get("perruleobj")});
            }
            model.batchCreateNewEntryRow("payrolllist", vs);
            model.endInit();
            this.getView().updateView("payrolllist");
            // Dirty state is cleared again because these rows are defaults, not user edits.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 添加人员及档案信息的回调事件
     * 
     * @param evt
     */
    private void addCalPersonCloseEvent(ClosedCallBackEvent evt) {
        // The return data is taken as a DynamicObjectCollection. Null or empty data, as when the
        // dialog is closed without choosing, leaves the entry unchanged.
        DynamicObjectCollection itemDatas = (DynamicObjectCollection) evt.getReturnData();

        if (itemDatas == null || itemDatas.size() == 0) {
            return;
        }
        DynamicObjectCollection calPersonDatas = this.getModel().getEntryEntity("payrolllist");

        // With no existing rows, the returned items are written straight in. Returned "itemname",
        // "itemcategory" and "number" fill fieldname, fieldtype and fieldnumber, and no alias
        // column is set.
        if (calPersonDatas == null || calPersonDatas.size() == 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("fieldsource");
            vs.addField("fieldname");
            vs.addField("fieldtype");
            vs.addField("field");
            vs.addField("fieldnumber");
            vs.addField("perruleobj");
            for (DynamicObject dataObj : itemDatas) {
                vs.addRow(new Object[] {dataObj.get("fieldsource"), dataObj.get("itemname"),
                        dataObj.get("itemcategory"), dataObj.get("field"), dataObj.get("number"),
                        dataObj.get("perruleobj")});
            }
            model.batchCreateNewEntryRow("payrolllist", vs);
            model.endInit();
            this.getView().updateView("payrolllist");
            return;
        }
        // 保存显示名称
        Map<String, ILocaleString> aliasMap = new HashMap<>(16);

        // Existing aliases are kept, keyed by fieldnumber. If two rows share a fieldnumber, the
        // later row's alias wins.
        for (DynamicObject calPersonObj : calPersonDatas) {
            aliasMap.put(calPersonObj.getString("fieldnumber"), calPersonObj.getLocaleString("alias"));
        }

        // The entry is rebuilt from the returned items in their returned order. An existing row
        // not among them is dropped. Example: rows A (alias "X") and B, return A and C; the result
        // is A with "X" and C with no alias, and B is gone.
        this.getModel().deleteEntryData("payrolllist");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldsource");
        vs.addField("fieldname");
        vs.addField("fieldtype");
        vs.addField("field");
        vs.addField("fieldnumber");
        vs.addField("perruleobj");
        vs.addField("alias");

        for (DynamicObject dataObj : itemDatas) {

            String number = (String) dataObj.get("number");
            // The returned "number" is matched against the stored fieldnumber keys. A new item
            // finds no alias and gets a null alias.
            ILocaleString alias = aliasMap.get(number);
            if (alias != null) {
                vs.addRow(new Object[] {dataObj.get("fieldsource"), dataObj.get("itemname"),
                        dataObj.get("itemcategory"), dataObj.get("field"), dataObj.get("number"),
                        dataObj.get("perruleobj"), alias});
            } else {
                vs.addRow(new Object[] {dataObj.get("fieldsource"), dataObj.get("itemname"),
                        dataObj.get("itemcategory"), dataObj.get("field"), dataObj.get("number"),
                        dataObj.get("perruleobj"), null});
            }
        }
        model.batchCreateNewEntryRow("payrolllist", vs);
        model.endInit();
        this.getView().updateView("payrolllist");

    }

    /**
     * 添加项目的回调事件
     * 
     * @param evt
     */
    public void addItemCloseEvent(ClosedCallBackEvent evt) {
        DynamicObjectCollection itemDatas = (DynamicObjectCollection) evt.getReturnData();
        if (itemDatas == null || itemDatas.size() == 0) {
            return;
        }
        // Works like addCalPersonCloseEvent, but for "resultlist", with "itemunicodeid" as the
        // matching key and "resultalias" as the alias kept.
        DynamicObjectCollection resultContentDatas = this.getModel().getEntryEntity("resultlist");

        if (resultContentDatas == null || resultContentDatas.size() == 0) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("itemnumber");
            vs.addField("itemunicodeid");
            vs.addField("itemcategory");
            vs.addField("itemname");
            for (DynamicObject dataObj : itemDatas) {
                vs.addRow(new Object[] {dataObj.get("itemnumber"), dataObj.get("itemunicodeid"),
                        dataObj.get("itemcategory"), dataObj.get("itemname")});
            }
            model.batchCreateNewEntryRow("resultlist", vs);
            model.endInit();
            this.getView().updateView("resultlist");

            return;
        }

        // 保存显示名称
        Map<String, ILocaleString> aliasMap = new HashMap<>(16);

        // Aliases are kept per itemunicodeid before the entry is deleted, so a user-edited display
        // name survives when the item is chosen again.
        for (DynamicObject dataObj : resultContentDatas) {
            String resultUnicode = dataObj.getString("itemunicodeid");
            aliasMap.put(resultUnicode, dataObj.getLocaleString("resultalias"));
        }

        // Everything is deleted and rebuilt, so the entry ends up holding exactly the returned
        // items in returned order. Items left out of the selection are removed.
        this.getModel().deleteEntryData("resultlist");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("itemnumber");
        vs.addField("itemunicodeid");
        vs.addField("itemcategory");
        vs.addField("itemname");
        vs.addField("resultalias");

        for (DynamicObject dataObj : itemDatas) {

            String uniqueCode = (String) dataObj.get("itemunicodeid");

            // A null alias is written for items that were not in the entry before.
            ILocaleString alias = aliasMap.get(uniqueCode);
            if (alias != null) {
                vs.addRow(new Object[] {dataObj.get("itemnumber"), uniqueCode, dataObj.get("itemcategory"),
                        dataObj.get("itemname"), alias});
            } else {
                vs.addRow(new Object[] {dataObj.get("itemnumber"), uniqueCode, dataObj.get("itemcategory"),
                        dataObj.get("itemname"), null});
            }
        }
        model.batchCreateNewEntryRow("resultlist", vs);
        model.endInit();
        this.getView().updateView("resultlist");
    }

    /*
     * 添加核算结果内容
     */
    private void openResultContentAddItem() {
        FormShowParameter showParameter = new FormShowParameter();
        // The selection form opens modal as a child of this page. The "additemclose" callback
        // brings its return data back to addItemCloseEvent.
        showParameter.setFormId("hsas_calitemselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("添加项目", "CalResultTempleteBaseEdit_8", "swc-hsas-formplugin"));

        showParameter.setCloseCallBack(new CloseCallBack(this, "additemclose"));
        getView().showForm(showParameter);
    }

    /*
     * 添加人员及档案信息
     */
    private void openCalPersonAddItem() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calpersonselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(getView().getPageId());
        showParameter
                .setCaption(ResManager.loadKDString("添加人员及档案信息", "CalResultTempleteBaseEdit_9", "swc-hsas-formplugin"));

        // The "addcalpersonclose" callback sends the chosen person and file fields to
        // addCalPersonCloseEvent.
        showParameter.setCloseCallBack(new CloseCallBack(this, "addcalpersonclose"));
        getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // This listener is only registered on "payrollgroups", but the key is still checked before
        // filtering.
        if (!SWCStringUtils.equals(fieldKey, "payrollgroups")) {
            return;
        }
        // The choices are limited to payroll groups whose org equals the template's current org.
        // This is why an org change asks for the groups to be cleared.
        event.addCustomQFilter(new QFilter("org", "=", this.getModel().getDataEntity().getLong("org.id")));

    }

    /**
     * 校验是否选择了薪酬核算组
     * 
     * @param args
     */
    private void checkPayRollGroupSelect(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection payrollgroupObj = (DynamicObjectCollection) this.getModel().getValue("payrollgroups");

        // Adding result items requires at least one payroll group. Otherwise a tip is shown and
        // the operation is cancelled.
        if (payrollgroupObj == null || payrollgroupObj.size() == 0) {
            String msg = ResManager.loadKDString("请选择薪资核算组。", "CalResultTempleteBaseEdit_0", "swc-hsas-formplugin");
            this.getView().showTipNotification(msg);
            args.setCancel(true);
        }
    }

    private void setHighLightColor() {
        // "ishighlight" decides both whether the color field is visible and whether it is
        // required.
        Boolean isHighLightColor = (Boolean) this.getModel().getValue("ishighlight");
        this.getView().setVisible(isHighLightColor, "highlightcolor");
        ((FieldEdit) this.getControl("highlightcolor")).setMustInput(isHighLightColor);
        // Turning highlighting off clears any chosen color, so no hidden value is kept.
        // afterBindData resets dirty state after calling this on load.
        if (!isHighLightColor) {
            this.getModel().setValue("highlightcolor", null);
        }
        // The color control is refreshed so the client shows the new visibility, required state
        // and value.
        this.getView().updateView("highlightcolor");
    }
}
