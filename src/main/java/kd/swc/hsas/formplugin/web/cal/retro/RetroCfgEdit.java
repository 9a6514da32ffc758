/*
 * Drives the edit form of a retro configuration: a header with an area type and a country, and an
 * "itementry" grid whose rows pair a salary item with a target type and a target item.
 * registerListener hooks the three lookup fields into beforeF7Select, which builds the list
 * filters for each lookup. propertyChanged handles header and row edits: changing area type or
 * country while rows exist opens a confirm box, and confirmCallBack either clears the grid or
 * restores the old value. A "rechange" flag in the page cache stops the re-entry caused by writing
 * a rejected area type back. afterBindData sets the initial lock and visibility state.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description:回溯期间配置
 */
public class RetroCfgEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(RetroCfgEdit.class);
    private static final String AREATYPE_KEY = "areatype";
    private static final String TARGETTYPE_KEY = "targettype";
    private static final String COUNTRY_KEY = "country";
    /**
     * Area type value for which the country is hidden and optional, and lookups are filtered by
     * area type instead of by country.
     */
    private static final String FIELD_AREATYPE_GENERAL = "1";
    /**
     * Callback ids for the confirm box; cleanConfigData also uses them to decide which header
     * field to restore.
     */
    private static final String CHANGE_AREA_TYPE = "changeAreaType";
    private static final String CHANGE_COUNTRY = "changeCountry";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registering this plugin on the three lookups is what makes beforeF7Select run for them.
        BasedataEdit targetItem = (BasedataEdit) this.getView().getControl("targetitem");
        targetItem.addBeforeF7SelectListener(this);
        BasedataEdit salaryItem = (BasedataEdit) this.getView().getControl("salaryitem");
        salaryItem.addBeforeF7SelectListener(this);
        BasedataEdit countyItem = (BasedataEdit) this.getView().getControl(COUNTRY_KEY);
        countyItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first entry of the change set is read; the row index matters only for the grid
        // fields.
        ChangeData data = args.getChangeSet()[0];
        int index = data.getRowIndex();
        Object oldValue = data.getOldValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("itementry");
        switch (fieldKey) {
            case TARGETTYPE_KEY:
                checkEntryTargetType(data, index);
                break;
            case AREATYPE_KEY:
                // A "true" flag means this event came from the old area type being written back
                // below, so the value must not be checked again.
                String rechange = this.getPageCache().get("rechange");
                if (SWCStringUtils.equals("true", rechange)) {
                    //回退旧值引起的变更，重置控制参数，不做后续处理
                    this.getPageCache().remove("rechange");
                    break;
                }
                // Returns false when the saved record is already referenced, and shows a tip in
                // that case.
                boolean flag = checkRefed();
                if (flag) {
                    // Clearing the grid needs the user's consent, so the old value travels with
                    // the confirm box and is restored if the user declines. With no rows the
                    // country field is refreshed at once.
                    if (entryEntity.size() > 0) {
                        showChangeConfirm(CHANGE_AREA_TYPE, oldValue);
                    } else {
                        checkAreaType();
                    }
                } else {
                    // The record is locked, so the old value is written back. The flag set first
                    // makes the nested propertyChanged from setValue return early.
                    // setDataChanged(false) keeps the revert from marking the form as modified.
                    // With no old value nothing is restored and the flag is not set.
                    this.getView().setEnable(Boolean.FALSE, new String[]{AREATYPE_KEY, COUNTRY_KEY});
                    if (oldValue != null) {
                        this.getPageCache().put("rechange", "true");
                        this.getModel().setValue(AREATYPE_KEY, oldValue);
                        this.getModel().setDataChanged(false);
                    }
                }
                break;
            case COUNTRY_KEY:
                // A first country selection (old value null) or an empty grid needs no confirm.
                // Only the primary key is passed, and cleanConfigData parses it back with
                // Long.valueOf.
                if (oldValue != null && entryEntity.size() > 0) {
                    showChangeConfirm(CHANGE_COUNTRY, ((DynamicObject) oldValue).getPkValue());
                }
                break;
            case "salaryitem":
                // For target type "1" the target item mirrors the salary item, for example salary
                // item 1001 gives target item 1001. Any other type clears the target item so it is
                // picked again.
                DynamicObject itemRow = entryEntity.get(index);
                Long salaryItemId = itemRow.getLong("salaryitem.id");
                String targetType = itemRow.getString(TARGETTYPE_KEY);
                if (SWCStringUtils.equals("1", targetType)) {
                    this.getModel().setValue("targetitem", salaryItemId, index);
                } else {
                    this.getModel().setValue("targetitem", null, index);
                }
                // Setting the value does not lock the cell, so rows with type "1" are locked again
                // here.
                updateEntryEnable(entryEntity);
                break;
            default:
                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String customVaule = messageBoxClosedEvent.getCustomVaule();
        // Both confirm ids share one handler; the id tells it which field to restore.
        switch (callBackId) {
            case CHANGE_AREA_TYPE:
            case CHANGE_COUNTRY:
                cleanConfigData(result, customVaule, callBackId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Before the entry import runs, an empty area type cancels the operation. So does a
        // non-general area type without a country, for example area type "2" with no country.
        if (SWCStringUtils.equals("import_entrydata_hr", opKey)) {
            DynamicObject baseObject = this.getModel().getDataEntity();
            // 区域类型
            String areaType = baseObject.getString(AREATYPE_KEY);
            // 国家
            DynamicObject countryObj = baseObject.getDynamicObject(COUNTRY_KEY);
            if (SWCStringUtils.isEmpty(areaType)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先设置“国家/地区类型”。", "RetroCfgEdit_5", "swc-hsas-formplugin"));
                args.setCancel(true);
                return;
            }
            if (!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areaType) && countryObj == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先设置“国家/地区”。", "RetroCfgEdit_0", "swc-hsas-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        // 国家
        if (SWCStringUtils.equals(COUNTRY_KEY, key)) {
            // A referenced record blocks the country lookup. checkCounty also locks the header
            // fields and warns. Later code never clears the cancel flag set here.
            boolean check = checkCounty(true);
            if (!check) {
                event.setCancel(true);
            }
        }

        // 不同行时，过滤的变量要做对应调整
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The focused row supplies the salary item and target type that the target item lookup
        // depends on.
        int focusRow = proxy.getEntryState("itementry").getFocusRow();
        DynamicObject dy = this.getModel().getEntryRowEntity("itementry", focusRow);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("itementry");
        List<Long> existItemIdList = new ArrayList<>(10);
        List<Long> existTargetItemIdList = new ArrayList<>(10);

        // 已有数据过滤
        for (DynamicObject entry : entryentity) {
            Long salaryItemId = entry.getLong("salaryitem.id");
            if (salaryItemId != null && salaryItemId > 0) {
                existItemIdList.add(salaryItemId);
            }
        }
        // 目标项目：和配置的[政策项目]取同个数据类型
        FormShowParameter parameter = event.getFormShowParameter();
        ListShowParameter listParameter = (ListShowParameter) parameter;
        ListFilterParameter listFilterParameter = listParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();

        // 目标项目，取对应数据类型
        if (SWCStringUtils.equals("targetitem", key)) {
            String targetType = dy.getString(TARGETTYPE_KEY);
            Long salaryItemId = dy.getLong("salaryitem.id");
            // A null or zero id means the row has no salary item yet, so the data type filter
            // below could not be built.
            if (salaryItemId == null || salaryItemId == 0L) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“薪酬项目”。", "RetroCfgEdit_1", "swc-hsas-formplugin"));
                event.setCancel(true);
                return;
            }
            if (SWCStringUtils.isEmpty(targetType)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“结转类型”。", "RetroCfgEdit_2", "swc-hsas-formplugin"));
                event.setCancel(true);
                return;
            }
            // 结转类型：结转到其他项目 时， 选择不能与 政策项目重复
            if (SWCStringUtils.equals("2", targetType)) {
                existTargetItemIdList.add(salaryItemId);
            }
            // 和政策项目 取同个对应数据类型
            Long dataTypeId = dy.getLong("salaryitem.datatype.id");
            QFilter dataTypeFilter = new QFilter("datatype", "=", dataTypeId);
            qFilters.add(dataTypeFilter);
        }
        // 基本过滤：已启用的，数值和金额类型的
        List<Long> dateTypeIds =
            Arrays.asList(DataTypeEnum.NUMBERIC.getDbId(), DataTypeEnum.AMOUNT.getDbId());
        // Both item lookups show only numeric or amount items whose status is "C" and whose enable
        // flag is "1".
        if (SWCStringUtils.equals("salaryitem", key) || SWCStringUtils.equals("targetitem", key)) {
            QFilter filter = new QFilter("datatype", "in", dateTypeIds);
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            qFilters.add(filter);
        }
        // 过滤已选择的项目
        if (SWCStringUtils.equals("salaryitem", key) && !SWCListUtils.isEmpty(existItemIdList)) {
            QFilter filter = new QFilter("id", "not in", existItemIdList);
            qFilters.add(filter);
        } else if (SWCStringUtils.equals("targetitem", key) && !SWCListUtils.isEmpty(existTargetItemIdList)) {
            QFilter filter = new QFilter("id", "not in", existTargetItemIdList);
            qFilters.add(filter);
        }
        // The country lookup skips the area filter because of short-circuit evaluation. The item
        // lookups get it from setCountryFilter, and its false result (no country for a non-general
        // area type) cancels the lookup.
        if (SWCStringUtils.equals("country", key) || setCountryFilter(qFilters)) {
            logger.info("salaryitem_f7_qFilters:{}", qFilters);
            listParameter.setListFilterParameter(listFilterParameter);
            return;
        }
        event.setCancel(true);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("itementry");
        updateEntryEnable(entryEntity);
        // 设置国家/地区可见性
        checkAreaType();
        // 国家是否可编辑
        checkCounty(false);
    }

    /**
     * A Yes result deletes every grid row and refreshes the country field. Any other result writes
     * the old value back between beginInit and endInit, so propertyChanged does not fire again,
     * then refreshes the view.
     */
    private void cleanConfigData(MessageBoxResult result, String customVaule, String type) {
        if (MessageBoxResult.Yes.equals(result)) {
            this.getModel().deleteEntryData("itementry");
            checkAreaType();
        } else {
            this.getModel().beginInit();
            if (SWCStringUtils.equals(CHANGE_AREA_TYPE, type)) {
                this.getModel().setValue(AREATYPE_KEY, customVaule);
            }
            if (SWCStringUtils.equals(CHANGE_COUNTRY, type)) {
                this.getModel().setValue(COUNTRY_KEY, Long.valueOf(customVaule));
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
    }

    /**
     * The old value is sent as a string through the confirm box's custom value and comes back in
     * confirmCallBack's MessageBoxClosedEvent.
     */
    private void showChangeConfirm(String calbackKey, Object oldValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(calbackKey, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("切换后，将清空“回溯差值计算范围及结转配置”。是否继续？", "RetroCfgEdit_4",
            "swc-hsas-formplugin");
        this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks,
            null, oldValue == null ? null : oldValue + "");
    }

    /**
     * A primary key of 0 means the record has not been saved, so it counts as unreferenced. Unlike
     * checkRefed, a referenced record also locks the area type and country fields here, and the
     * warning is optional.
     */
    private boolean checkCounty(boolean needWarn) {
        Long retroCfgId = (Long) this.getModel().getDataEntity().getPkValue();
        if (retroCfgId != 0) {
            RetroCalService retroCalService = new RetroCalService();
            Boolean refed = retroCalService.checkRetroCfgRefed(retroCfgId);
            if (refed) {
                this.getView().setEnable(Boolean.FALSE, new String[]{AREATYPE_KEY, COUNTRY_KEY});
                if (needWarn) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该数据已被引用，不允许修改。", "RetroCfgEdit_3", "swc-hsas-formplugin"));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Type "1" copies the row's salary item into the target item and locks that cell. Any other
     * type clears the cell and unlocks it for a manual choice.
     */
    private void checkEntryTargetType(ChangeData data, int index) {
        String targetType = (String) data.getNewValue();
        if (SWCStringUtils.equals("1", targetType)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("itementry");
            Long salaryItemId = entryEntity.get(index).getLong("salaryitem.id");
            this.getModel().setValue("targetitem", salaryItemId, index);
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"targetitem"});
        } else {
            this.getModel().setValue("targetitem", null, index);
            this.getView().setEnable(Boolean.TRUE, index, new String[]{"targetitem"});
        }
    }

    /**
     * Returns true after adding a filter. A general area type filters on area type alone.
     * Otherwise a country is required: it is turned into a filter by AreaHelper with the country
     * id and area type, and a missing country shows an error and returns false.
     */
    private boolean setCountryFilter(List<QFilter> filterList) {
        String areaType = (String) this.getModel().getValue(AREATYPE_KEY);
        if (SWCStringUtils.equals(areaType, FIELD_AREATYPE_GENERAL)) {
            filterList.add(new QFilter(AREATYPE_KEY, "=", areaType));
            return true;
        }
        DynamicObject country = (DynamicObject) this.getModel().getValue(COUNTRY_KEY);
        if (country == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先设置“国家/地区”。", "RetroCfgEdit_0", "swc-hsas-formplugin"));
            return false;
        }
        QFilter qFilter =
            AreaHelper.addAreaFilter(country.getLong("id"), areaType);
        filterList.add(qFilter);
        return true;
    }

    /**
     * 校验数据是否被引用
     */
    private boolean checkRefed() {
        // Same reference check as checkCounty, but it always warns and never locks fields; the
        // area type branch of propertyChanged does the locking itself.
        Long retroCfgId = (Long) this.getModel().getDataEntity().getPkValue();
        if (retroCfgId != 0) {
            RetroCalService retroCalService = new RetroCalService();
            Boolean refed = retroCalService.checkRetroCfgRefed(retroCfgId);
            if (refed) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("该数据已被引用，不允许修改。", "RetroCfgEdit_3", "swc-hsas-formplugin"));
                return false;
            }
        }
        return true;
    }

    private void checkAreaType() {
        // Only the general value hides the country. It also clears any chosen country without
        // firing change events. An empty or any other area type shows the country and makes it
        // mandatory.
        String areaType = this.getModel().getDataEntity().getString(AREATYPE_KEY);
        FieldEdit countryField = (FieldEdit) this.getControl(COUNTRY_KEY);
        if (FIELD_AREATYPE_GENERAL.equals(areaType)) {
            DynamicObject country = (DynamicObject) this.getModel().getValue(COUNTRY_KEY);
            if (country != null) {
                this.getModel().beginInit();
                this.getModel().setValue(COUNTRY_KEY, null);
                this.getModel().endInit();
                this.getView().updateView(COUNTRY_KEY);
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{COUNTRY_KEY});
            countryField.setMustInput(false);
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{COUNTRY_KEY});
            countryField.setMustInput(true);
        }
    }

    private void updateEntryEnable(DynamicObjectCollection dyObjs) {
        // Cells are only ever locked here, never unlocked; unlocking happens in
        // checkEntryTargetType.
        for (int i = 0; i < dyObjs.size(); i++) {
            String targetType = dyObjs.get(i).getString(TARGETTYPE_KEY);
            if (SWCStringUtils.equals("1", targetType)) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"targetitem"});
            }
        }
    }

}
