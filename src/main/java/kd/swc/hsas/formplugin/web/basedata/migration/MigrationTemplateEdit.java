/*
 * Drives the edit page of a mapping template whose entry grid holds preset rows (item type "0")
 * first and user-added item rows after them. Preset rows are built by MigrationTemplateHelper from
 * the write task type and the multi-run flag, and are rebuilt whenever either changes.
 * getPresetDataSize counts the leading run of type "0" rows, and the move, delete and replace
 * paths use it so they only touch rows below that prefix. A change of write task type away from a
 * filled value goes through a confirm dialog, with two page-cache keys linking propertyChanged and
 * confirmCallBack. The item-select modal's result replaces every non-preset row, keeping each kept
 * item's match column and comment.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @ Description 项目映射模板-编辑页
 */
public class MigrationTemplateEdit extends HisBaseDataSummaryEdit {

	/**
	 * 写入薪资算发任务类型变化
	 */
	private static final String WRITE_TASK_TYPE_CHANGE = "write_task_type_change";

	/**
	 * Page-cache key holding the write task type from before an unconfirmed switch, so the cancel
	 * branch of confirmCallBack can write it back.
	 */
	private static final String WRITE_TASK_TYPE_CHANGE_OLD_VALUE = "write_task_type_change_old";

	@Override
	public void afterCreateNewData(EventObject e) {
		// New data gets its preset rows at once, with the grid view refreshed.
		createPresetData();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Item number, name and unique code are filled in before visibility is set; flag false
		// keeps the stored multi-run value while loading.
		loadMatchRelationInfo();
		this.hideOrShowFields(false);
	}

