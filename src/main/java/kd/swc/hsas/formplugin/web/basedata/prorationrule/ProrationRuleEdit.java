/*
 * Edits a proration rule. It limits what the numerator formula, denominator formula and data
 * precision pickers offer, and it keeps the area type, country, precision and rounding fields
 * consistent with each other. registerListener attaches this class to all three pickers.
 * beforeF7Select sends the formula lookups through addQFilterAndParams, which needs the area type,
 * country and effective date to be filled in first. When the area type or country changes while a
 * formula is set, propertyChanged asks the user to confirm and confirmCallBack applies the switch
 * through AreaHelper. Every switch that goes through resets precision and rounding to the same two
 * default ids used for new records.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationrule;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * <p>
 * 分段折算规则，表单插件
 * 
 */
public class ProrationRuleEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

	/**
	 * Control keys of the two formula fields. They are used both to fetch the controls and as case
	 * labels in beforeF7Select.
	 */
	private static final String NUMERATORFORMULA = "numerator";
	private static final String DENOMINATORFORMULA = "denominator";
	@SuppressWarnings("unused")
	private static final String SALARYITEM = "salaryitem";
	/**
	 * Primary key written into dataprecision as the default on new data and after every accepted
	 * area or country switch.
	 */
	private static final long KEEPTWODECIMAL = 1110L;
	/**
	 * Primary key written into dataround as the default. beforeF7Select also keeps this id,
	 * together with 1020, out of the precision picker.
	 */
	private static final long DATAROUND_COMMENG = 1010L;

	/**
	 * All three controls share this instance as their listener, so beforeF7Select tells them apart
	 * by property name.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 监听分子公式参数
		BasedataEdit numeratorformula = this.getView().getControl(NUMERATORFORMULA);
		numeratorformula.addBeforeF7SelectListener(this);
		// 监听分母公式参数
		BasedataEdit denominatorformula = this.getView().getControl(DENOMINATORFORMULA);
		denominatorformula.addBeforeF7SelectListener(this);
		// 监听数据精度
		BasedataEdit dataPrecision = this.getView().getControl("dataprecision");
		dataPrecision.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 新建时，控制数据精度为保留两位小数
		this.getModel().setValue("dataprecision", Long.valueOf(KEEPTWODECIMAL));// 数据精度
		// 四舍五入
		this.getModel().setValue("dataround", Long.valueOf(DATAROUND_COMMENG));
		// Clears the dirty flag so that the defaults written above do not count as user edits on a
		// fresh record.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Runs after the base binding so that AreaHelper sees the loaded area type and country.
		super.afterBindData(e);
		// 初始化地区类型和国家/地区的状态
		AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 实体属性
		String fieldKey = e.getProperty().getName();

		// 属性值改变
		ChangeData changeData = e.getChangeSet()[0];
		// The previous value is handed to showConfirm as the dialog's custom value, converted to a
		// string.
		Object customerValue = changeData.getOldValue();

		if (SWCStringUtils.equals(fieldKey, "areatype")) {
			// With both formulas empty there is nothing to clear, so the change is applied at once
			// and precision and rounding are reset without asking.
			if (!this.checkNeedConfirm()) {
				this.getModel().setValue("dataprecision", Long.valueOf(KEEPTWODECIMAL));// 数据精度
				this.getModel().setValue("dataround", Long.valueOf(DATAROUND_COMMENG));

				if (SWCStringUtils.equals((String) this.getModel().getValue("areatype"), "1")) {
					// beginInit and endInit wrap the clearing of country so the null is written
					// without firing change events; updateView then refreshes the control by hand.
					this.getModel().beginInit();
					// 如果为'默认'地区,将国家置空并且不显示
					this.getModel().setValue("country", null);
					this.getView().setVisible(Boolean.FALSE, new String[] { "country" });
					this.getModel().endInit();
					this.getView().updateView("country");
				} else {
					// Any area type other than "1" shows the country and makes it mandatory.
					this.getView().setVisible(Boolean.TRUE, new String[] { "country" });
					BasedataEdit country = (BasedataEdit) this.getView().getControl("country");
					country.setMustInput(true);
					this.getView().updateView("country");
				}
			} else {
				// A formula is set, so the switch waits for the user's answer. The callback id
				// "changeAreaType" routes that answer to confirmCallBack.
				this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“分段折算规则”。是否切换？", "ProrationRuleEdit_2",
						"swc-hsas-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel,
						null, new ConfirmCallBackListener("changeAreaType"), null,
						String.valueOf(customerValue));
			}
		} else if (SWCStringUtils.equals(fieldKey, "country")) {
			if (!this.checkNeedConfirm()) {
				this.getModel().setValue("dataprecision", Long.valueOf(KEEPTWODECIMAL));// 数据精度
				this.getModel().setValue("dataround", Long.valueOf(DATAROUND_COMMENG));
				return;
			}
			// A cleared country is sent as 0 and otherwise as its id, so the custom value is
			// always a number string, for example "0".
			if (customerValue == null) {
				customerValue = 0L;
			} else {
				customerValue = ((DynamicObject) customerValue).getLong("id");
			}
			this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“分段折算规则”。是否切换？", "ProrationRuleEdit_2",
					"swc-hsas-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel,
					null, new ConfirmCallBackListener("changeCountry"), null,
					String.valueOf(customerValue));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Header fields that AreaHelper is given to clear on a switch; no entry fields are passed.
		String[] changeKeys = { "numerator", "denominator" };
		String[] changeEntryKeys = new String[0];
		if (SWCStringUtils.equals(callBackId, "changeAreaType")) {
			AreaHelper.confirmAfterModifyAraeType(messageBoxClosedEvent, this.getModel(), this.getView(), changeKeys,
					changeEntryKeys);
			// The defaults are rewritten only when the user answered Yes.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				this.getModel().setValue("dataprecision", Long.valueOf(KEEPTWODECIMAL));// 数据精度
				this.getModel().setValue("dataround", Long.valueOf(DATAROUND_COMMENG));
			}
		} else if (SWCStringUtils.equals(callBackId, "changeCountry")) {
			AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, this.getModel(), this.getView(), changeKeys,
					changeEntryKeys);
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				this.getModel().setValue("dataprecision", Long.valueOf(KEEPTWODECIMAL));// 数据精度
				this.getModel().setValue("dataround", Long.valueOf(DATAROUND_COMMENG));
			}
		}
	}

	public void beforeF7Select(BeforeF7SelectEvent arg) {
		String fieldKey = arg.getProperty().getName();
		// Read before the switch because the precision case adds its filter straight onto this
		// parameter.
		ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
		switch (fieldKey) {
		case NUMERATORFORMULA:
		case DENOMINATORFORMULA:
			this.addQFilterAndParams(arg);
			break;
		case "dataprecision":
			param.getListFilterParameter().getQFilters().add(new QFilter("id", "not in",
					new Long[] { Long.valueOf(DATAROUND_COMMENG), Long.valueOf(1020L) }));
			break;
		default:
			break;
		}
	}

	/**
	 * 添加F7过滤条件
	 * 
	 * @param arg
	 */
	private void addQFilterAndParams(BeforeF7SelectEvent arg) {
		// Formulas with areatype "1" always match. For area type "2" the filter is widened with OR
		// to formulas of the chosen country, so country id 42 gives areatype = 1 OR country = 42.
		String areaType = (String) this.getModel().getValue("areatype");
		DynamicObject country = (DynamicObject) this.getModel().getValue("country");
		QFilter areaFilter = new QFilter("areatype", "=", "1");
		if (SWCStringUtils.equals(areaType, "2")) {
			// Without a country the OR branch cannot be built, so the lookup is cancelled and a
			// tip is shown.
			if (country == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先维护国家/地区。", "ProrationRuleEdit_0", "swc-hsas-formplugin", new Object[0]));
				arg.setCancel(true);
				return;
			}
			areaFilter.or(new QFilter("country", "=", Long.valueOf(country.getLong("id"))));
		}

		// The effective date is needed for the firstbsed bound added at the end; a missing date
		// also cancels the lookup.
		if (this.getModel().getValue("bsed") == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先填写生效日期。", "ProrationRuleEdit_1", "swc-hsas-formplugin", new Object[0]));
			arg.setCancel(true);
			return;
		}

		// The filters are added to the list's own filter list, next to any that are already there.
		ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
		List<QFilter> filterList = param.getListFilterParameter().getQFilters();
		filterList.add(areaFilter);

		MainEntityType billEntityType = getModel().getDataEntityType();
		// The org-based filter for hsas_formula is applied only when the entity defines a main org
		// and that org is filled in. A null filter from the service adds nothing.
		String mainOrgProp = billEntityType.getMainOrg();
		if (StringUtils.isNotBlank(mainOrgProp)) {
			DynamicObject mainOrgObj = (DynamicObject) getModel().getValue(mainOrgProp);
			if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
				long orgID = (Long) mainOrgObj.getPkValue();
				IBaseDataService baseDataService = getModel().getService(IBaseDataService.class);
				QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formula", orgID);
				if (qFilter != null) {
					filterList.add(qFilter);
				}
			}
		}

		// Only formulas with status "C", enable "1" and usetype "1" whose first effective date is
		// on or before this rule's effective date remain.
		filterList.add(new QFilter("status", "=", "C"));
		filterList.add(new QFilter("enable", "=", "1"));
		filterList.add(new QFilter("usetype", "=", "1"));
		filterList.add(new QFilter("firstbsed", "<=", this.getModel().getValue("bsed")));
	}

	/**
	 * True when either formula is set, which means an area switch would discard a chosen formula
	 * and must be confirmed first.
	 */
	private boolean checkNeedConfirm() {
		// 校验分子公式和分母公式是否为空，如果有一个不为空,切换地区时,需要弹出确认框
		DynamicObject numeratorFormula = (DynamicObject) this.getModel().getValue("numerator");
		DynamicObject denominatorFormula = (DynamicObject) this.getModel().getValue("denominator");

		if (numeratorFormula == null && denominatorFormula == null) {
			return false;
		} else {
			return true;
		}
	}
}
