/*
 * Drives an edit form for an accumulator result: choosing an accumulator sets which fields are
 * required, filled and enabled, and sets the start and end dates from the accumulator's period
 * settings. Edits to the result value rebuild a single initial adjustment row. The form narrows
 * the accumulator and salary file pickers by dimension, period type, employee and permitted
 * organizations. It also keeps an embedded detail list held to a fixed all-zero id filter. Saving
 * flags the record as adjusted, and a successful save switches the form to view status.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.jetbrains.annotations.NotNull;

/**
 * Listens for picker selection, salary file detail views and the detail list's filter event, all
 * registered in registerListener.
 */
public class AccResultBaseEdit extends SWCDataBaseEdit
		implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent>, SetFilterListener {

	private static final String FIELD_ACC_KEY = "acc";
	private static final String FIELD_SALARYFILE_KEY = "salaryfile";
	private static final String FIELD_INSTANCENUM_KEY = "instancenum";
	/**
	 * Initial instancenum value written each time data is bound.
	 */
	private static final int DEFAULT_NUM = 1;
	private static final String ISADJUST_YES = "1";
	/**
	 * Key of the embedded detail list; its filter is added both when data is bound and on each
	 * filter event.
	 */
	private static final String BILLLISTAP = "billlistap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit accEdit = (BasedataEdit) this.getControl(FIELD_ACC_KEY);
		accEdit.addBeforeF7SelectListener(this);
		BasedataEdit fileEdit = (BasedataEdit) this.getControl(FIELD_SALARYFILE_KEY);
		fileEdit.addBeforeF7SelectListener(this);
		fileEdit.addBeforeF7ViewDetailListener(this);

		BillList billlistap = this.getView().getControl(BILLLISTAP);
		billlistap.addSetFilterListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// setDataChanged(false) follows so that this default alone does not mark a fresh form as
		// modified.
		this.getModel().setValue(FIELD_INSTANCENUM_KEY, DEFAULT_NUM);
		this.getModel().setDataChanged(false);

		BillList billlistap = this.getView().getControl(BILLLISTAP);
		QFilter filter = getAccDetailQFilter();
		billlistap.getFilterParameter().getQFilters().add(filter);

		// In add-new mode the editable tempresultvalue is shown and required, and resultvalue is
		// hidden. In other modes only resultvalue is shown.
		this.getView().setVisible(false, "flexpanelap", "adjustentry");
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {
			DecimalEdit tempResultValue = (DecimalEdit) this.getView().getControl("tempresultvalue");
			tempResultValue.setMustInput(true);
			this.getView().setVisible(false, "resultvalue");
		} else {

			this.getView().setVisible(false, "tempresultvalue");
			this.getView().setVisible(true, "resultvalue");
		}
	}

	@NotNull
	private QFilter getAccDetailQFilter() {
		QFilter filter = new QFilter("accresult.id", "=", 0L);
		filter.and("calpersonid", "=", 0L);
		filter.and("caltask.id", "=", 0L);

		return filter;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// Runs before the save proceeds, so the isadjust value is part of what gets saved.
		if ("save".equals(operate.getOperateKey())) {

			// 设置调整标识
			this.getModel().setValue("isadjust", "1");

		}
	}

	/**
	 * 保存成功后，隐藏保存按钮并切换为查看状态
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// The save button is hidden only when the save succeeds, so a failed save leaves the form
		// editable.
		if ("save".equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
			this.getView().setVisible(false, "bar_save");

			this.getView().setStatus(OperationStatus.VIEW);
			this.getView().updateView();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		// Each branch reads only the first entry of the change set.
		String fieldKey = event.getProperty().getName();

		if (FIELD_ACC_KEY.equals(fieldKey)) {

			setFieldValeAndState(event);
		} else if ("employee".equals(fieldKey)) {
			// 当员工修改之后，清空档案编号
			this.getModel().setValue(FIELD_SALARYFILE_KEY, null);
		} else if ("resultvalue".equals(fieldKey)) {
			addAdJustEntryValue(event);
		} else if ("startdate".equals(fieldKey)) {
			ChangeData changeData = event.getChangeSet()[0];
			Date startDate = (Date) changeData.getNewValue();
			DynamicObject acc = (DynamicObject) this.getModel().getValue(FIELD_ACC_KEY);
			setEndDateValue(startDate, acc);
		} else if ("tempresultvalue".equals(fieldKey)) {
			// Copies the add-new input into resultvalue, the field shown outside add-new mode.
			this.getModel().setValue("resultvalue", event.getChangeSet()[0].getNewValue());
		}
	}

	/**
	 * Returns without touching enddate when either argument is null. Otherwise enddate is the
	 * start moved forward by the period length, minus one day, at 23:59:59.000. Example: period
	 * type 3 with a start on the 31st of January adds one month, and Calendar clamps that to the
	 * last day of February; minus a day gives the day before February's end.
	 */
	private void setEndDateValue(Date startDate, DynamicObject acc) {
		if (startDate == null || acc == null) {
			return;
		}
		String periodType = acc.getString("periodtype");
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);

		// Period type 1 adds one year, 5 adds six months, 2 adds three months and 3 adds one
		// month. Any other type gets the fixed far-future end also used for type 4.
		if ("1".equals(periodType)) {
			startCal.add(Calendar.YEAR, 1);
			startCal.add(Calendar.DAY_OF_YEAR, -1);

			startCal.set(Calendar.HOUR_OF_DAY, 23);
			startCal.set(Calendar.MINUTE, 59);
			startCal.set(Calendar.SECOND, 59);
			startCal.set(Calendar.MILLISECOND, 0);
			this.getModel().setValue("enddate", startCal.getTime());
		} else if ("5".equals(periodType)) {
			startCal.add(Calendar.MONTH, 6);
			startCal.add(Calendar.DAY_OF_YEAR, -1);
			startCal.set(Calendar.HOUR_OF_DAY, 23);
			startCal.set(Calendar.MINUTE, 59);
			startCal.set(Calendar.SECOND, 59);
			startCal.set(Calendar.MILLISECOND, 0);
			this.getModel().setValue("enddate", startCal.getTime());
		} else if ("2".equals(periodType)) {
			startCal.add(Calendar.MONTH, 3);
			startCal.add(Calendar.DAY_OF_YEAR, -1);
			startCal.set(Calendar.HOUR_OF_DAY, 23);
			startCal.set(Calendar.MINUTE, 59);
			startCal.set(Calendar.SECOND, 59);
			startCal.set(Calendar.MILLISECOND, 0);
			this.getModel().setValue("enddate", startCal.getTime());
		} else if ("3".equals(periodType)) {
			startCal.add(Calendar.MONTH, 1);
			startCal.add(Calendar.DAY_OF_YEAR, -1);
			startCal.set(Calendar.HOUR_OF_DAY, 23);
			startCal.set(Calendar.MINUTE, 59);
			startCal.set(Calendar.SECOND, 59);
			startCal.set(Calendar.MILLISECOND, 0);
			this.getModel().setValue("enddate", startCal.getTime());
		} else {
			startCal.set(2199, 11, 31, 23, 59, 59);
			startCal.set(Calendar.MILLISECOND, 0);
			this.getModel().setValue("enddate", startCal.getTime());
		}
	}

	/**
	 * A null new value returns early and leaves any existing adjustment rows in place.
	 */
	private void addAdJustEntryValue(PropertyChangedArgs event) {
		ChangeData changeData = event.getChangeSet()[0];
		BigDecimal resultValue = (BigDecimal) changeData.getNewValue();
		if (resultValue == null) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

		// Existing rows are cleared first, so the entry always ends with exactly one row for the
		// latest value.
		model.deleteEntryData("adjustentry");

		// The batch insert sits between beginInit and endInit, and the entry is refreshed on
		// screen afterwards.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("adjustamount");
		vs.addField("adjustdescript");
		vs.addField("adjusttime");
		vs.addField("adjustperson");
		String adjustDescript = ResManager.loadKDString("初始化", "AccResultBaseEdit_2", "swc-hsas-formplugin",
				new Object[0]);
		// The row holds the new amount, a localized description, the current time and the current
		// user's id, in the order the fields were added.
		vs.addRow(resultValue, adjustDescript, new Date(), RequestContext.get().getCurrUserId());
		model.batchCreateNewEntryRow("adjustentry", vs);
		model.endInit();
		this.getView().updateView("adjustentry");
	}

	/**
	 * Clearing the accumulator (null new value) leaves salaryfile, currency and the dates as they
	 * were.
	 */
	private void setFieldValeAndState(PropertyChangedArgs event) {
		ChangeData changeData = event.getChangeSet()[0];
		DynamicObject accObj = (DynamicObject) changeData.getNewValue();

		if (accObj == null) {
			return;
		}
		String accDimension = accObj.getString("accdimension");
		BasedataEdit salaryFileEdit = (BasedataEdit) this.getControl("salaryfile");
		// Only accumulator dimension 2 needs a salary file. For any other dimension the field is
		// cleared and locked, so no stale file stays on the record.
		if ("2".equals(accDimension)) {
			salaryFileEdit.setMustInput(true);
			this.getView().setEnable(true, "salaryfile");
		} else {
			salaryFileEdit.setMustInput(false);
			this.getModel().setValue("salaryfile", null);
			this.getView().setEnable(false, "salaryfile");
		}

		long dataTypeId = accObj.getLong("datatype.id");
		BasedataEdit currencyEdit = (BasedataEdit) this.getControl("currency");
		// Currency is required and enabled only for this datatype id. Otherwise it is cleared and
		// disabled.
		if (1020L == dataTypeId) {

			currencyEdit.setMustInput(true);
			this.getView().setEnable(true, "currency");
		} else {
			currencyEdit.setMustInput(false);
			this.getModel().setValue("currency", null);
			this.getView().setEnable(false, "currency");
		}

		setStartAndEndDate(accObj);
	}

	/**
	 * The start date comes from the current year and the accumulator's own start settings, and
	 * enddate is then derived from it through setEndDateValue.
	 */
	private void setStartAndEndDate(DynamicObject accObj) {
		String periodType = accObj.getString("periodtype");
		Calendar nowTime = Calendar.getInstance();
		Calendar time = Calendar.getInstance();

		// 累计项结束日期一直是不可编辑的
		this.getView().setEnable(false, "enddate");

		// 周期类型为4时，结束日期固定为2199-12-31
		if ("4".equals(periodType)) {
			// Period type 4 keeps the accumulator's own start date unless its startdatetype is 2.
			// In that case the current startdate is left untouched.
			nowTime.set(2199, 11, 31, 23, 59, 59);
			nowTime.set(Calendar.MILLISECOND, 0);
			this.getModel().setValue("enddate", nowTime.getTime());
			// 开始日期类型不为2时，取累计项上的开始日期
			if (!"2".equals(accObj.getString("startdatetype"))) {
				this.getModel().setValue("startdate", accObj.getDate("startdate"));
			}

			return;
		}

		if ("1".equals(periodType) || "5".equals(periodType) || "2".equals(periodType)) {

			time.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
			// startmonth is stored as 1-based text, so it is parsed and reduced by one for
			// Calendar's 0-based months. A non-numeric value makes parseInt throw.
			time.set(Calendar.MONTH, (Integer.parseInt(accObj.getString("startmonth")) - 1));
			// Calendar.getInstance is lenient, so a startday beyond the month's length rolls into
			// the next month instead of failing.
			time.set(Calendar.DAY_OF_MONTH, accObj.getInt("startday"));
			time.set(Calendar.HOUR_OF_DAY, 0);
			time.set(Calendar.MINUTE, 0);
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);
			this.getModel().setValue("startdate", time.getTime());
			setEndDateValue(time.getTime(), accObj);
			return;
		}
		// Period types other than 1, 2, 4 and 5 start on startday of the current month.
		time.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
		time.set(Calendar.MONTH, nowTime.get(Calendar.MONTH));
		time.set(Calendar.DAY_OF_MONTH, accObj.getInt("startday"));
		time.set(Calendar.HOUR_OF_DAY, 0);
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);

		this.getModel().setValue("startdate", time.getTime());
		setEndDateValue(time.getTime(), accObj);
	}

	/*
	 * 选择累计项或档案时，按维度、周期类型及权限组织过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();

		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		// The new conditions are merged into the picker's existing filters. The list is created
		// only when the picker has none.
		List<QFilter> qFilters = new ArrayList<>(10);
		if (FIELD_ACC_KEY.equals(fieldKey)) {
			// Only accumulators with no accdimitementry value and a period type other than 6 are
			// offered.
			qFilters.add(QFilter.isNull("accdimitementry"));
			qFilters.add(new QFilter("periodtype", "!=", "6"));

			HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
					"29", "/UHMBBGZQ65X",
					"hsas_accresult", "47150e89000000ac");
			// Restrictions apply only when the user lacks permission on all organizations. A null
			// permission result adds no restriction.
			if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
				if (!SWCListUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
					CalHelper.printLog("accresult org is:", hasPermOrgResult.getHasPermOrgs());
				}
				QFilter baseDataFilter = SWCPermissionServiceHelper
						.getBaseDataFilter("hsas_accumulator", hasPermOrgResult.getHasPermOrgs(),
								true);
				// A null basedata filter adds no organization restriction.
				if (baseDataFilter != null) {
					qFilters.add(baseDataFilter);
				}
			}

			if (showParameter.getListFilterParameter().getQFilters() != null) {
				showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
			} else {
				showParameter.getListFilterParameter().setQFilters(qFilters);
			}
		} else if (FIELD_SALARYFILE_KEY.equals(fieldKey)) {
			DynamicObject data = this.getModel().getDataEntity();
			DynamicObject person = data.getDynamicObject("employee");
			// The picker is cancelled when no employee is set, because files are filtered by that
			// employee's id.
			if (person == null) {
				event.setCancel(true);
				this.getView()
						.showMessage(ResManager.loadKDString("请先选择计薪人员后再选择档案编号。", "AccResultBaseEdit_0",
								"swc-hsas-formplugin", new Object[0]));
				return;
			}
			QFilter filter = new QFilter("employee", "=", person.getLong("id"));
			qFilters.add(filter);

			HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
					"29", "/UHMBBGZQ65X",
					"hsas_accresult", "47150e89000000ac");
			if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
				// Salary files are limited to the permitted organizations through an in filter on
				// org.
				qFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
			}

			if (showParameter.getListFilterParameter().getQFilters() != null) {
				showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
			} else {
				showParameter.getListFilterParameter().setQFilters(qFilters);
			}
		}
	}

	@Override
	public void accept(BeforeF7ViewDetailEvent event) {
		// Only the salary file field takes this path. Other basedata fields keep their default
		// detail view.
		BasedataEdit base = (BasedataEdit) event.getSource();
		String key = base.getFieldKey();
		if (FIELD_SALARYFILE_KEY.equals(key)) {
			// The default detail view is cancelled, and the helper opens the salary file form for
			// the selected primary key instead.
			event.setCancel(true);
			SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView((Long) event.getPkId(), getView(), "true");
		}
	}

	/**
	 * 为明细列表追加累计结果明细过滤条件
	 */
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		// Adds the same fixed filter used in beforeBindData to every filter event of the detail
		// list.
		setFilterEvent.getQFilters().add(getAccDetailQFilter());
	}
}
