/*
 * Runs the display-scheme form shared by four salary reports. getHandler picks a per-report
 * handler from the report form id, and most hooks (tree data, default columns, extra field values,
 * save and add-column checks, deletion, close callbacks) pass straight to it. initialize sets the
 * reportformid custom parameter from the opened scheme or its source scheme. On the tree side,
 * getLeftTreeDataList tags every node below a group root with that root's field name.
 * fillEntryFieldGroup later reads the tag back from the cached tree to fill each entry row's name
 * and group. One lazily built SalaryRptService is shared by the plugin and every handler.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

public class SalaryDisplaySchemeCommonPlugin extends AbstractRptDisplayPlugin {

	/**
	 * Built on first use and then reused, so every handler from getHandler gets the same instance.
	 */
	private SalaryRptService salaryRptService;

	private SalaryRptService getSalaryRptService() {
		if (salaryRptService == null) {
			// Uses the report form id as it stands at the first call; a later change to the id
			// does not rebuild the service.
			salaryRptService = new SalaryRptService(getReportFormId());
		}
		return salaryRptService;
	}

	/**
	 * Builds a new handler on every call. Any id outside the four cases gives null, and each
	 * caller then skips its work or returns false or null.
	 */
	private ISalaryReportSchemeHandler getHandler() {
		String reportFormId = getReportFormId();
		ISalaryReportSchemeHandler handler = null;
		switch (reportFormId) {
			case "hsas_monthdeptsalsumrpt":
				handler = new SalaryDptReportSchemeHandler(getView(), this, getSalaryRptService());
				break;
			case "hsas_salarydetailrpt":
				handler = new SalaryDetailReportSchemeHandler(getView(), this, getSalaryRptService());
				break;
			case "hsas_salarysumrpt":
				handler = new SalarySummaryReportSchemeHandler(getView(), this, getSalaryRptService());
				break;
			case "hsas_salarydiffrpt":
				handler = new SalaryDiffReportSchemeHandler(getView(), this, getSalaryRptService());
				break;
			default:
				break;
		}
		return handler;
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Refreshes the service's fields only after the base class has loaded the data.
		getSalaryRptService().refreshField();
	}

	@Override
	public void afterBindData(EventObject e) {
		String reportFormId = getReportFormId();
		// the monthly department summary report has no sort settings
		if ("hsas_monthdeptsalsumrpt".equals(reportFormId)) {
			getView().setVisible(Boolean.FALSE, new String[] {
					"lblsort"
			});
			getView().setVisible(Boolean.FALSE, new String[] {
					"sort"
			});
		}

		// only the summary and difference reports support dimension columns
		if (!"hsas_salarysumrpt".equals(reportFormId) && !"hsas_salarydiffrpt".equals(reportFormId)) {
			getView().setVisible(Boolean.FALSE, new String[] {
					"isdimension"
			});
			Label columnTreeLabel = (Label) getControl("label_columntree");
			columnTreeLabel.hideTips();
		}

		String schmViewHide = (String) getView().getFormShowParameter().getCustomParam("schmview_hide");
		// collapse the left scheme panel unless the caller passed schmview_hide
		if (schmViewHide == null) {
			SplitContainer splitContainer = (SplitContainer)getView().getControl("splitcontainerap");
			splitContainer.hidePanel(SplitDirection.left, true);
		}

		// Entry rows are filled only after the base binding has run.
		super.afterBindData(e);
		fillEntryFieldGroup();

		// The names and groups written above come from the cached tree, not from the user, so the
		// changed flag is cleared to keep a freshly opened scheme from looking edited.
		getView().updateView("entryentity");
		getModel().setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Writes fieldname straight onto the data-entity rows rather than through the model. A row
		// whose fieldvalue the service does not resolve keeps its current name.
		DynamicObjectCollection entryEntity = getView().getModel().getDataEntity()
				.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntity) {
			RptShowNodeVo field = getSalaryRptService().getSelectFieldAtt(entry.getString("fieldvalue"));
			if (field != null) {
				entry.set("fieldname", field.getName());
			}
		}
	}

	@Override
	public void initialize() {
		// resolve the report form id from the scheme, or from its source scheme if it is a shared copy
		BaseShowParameter showParameter = (BaseShowParameter) getView().getFormShowParameter();
		Object pkId = showParameter.getPkId();
		if (pkId != null) {
			DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(getModel().getDataEntityType().getName(),
					Long.parseLong(String.valueOf(pkId)));
			if (shareSchemeObj != null) {
				// Follows only one hop. Scheme 100 with sourceid 0 uses its own reportformid.
				// Scheme 200 with sourceid 100 loads scheme 100 and takes that one's id. If the
				// source row is missing, no parameter is set.
				Long sourceId = shareSchemeObj.getLong("sourceid");
				if (sourceId == 0) { // not derived from another scheme
					getView().getFormShowParameter().setCustomParam("reportformid",
							shareSchemeObj.getString("reportformid"));
				} else {
					DynamicObject sourceSchemeObj = queryRptDisplaySchemeObj(getModel().getDataEntityType().getName(),
							sourceId);
					if (sourceSchemeObj != null) {
						getView().getFormShowParameter().setCustomParam("reportformid",
								sourceSchemeObj.getString("reportformid"));
					}
				}
			}
		}
	}

	/**
	 * Loads at most one scheme row by id, using the form's history base-data select properties
	 * plus the entry sequence.
	 */
	public static DynamicObject queryRptDisplaySchemeObj(String formId, Long pkId) {
		String selectProperties = SWCHisBaseDataHelper.getSelectProperties(formId);
		// The leading comma joins the sequence field onto the existing comma-separated property
		// list.
		selectProperties += ", entryentity.seq";
		QFilter qFilter = new QFilter("id", "=", pkId);
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(formId);
		return serviceHelper.queryOne(selectProperties, new QFilter[] {
				qFilter
		});
	}

	@Override
	protected List<RptDisplayColumnEntity> getLeftTreeDataList() {
		ISalaryReportSchemeHandler handler = getHandler();
		if (handler == null) {
			return null;
		}
		List<RptDisplayColumnEntity> treeData = handler.getLeftTreeDataList();
		// The handler's tree is tagged with field groups before it is handed back to the base
		// class.
		setFieldGroupForChildren(treeData);
		return treeData;
	}

	@Override
	protected boolean beforeDoSaveOperation() {
		ISalaryReportSchemeHandler handler = getHandler();
		if (handler == null) {
			// A report form with no handler can never be saved.
			return false;
		}
		return handler.beforeDoSaveOperation();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		if (operationResult == null) {
			return;
		}
		// Only a successful do_addcolumn refills rows, so newly added columns get their names and
		// groups at once.
		if (operationResult.isSuccess() && StringUtils.equals(args.getOperateKey(), "do_addcolumn")) {
			fillEntryFieldGroup();
		}
	}

	@Override
	protected List<RptDisplayColumnEntity> getDefaultColumns() {
		ISalaryReportSchemeHandler handler = getHandler();
		if (handler == null) {
			return null;
		}
		return handler.getDefaultColumns();
	}

	@Override
	protected Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
		ISalaryReportSchemeHandler handler = getHandler();
		if (handler == null) {
			return null;
		}
		return handler.getExtendFieldValue(rowData);
	}

	@Override
	protected void afterDeleteDisplaySchema(String schemaId) {
		ISalaryReportSchemeHandler handler = getHandler();
		if (handler != null) {
			handler.afterDeleteDisplaySchema(schemaId);
		}
	}

	@Override
	protected boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
		ISalaryReportSchemeHandler handler = getHandler();
		if (handler == null) {
			// A report form with no handler rejects every column addition.
			return false;
		}
		return handler.beforeAddColumns(entities);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// Any answer other than Yes leaves the form as it is.
		if (evt.getResult() == MessageBoxResult.Yes) {
			switch (callBackId) {
				case "CONFIRM_CALLBACK_SUMRPT_SAVE":
					// save again, marking that the user has already confirmed
					OperateOption operateOption = OperateOption.create();
					operateOption.setVariableValue("SAVE_AFTERCONFIRM", "1");
					getView().invokeOperation("save", operateOption);
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void afterClosedCallBack(ClosedCallBackEvent evt) {
		ISalaryReportSchemeHandler handler = getHandler();
		if (handler != null) {
			handler.afterClosedCallBack(evt);
		}
	}

	/**
	 * Fills the field name and, where empty, the field group of each entry row from the cached column tree.
	 */
	private void fillEntryFieldGroup() {
		DynamicObjectCollection entryEntities = getModel().getEntryEntity("entryentity");
		// With no rows, the page cache is never read.
		if (CollectionUtils.isEmpty(entryEntities)) {
			return;
		}
		SWCPageCache pageCache = new SWCPageCache(getView());
		String cacheTreeNodeStr = pageCache.get("CACHE_TREE_DATA", String.class);
		// The cached map is keyed by the same value each row holds in fieldvalue.
		Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
		if (nodeMap == null || nodeMap.isEmpty()) {
			return;
		}
		IDataModel model = getModel();
		// Some scheme forms lack a fieldgroup property, so this is checked once rather than per
		// row.
		boolean hasFieldGroupProp = model.getProperty("fieldgroup") != null;
		for (int i = 0; i < entryEntities.size(); i++) {
			DynamicObject entity = entryEntities.get(i);
			TreeNode node = nodeMap.get(entity.getString("fieldvalue"));
			if (node == null) {
				continue;
			}
			// The name is always overwritten from the node text, but the group is filled only when
			// empty, so a group already on the row is kept.
			model.setValue("fieldname", node.getText(), i);
			if (hasFieldGroupProp && StringUtils.isEmpty(entity.getString("fieldgroup"))) {
				Object data = node.getData();
				// Reads back the fieldgroup custom parameter that setFieldGroupForChildren put on
				// the node.
				if (data instanceof RptDisplayColumnEntity) {
					model.setValue("fieldgroup", ((RptDisplayColumnEntity) data).getCustomParamValue("fieldgroup"), i);
				}
			}
		}
	}

	/**
	 * Marks every descendant of a group root with the root's field name as its field group.
	 *
	 * @param treeData the column tree
	 */
	private void setFieldGroupForChildren(List<RptDisplayColumnEntity> treeData) {
		if (CollectionUtils.isEmpty(treeData)) {
			return;
		}
		// for the summary and difference reports the group roots are one level below the top nodes
		String reportFormId = getReportFormId();
		List<RptDisplayColumnEntity> groupRoots;
		// For other reports each top node is a group root. For the summary and difference reports
		// a top node X with children P and Q makes P and Q the roots, and X itself gets no tag.
		if (!(StringUtils.equals("hsas_salarysumrpt", reportFormId)
				|| StringUtils.equals("hsas_salarydiffrpt", reportFormId))) {
			groupRoots = treeData;
		} else {
			groupRoots = new ArrayList<>();
			for (RptDisplayColumnEntity node : treeData) {
				if (!CollectionUtils.isEmpty(node.getChildren())) {
					groupRoots.addAll(node.getChildren());
				}
			}
		}
		// breadth-first walk below each group root
		for (RptDisplayColumnEntity root : groupRoots) {
			// The root itself is not tagged; only its descendants carry its field name.
			String fieldGroup = root.getFieldName();
			Deque<RptDisplayColumnEntity> queue = new ArrayDeque<>();
			if (!CollectionUtils.isEmpty(root.getChildren())) {
				queue.addAll(root.getChildren());
			}
			// The deque is used first-in first-out: poll takes from the head and addAll appends to
			// the tail. With root A, child B and grandchild C, both B and C get fieldgroup A.
			while (!queue.isEmpty()) {
				RptDisplayColumnEntity node = queue.poll();
				node.addCustomParam("fieldgroup", fieldGroup);
				if (!CollectionUtils.isEmpty(node.getChildren())) {
					queue.addAll(node.getChildren());
				}
			}
		}
	}
}