	/**
	 * flag = true  : 属性变化
	 * flag = false ：加载
	 * @param flag
	 */
	private void hideOrShowFields(boolean flag) {
		IDataModel model = this.getModel();
		DynamicObject data = model.getDataEntity();
		// 写入薪资算发任务类型为空时，隐藏当期多人次核算
		String writeTaskType = data.getString(MigrationTemplateEdit.Prop.WRITETASKTYPE);
		// With no write task type the multi-run field is hidden and the method returns, so even on
		// a property change the value is not reset here.
		if (SWCStringUtils.isEmpty(writeTaskType)) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { MigrationTemplateEdit.Prop.ISMULTIMEONEPERIOD });
			return;
		}

		// 写入薪资算发任务类型为"0"时，隐藏当期多人次核算
		Boolean isShow = false;
		// Only "0" hides the field; any other non-empty value shows it.
		if("0".equals(writeTaskType)) {
			isShow = false;
		} else {
			isShow = true;
		}
		this.getView().setVisible(isShow, new String[] { MigrationTemplateEdit.Prop.ISMULTIMEONEPERIOD });

		// 属性变化且字段隐藏时，当期多人次核算重置为否
        if (flag && (!isShow)) {
        	// Runs only on a property change, so loading a saved record never overwrites its
        	// stored multi-run value.
        	model.setValue(MigrationTemplateEdit.Prop.ISMULTIMEONEPERIOD, Boolean.FALSE);
        }
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String opKey = formOperate.getOperateKey();
		EntryGrid migrationtplent = (EntryGrid)this.getControl(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		// The selection is read for every operation, including save and submit, though only the
		// entry operations use it.
		int[] selectRowIndexs = migrationtplent.getSelectRows();
		switch (opKey) {
		case "donothing_addmaprelation":
			this.openAddMatchRelationPage();
			break;
		case "donothing_moveup":
			if (selectRowIndexs.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选中一行再进行操作。", "MigrationTemplateEdit_3", "swc-hsas-formplugin"));
				return;
			}
			// Preset rows are dropped from the selection, e.g. with 3 preset rows a selection of
			// [1, 4, 5] becomes [4, 5].
			int[] changableUpRowIndex = this.getChangeableRowIndexs(selectRowIndexs);
			this.moveUpEntry(changableUpRowIndex);
			break;
		case "donothing_movedown":
			if (selectRowIndexs.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选中一行再进行操作。", "MigrationTemplateEdit_3", "swc-hsas-formplugin"));
				return;
			}
			int[] changableDownRowIndex = this.getChangeableRowIndexs(selectRowIndexs);
			// No further check is needed here because preset rows sit above, so moving a user row
			// down never enters the preset block.
			this.moveDownEntry(changableDownRowIndex);
			break;
		case "donothing_deleteentry":
			if (selectRowIndexs.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "MigrationTemplateEdit_4", "swc-hsas-formplugin"));
				return;
			}
			int[] changableRowIndex = this.getChangeableRowIndexs(selectRowIndexs);
			// A shorter filtered list means some selected rows were preset; the user is told, but
			// the remaining rows are still deleted.
			if (changableRowIndex.length < selectRowIndexs.length) {
				this.getView().showTipNotification(
						ResManager.loadKDString("预置字段不可删除。", "MigrationTemplateEdit_0", "swc-hsas-formplugin"));
			}
			this.deleteEntry(changableRowIndex);
			break;
		case "save":
		case "submit":
			((FormOperate)args.getSource()).getOption().setVariableValue("save", Boolean.TRUE.toString());
			if ("submit".equals(opKey)) {
				((FormOperate)args.getSource()).getOption().setVariableValue("isList", Boolean.FALSE.toString());
			}
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		switch (e.getProperty().getName()) {
		// Changing the organisation deletes every non-preset row, since added items were picked
		// under the old organisation.
		case "org":
			this.clearUnPresetItemData();
			break;
		case MigrationTemplateEdit.Prop.WRITETASKTYPE:
			// 由空值切换时直接刷新预置数据，否则需确认后再切换
			String newValue = (String)e.getChangeSet()[0].getNewValue();
			String oldValue = (String)e.getChangeSet()[0].getOldValue();
			// Going from empty to a value rebuilds preset rows without asking; every other change,
			// including clearing the value, goes to the confirm path.
			if (SWCStringUtils.isEmpty(oldValue) && SWCStringUtils.isNotEmpty(newValue)) {
				this.changePresetItemData();
				this.hideOrShowFields(true);
			} else {
				// The flag distinguishes a user edit from the write-back done on cancel.
				if (!SWCStringUtils.equals(String.valueOf(Boolean.TRUE),
						getPageCache().get(WRITE_TASK_TYPE_CHANGE))) {
					getPageCache().put(WRITE_TASK_TYPE_CHANGE, String.valueOf(Boolean.TRUE));
					// 保留原值
					this.getPageCache().put(WRITE_TASK_TYPE_CHANGE_OLD_VALUE, oldValue);
					getView().showConfirm(ResManager.loadKDString("写入薪资核算任务类型切换，将清除映射关系配置分录预置内容，是否确认切换？",
							"MigrationTemplateEdit_5", "swc-hsas-formplugin"), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(WRITE_TASK_TYPE_CHANGE));
				} else {
					// Reached when the flag is already set, as when the cancel branch of
					// confirmCallBack writes the old value back; the flag is cleared and no second
					// prompt appears.
					getPageCache().remove(WRITE_TASK_TYPE_CHANGE);
				}
			}
			break;
		case MigrationTemplateEdit.Prop.ISMULTIMEONEPERIOD:
			// Toggling the multi-run flag rebuilds preset rows directly, without a confirm.
			this.changePresetItemData();
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
		case "donothing_addmaprelation":
			// The action id matches the CloseCallBack id set in openAddMatchRelationPage, and the
			// return data is the selected items.
			this.addMatchRelationCloseEvent((DynamicObjectCollection)evt.getReturnData());
			break;
		}

	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		case WRITE_TASK_TYPE_CHANGE:
			// On Yes the flag is removed first, then preset rows are rebuilt and visibility is set
			// with flag true, which can reset the multi-run value.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// 移除缓存
				getPageCache().remove(WRITE_TASK_TYPE_CHANGE);				
				this.changePresetItemData();
				this.hideOrShowFields(true);
			} else {
				// 恢复原值
				this.getModel().setValue(MigrationTemplateEdit.Prop.WRITETASKTYPE,
						getPageCache().get(WRITE_TASK_TYPE_CHANGE_OLD_VALUE));
			}
			// The saved old value is dropped on both branches.
			getPageCache().remove(WRITE_TASK_TYPE_CHANGE_OLD_VALUE);
			break;
		default:
			break;
		}
	}

	/**
	 * @ Description 清除非预置项的数据
	 */
	private void clearUnPresetItemData() {
		// Builds every row index, e.g. 5 rows give [0, 1, 2, 3, 4]; with 2 preset rows the filter
		// leaves [2, 3, 4] to delete.
		int row = this.getModel().getEntryEntity(MigrationTemplateEdit.Prop.MIGRATIONTPLENT).getRowCount();
		int[] allRowIndex = new int[row];
		for (int index = 0; index < row; ++index) {
			allRowIndex[index] = index;
		}

		int[] changableRowIndex = this.getChangeableRowIndexs(allRowIndex);
		this.deleteEntry(changableRowIndex);
	}

	/**
	 * @ Description 创建预置的数据
	 * @param needUpdateView
	 *            是否需要更新页面视图
	 */
	private void createPresetData(boolean needUpdateView) {
		Boolean isArchivedData = (Boolean)this.getModel().getValue("isarchiveddata");
		// Archived records get no preset rows.
		if (isArchivedData) {
			return;
		}

		TableValueSetter tableValueSetter = this.createTableValueSetter();
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		DynamicObject data = model.getDataEntity();
		// Rows are created inside beginInit/endInit, the same as in the other batch-create paths.
		model.beginInit();
		List<PresetItemEnum> presetItemEnumsList = MigrationTemplateHelper.getPresetItemEnumList(
				data.getString(MigrationTemplateEdit.Prop.WRITETASKTYPE),
				data.getBoolean(MigrationTemplateEdit.Prop.ISMULTIMEONEPERIOD));
		if(CollectionUtils.isEmpty(presetItemEnumsList)) {
			model.endInit();
			return ;
		}
		for (PresetItemEnum presetItemEnum : presetItemEnumsList) {
			// Values follow the field order of createTableValueSetter: item type "0" marks the row
			// as preset, the four link-id columns get NUMBER_0, and the item number is the
			// CHAR_TWO_HYPHENS placeholder with an empty unique code.
			tableValueSetter.addRow(
					new Object[] { presetItemEnum.getMatchColumn(),
							"0", presetItemEnum.getItemId(),
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.CHAR_TWO_HYPHENS, presetItemEnum.getItemName(),
							presetItemEnum.getDataTypeId(), presetItemEnum.getComment().getLocaleString(),
							""});
		}
		model.batchCreateNewEntryRow(MigrationTemplateEdit.Prop.MIGRATIONTPLENT, tableValueSetter);
		model.endInit();
		if (needUpdateView) {
			// The view is refreshed only when the caller asks for it.
			this.getView().updateView(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		}

	}

	/**
	 * @ Description 创建预置的数据
	 */
	private void createPresetData() {
		this.createPresetData(true);
	}

	/**
	 * @ Description 创建行数据的动态对象TableValueSetter
	 * @return
	 */
	private TableValueSetter createTableValueSetter() {
		// The twelve fields are registered in the exact order every addRow array in this class
		// uses, so adding or reordering a field means changing every row array too.
		TableValueSetter setter = new TableValueSetter(new String[0]);
		setter.addField(MigrationTemplateEdit.Prop.MATCHCOLUMN, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.ITEMTYPE, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.ITEMID, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.SALARYITEM, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.BIZITEM, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.SUPPORTITEM, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.FETCHITEM, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.ITEMNUMBER, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.ITEMNAME, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.DATATYPE, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.COMMENT, new Object[0]);
		setter.addField(MigrationTemplateEdit.Prop.UNIQUE_CODE, new Object[0]);
		return setter;
	}

	/**
	 * @ Description 获取非预置数据的行号
	 * @param selectRowIndexs
	 * @return
	 */
	private int[] getChangeableRowIndexs(int[] selectRowIndexs) {
		// 获取预置分录的行数量
		int presetDataSize = this.getPresetDataSize();
		// Keeps only indices at or past the preset prefix, in their given order; this relies on
		// preset rows all sitting at the top.
		List<Integer> selectRowIndexList = new ArrayList<>(selectRowIndexs.length);
		for (int index : selectRowIndexs) {
			if (index >= presetDataSize) {
				selectRowIndexList.add(index);
			}
		}

		selectRowIndexs = new int[selectRowIndexList.size()];

		for (int index = 0; index < selectRowIndexList.size(); ++index) {
			selectRowIndexs[index] = selectRowIndexList.get(index);
		}

		return selectRowIndexs;
	}

	/**
	 * @ Description 删除非预置数据的数据
	 * @param rowIndexs
	 */
	private void deleteEntry(int[] rowIndexs) {
		// An empty list means nothing is left to delete, so the model is not called.
		if (rowIndexs.length == 0) {
			return;
		}
		this.getModel().deleteEntryRows(MigrationTemplateEdit.Prop.MIGRATIONTPLENT, rowIndexs);
	}

	/**
	 * @ Description 上移非预置的数据
	 * @param rowIndexs
	 */
	private void moveUpEntry(int[] rowIndexs) {
		if (rowIndexs.length == 0) {
			return;
		}

		int presetDataSize = this.getPresetDataSize();
		// A block that starts on the first user row cannot move up without entering the preset
		// rows, so that block is dropped from the move.
		if (rowIndexs[0] == presetDataSize) {
			int continueIndex = 0;

			// Walks forward while indices stay consecutive; this finds the block only when indices
			// come in ascending order. E.g. 2 preset rows and [2, 3, 5]: 3 follows 2, 5 does not,
			// so only [5] moves.
			while (continueIndex + 1 < rowIndexs.length && rowIndexs[continueIndex + 1] == rowIndexs[continueIndex] + 1) {
				++continueIndex;
			}

			List<Integer> filterIndexList = new ArrayList<>(rowIndexs.length);

			for (int index = continueIndex + 1; index < rowIndexs.length; ++index) {
				filterIndexList.add(rowIndexs[index]);
			}

			rowIndexs = new int[filterIndexList.size()];

			for (int index = 0; index < filterIndexList.size(); ++index) {
				rowIndexs[index] = filterIndexList.get(index);
			}
		}

		// If every selected row belonged to the blocked run, nothing moves.
		if (rowIndexs.length == 0) {
			return;
		}

		this.getModel().moveEntryRowsUp(MigrationTemplateEdit.Prop.MIGRATIONTPLENT, rowIndexs);
	}

	/**
	 * @ Description 下移非预置的数据
	 * @param rowIndexs
	 */
	private void moveDownEntry(int[] rowIndexs) {
		// Preset rows are already filtered out, so the list goes straight to the model.
		if (rowIndexs.length == 0) {
			return;
		}

		this.getModel().moveEntryRowsDown(MigrationTemplateEdit.Prop.MIGRATIONTPLENT, rowIndexs);
	}

	/**
	 * @ Description 展示添加项目映射页面
	 */
	private void openAddMatchRelationPage() {
		// An organisation must be chosen first, matching the org rule in propertyChanged.
		if (this.getModel().getValue(MigrationTemplateEdit.Prop.ORG) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择算发薪管理组织后，再添加映射关系。",
					"MigrationTemplateEdit_1", "swc-hsas-formplugin"));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(MigrationTemplateEdit.FormId.CALITEMSELECT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.setCaption(
				ResManager.loadKDString("添加项目", "MigrationTemplateEdit_2", "swc-hsas-formplugin"));
		// The callback id equals the operation key so closedCallBack can route the returned items
		// here.
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_addmaprelation"));
		this.getView().showForm(showParameter);
	}

	/**
	 * @ Description 添加项目关系回传逻辑
	 * @param itemDatas
	 */
	public void addMatchRelationCloseEvent(DynamicObjectCollection itemDatas) {

		// A closed dialog with no selection leaves the grid unchanged.
		if(itemDatas == null ||itemDatas.size() == 0) {
			return ;
		}
		
		// 获取预置数据的行号
		int presetDataSize = this.getPresetDataSize();

		// 已添加项目的映射字段数据和项目数据
		DynamicObjectCollection entryDatas = this.getModel()
				.getEntryEntity(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		// Snapshot of the current user rows keyed by item id, keeping match column and comment so
		// re-selected items do not lose them; a repeated item id keeps the later row's values.
		Map<Long, Map<String, Object>> existItemDataMap = new HashMap<>(entryDatas.size() - presetDataSize);

		// 删除已有的项目
		int[] deleteRowIndex = new int[entryDatas.size() - presetDataSize];
		for (int index = presetDataSize; index < entryDatas.size(); ++index) {
			DynamicObject entryData = entryDatas.get(index);
			Map<String, Object> existItemData = new HashMap<>(2);
			existItemData.put(MigrationTemplateEdit.Prop.MATCHCOLUMN,
					entryData.getString(MigrationTemplateEdit.Prop.MATCHCOLUMN));
			existItemData.put(MigrationTemplateEdit.Prop.COMMENT,
					entryData.getString(MigrationTemplateEdit.Prop.COMMENT));
			existItemDataMap.put(entryData.getLong(MigrationTemplateEdit.Prop.ITEMID), existItemData);

			deleteRowIndex[index - presetDataSize] = index;
		}

		if (deleteRowIndex.length != 0) {
			this.getModel().deleteEntryRows(MigrationTemplateEdit.Prop.MIGRATIONTPLENT, deleteRowIndex);
		}

		// 解析项目
		Map<String, Map<String, Object>> itemParamMap = MigrationTemplateHelper.analyzeItemDatas(itemDatas,
				existItemDataMap);

		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		model.beginInit();

		TableValueSetter tableValueSetter = this.createTableValueSetter();
		for (DynamicObject dataObj : itemDatas) {
			String unicode = dataObj.getString("itemunicodeid");
			Map<String, Object> itemParam = itemParamMap.get(unicode);
			// Selected items the helper could not resolve are skipped.
			if (itemParam == null) {
				continue;
			}

			Map<String, Object> existItemData = existItemDataMap.get(itemParam.get("id"));
			String columnComment;
			String matchColumn;
			// A re-selected item keeps its earlier match column and comment; a new one takes the
			// helper's comment and an empty match column.
			if (existItemData != null) {
				columnComment = (String)existItemData.get("comment");
				matchColumn = (String)existItemData.get("matchcolumn");
			} else {
				columnComment = (String)itemParam.get("comment");
				matchColumn = "";
			}

			String itemType = (String)itemParam.get("itemType");
			Long itemId = (Long)itemParam.get("id");

			// 根据项目类型设置不同的字段
			if ("1".equals(itemType)) {
				tableValueSetter.addRow(new Object[] { matchColumn, itemParam.get("itemType"), itemId,
						itemId, MigrationTemplateEdit.Value.NUMBER_0,
						MigrationTemplateEdit.Value.NUMBER_0,
						MigrationTemplateEdit.Value.NUMBER_0, dataObj.get("itemnumber"),
						dataObj.get("itemname"), itemParam.get("dataTypeId"), columnComment, unicode });
			} else if ("2".equals(itemType)) {
				tableValueSetter.addRow(new Object[] { matchColumn, itemParam.get("itemType"), itemId,
						MigrationTemplateEdit.Value.NUMBER_0, // 确认为0的整型类型
						MigrationTemplateEdit.Value.NUMBER_0, itemId,
						MigrationTemplateEdit.Value.NUMBER_0, dataObj.get("itemnumber"),
						dataObj.get("itemname"), itemParam.get("dataTypeId"), columnComment, unicode });
			} else if ("4".equals(itemType)) {
				tableValueSetter.addRow(new Object[] { matchColumn, itemParam.get("itemType"), itemId,
						MigrationTemplateEdit.Value.NUMBER_0, // 确认为0的整型类型
						MigrationTemplateEdit.Value.NUMBER_0,
						MigrationTemplateEdit.Value.NUMBER_0, itemId, dataObj.get("itemnumber"),
						dataObj.get("itemname"), itemParam.get("dataTypeId"), columnComment, unicode });
			} else if ("3".equals(itemType)) {
				tableValueSetter.addRow(new Object[] { matchColumn, itemParam.get("itemType"), itemId,
						MigrationTemplateEdit.Value.NUMBER_0, itemId,
						MigrationTemplateEdit.Value.NUMBER_0,
						MigrationTemplateEdit.Value.NUMBER_0, dataObj.get("itemnumber"),
						dataObj.get("itemname"), itemParam.get("dataTypeId"), columnComment, unicode });
			}
		}
		// New rows come in the order of the selection, not their earlier grid order.
		model.batchCreateNewEntryRow(MigrationTemplateEdit.Prop.MIGRATIONTPLENT, tableValueSetter);
		model.endInit();
		this.getView().updateView(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);

	}

	/**
	 * @ Description 加载映射关系的项目信息
	 */
	private void loadMatchRelationInfo() {
		// 获取预置数据的行号
		DynamicObjectCollection entryDatas = this.getModel()
				.getEntryEntity(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		// Preset size is taken before the empty check and is used as the loop bound for the preset
		// pass.
		int presetDataSize = this.getPresetDataSize();

		if (CollectionUtils.isEmpty(entryDatas)) {
			return;
		}

		// The helper's result is keyed as "itemType-itemId", e.g. type "1" and id 1001 give
		// "1-1001".
		Map<String, Map<String, Object>> itemParamMap = MigrationTemplateHelper.analyzeMatchItem(entryDatas);

		IDataModel model = this.getModel();

		for (int index = 0; index < presetDataSize; ++index) {
			DynamicObject entry = entryDatas.get(index);
			Long itemId = entry.getLong(MigrationTemplateEdit.Prop.ITEMID);
			PresetItemEnum presetItemEnum = MigrationTemplateHelper.getPresetItemEnum(itemId);
			// Preset rows get the placeholder number, the enum's name and an empty unique code;
			// rows whose item id matches no preset enum are left as they are.
			if (presetItemEnum != null) {
				this.getModel().setValue(MigrationTemplateEdit.Prop.ITEMNUMBER,
						MigrationTemplateEdit.Value.CHAR_TWO_HYPHENS, index);
				this.getModel().setValue(MigrationTemplateEdit.Prop.ITEMNAME, presetItemEnum.getItemName(), index);
				this.getModel().setValue(MigrationTemplateEdit.Prop.UNIQUE_CODE, "", index);
			}
		}

		for (int index = presetDataSize; index < entryDatas.size(); ++index) {
			DynamicObject entry = entryDatas.get(index);
			String itemType = entry.getString(MigrationTemplateEdit.Prop.ITEMTYPE);
			Long itemId = entry.getLong(MigrationTemplateEdit.Prop.ITEMID);
			Map<String, Object> itemParam = itemParamMap.get(itemType + "-" + itemId);
			// Rows the helper found no data for keep their stored values.
			if (itemParam == null) {
				continue;
			}

			model.setValue(MigrationTemplateEdit.Prop.ITEMNUMBER, itemParam.get(MigrationTemplateEdit.Prop.ITEMNUMBER),
					index);
			model.setValue(MigrationTemplateEdit.Prop.ITEMNAME, itemParam.get(MigrationTemplateEdit.Prop.ITEMNAME),
					index);
			model.setValue(MigrationTemplateEdit.Prop.UNIQUE_CODE,
					itemParam.get(MigrationTemplateEdit.Prop.UNIQUE_CODE), index);
		}

		this.getView().updateView(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		// These fills only restore display values, so the model is marked unchanged and the loaded
		// record does not count as edited.
		this.getModel().setDataChanged(false);
	}

	/**
	 * @ Description 获取预置映射字段的数据数量
	 * @return 预置数据的数量
	 */
	private int getPresetDataSize() {
		DynamicObjectCollection entryDatas = this.getModel()
				.getEntryEntity(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		int index;
		// Counts rows until the first one whose type is not "0", e.g. types ["0", "0", "1", "0"]
		// give 2; an empty grid gives 0.
		for (index = 0; index < entryDatas.size(); ++index) {
			DynamicObject entry = entryDatas.get(index);
			if (!SWCStringUtils.equals(entry.getString(MigrationTemplateEdit.Prop.ITEMTYPE), "0")) {
				break;
			}
		}

		return index;
	}

	/**
	 * @ Description 修改预置的数据
	 */
	private void changePresetItemData() {
		// 移除预置的数据
		DynamicObjectCollection entryDatas = this.getModel()
				.getEntryEntity(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		// Every type "0" row is removed wherever it sits, not just the leading ones.
		Iterator<DynamicObject> iterator = entryDatas.iterator();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			if (SWCStringUtils.equals(next.getString(MigrationTemplateEdit.Prop.ITEMTYPE), "0")) {
				iterator.remove();
			}
		}
		
		// 创建新的数据
		List<DynamicObject> entryList = new ArrayList<>(entryDatas.size());
		// The remaining user rows are copied before deleteEntryData so they can be added back
		// after the entry is cleared.
		entryList.addAll(entryDatas);

		this.getModel().deleteEntryData(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		DynamicObject data = model.getDataEntity();
		model.beginInit();
		TableValueSetter tableValueSetter = this.createTableValueSetter();
		List<PresetItemEnum> presetItemEnumsList = MigrationTemplateHelper.getPresetItemEnumList(
				data.getString(MigrationTemplateEdit.Prop.WRITETASKTYPE),
				data.getBoolean(MigrationTemplateEdit.Prop.ISMULTIMEONEPERIOD));
		if(CollectionUtils.isEmpty(presetItemEnumsList)) {
			presetItemEnumsList = new ArrayList<>();
		}
		// New preset rows go in first and the saved user rows after them, which rebuilds the
		// preset prefix getPresetDataSize relies on.
		for (PresetItemEnum presetItemEnum : presetItemEnumsList) {
			tableValueSetter.addRow(
					new Object[] { presetItemEnum.getMatchColumn(),
							"0", presetItemEnum.getItemId(),
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.NUMBER_0,
							MigrationTemplateEdit.Value.CHAR_TWO_HYPHENS, presetItemEnum.getItemName(),
							presetItemEnum.getDataTypeId(), presetItemEnum.getComment().getLocaleString(),
							"" });
		}

		for (DynamicObject entryData : entryList) {
			// Link and data-type columns are read through their ".id" keys, so each user row is
			// added back with its ids in the setter's column order.
			tableValueSetter.addRow(new Object[] { entryData.getString(MigrationTemplateEdit.Prop.MATCHCOLUMN),
					entryData.getString(MigrationTemplateEdit.Prop.ITEMTYPE),
					entryData.getLong(MigrationTemplateEdit.Prop.ITEMID),
					entryData.getLong(MigrationTemplateEdit.Prop.SALARYITEMID),
					entryData.getLong(MigrationTemplateEdit.Prop.BIZITEMID),
					entryData.getLong(MigrationTemplateEdit.Prop.SUPPORTITEMID),
					entryData.getLong(MigrationTemplateEdit.Prop.FETCHITEMID),
					entryData.getString(MigrationTemplateEdit.Prop.ITEMNUMBER),
					entryData.getString(MigrationTemplateEdit.Prop.ITEMNAME),
					entryData.getLong(MigrationTemplateEdit.Prop.DATATYPEID),
					entryData.getString(MigrationTemplateEdit.Prop.COMMENT),
					entryData.getString(MigrationTemplateEdit.Prop.UNIQUE_CODE) });
		}
		model.batchCreateNewEntryRow(MigrationTemplateEdit.Prop.MIGRATIONTPLENT, tableValueSetter);
		model.endInit();
		this.getView().updateView(MigrationTemplateEdit.Prop.MIGRATIONTPLENT);
	}

	/**
	 * Form id of the item-select page opened by the add-relation operation.
	 */
	private interface FormId {
		public static final String CALITEMSELECT = "hsas_calitemselect";

	}


	/**
	 * Field keys of the header and the entry; the ".id" keys read the id of a linked record from a
	 * row, while the plain keys name the setter fields.
	 */
	private interface Prop {
		public static final String MIGRATIONTPLENT = "hsas_migrationtplent";

		public static final String ISMULTIMEONEPERIOD = "ismultimeoneperiod";

		public static final String SALARYITEMID = "salaryitem.id";

		public static final String BIZITEMID = "bizitem.id";

		public static final String SUPPORTITEMID = "supportitem.id";

		public static final String FETCHITEMID = "fetchitem.id";

		public static final String DATATYPEID = "datatype.id";

		public static final String ORG = "org";
		
		public static final String WRITETASKTYPE = "writetasktype";

		public static final String MATCHCOLUMN = "matchcolumn";

		public static final String ITEMTYPE = "itemtype";

		public static final String ITEMID = "itemid";

		public static final String SALARYITEM = "salaryitem";

		public static final String BIZITEM = "bizitem";

		public static final String SUPPORTITEM = "supportitem";

		public static final String FETCHITEM = "fetchitem";

		public static final String ITEMNUMBER = "itemnumber";

		public static final String ITEMNAME = "itemname";

		public static final String DATATYPE = "datatype";

		public static final String COMMENT = "comment";

		public static final String UNIQUE_CODE = "uniquecode";

	}
	/**
	 * NUMBER_0 fills unused link-id columns, and CHAR_TWO_HYPHENS is the item number shown on
	 * preset rows.
	 */
	private interface Value {
		public static final char CHAR_TWO_HYPHENS = '-';
		
		public static final long NUMBER_0 = 0L;
	}
}
