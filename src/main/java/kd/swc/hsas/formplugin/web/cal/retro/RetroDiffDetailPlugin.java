/*
 * Shows the retro difference details of one salary item for a calculated person in an entry grid.
 * Every method reads the form's custom parameters set by the opener: fileNumber, name, and the
 * Long ids calTaskId, calPersonId, salaryItemId and salaryFileId. Before binding, the header
 * fields are filled and the rows are loaded from RetroCalService. Hyperlink clicks in the grid
 * open the calculation result of the retro or source person. The "donothing_viewevent" operation
 * opens the list of retro events linked to the task and salary file.
 */
package kd.swc.hsas.formplugin.web.cal.retro;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 *<p>回溯差异明细
 */
public class RetroDiffDetailPlugin extends SWCDataBaseEdit implements HyperLinkClickListener {

	/**
	 * Registers this plugin on the entryentity grid so that its hyperlink clicks reach
	 * hyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		this.getModel().setValue("filenumbervalue",customParams.get("fileNumber"));
		this.getModel().setValue("namevalue",customParams.get("name"));
		this.initEntry(customParams);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		int index = hyperLinkClickEvent.getRowIndex();
		String fieldName = hyperLinkClickEvent.getFieldName();
		// A click on the retrotask column opens the retro person's result; a click on any other
		// hyperlink column uses the source person id.
		String field = SWCStringUtils.equals("retrotask", fieldName) ? "retropersonid" : "srcpersonid";
		// The clicked row index selects the entry row, whose hidden person id columns were filled
		// by initEntry.
		Long personId = this.getModel().getEntryEntity("entryentity").get(index).getLong(field);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("hsas_caltabledetailresult");
		parameter.setCustomParam("pkId",String.valueOf(personId));
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		// Other operation keys return right after the base handling.
		if (!SWCStringUtils.equals("donothing_viewevent", opKey)) {
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long calTaskId = (Long) customParams.get("calTaskId");
		Long salaryFileId = (Long) customParams.get("salaryFileId");
		RetroCalService retroCalService = new RetroCalService();
		List<Long> eventIdList = retroCalService.getTaskFileRetroEvent(calTaskId, salaryFileId);
		// 打开关联的回溯事件列表
		ListShowParameter show = new ListShowParameter();
		// Limits the opened list to the event ids returned for this task and salary file.
		show.getListFilterParameter().getQFilters().add(new QFilter("id", "in", eventIdList));
		show.setBillFormId("hsas_retroevent");
		show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(show);
	}

	/**
	 * Leaves the grid untouched when the service returns no rows.
	 */
	private void initEntry(Map<String, Object> customParams) {
		Long salaryItemId = (Long) customParams.get("salaryItemId");
		Long calPersonId = (Long) customParams.get("calPersonId");
		Long calTaskId = (Long) customParams.get("calTaskId");
		Long salaryFileId = (Long) customParams.get("salaryFileId");
		RetroCalService retroCalService = new RetroCalService();
		List<Map<String, Object>> retroEntryData = retroCalService.getRetroEntryDetail(calTaskId, calPersonId, salaryItemId);
		if (SWCListUtils.isEmpty(retroEntryData)) {
			return;
		}
		// The order of the fields added here must match the order of values in each row array
		// below.
		TableValueSetter setter = new TableValueSetter();
		setter.addField("salaryitem");
		setter.addField("retroreason");
		setter.addField("retrotask");
		setter.addField("diffvalue");
		setter.addField("retrocalvalue");
		setter.addField("srccalvalue");
		setter.addField("srctask");
		setter.addField("retropersonid");
		setter.addField("srcpersonid");
		// curtaskid and salaryfileid are the same for every row and come from the custom
		// parameters, not from the query.
		setter.addField("curtaskid");
		setter.addField("salaryfileid");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
			for (Map<String, Object> entryData :retroEntryData) {
				setter.addRow(new Object[]{
						entryData.get("salaryitem"),
						entryData.get("retroreason"),
						entryData.get("retrotask"),
						entryData.get("diffvalue"),
						entryData.get("retrocalvalue"),
						entryData.get("srccalvalue"),
						entryData.get("srctask"),
						entryData.get("retropersonid"),
						entryData.get("srcpersonid"),
						calTaskId,
						salaryFileId
				});
			}
		// Existing rows are cleared before the batch insert, so binding again replaces the rows
		// instead of adding copies.
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", setter);
		model.endInit();
		// 重新更新entry中的内容
		this.getView().updateView("entryentity");
	}
}
