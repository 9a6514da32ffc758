/*
 * Provides the shared behaviour of the salary slip release dialogs. It reads defaults the opening
 * form passes as custom parameters and limits the display scheme F7 to the given country and
 * permitted organizations. It also checks data permission before release and tells the parent when
 * the dialog closes without a successful release. Subclasses call its hooks via super and use
 * getSalarySlipView and putCustomDatesToReturnData to build their results. The isClose page-cache
 * entry links afterDoOperation and beforeClosed: it is set only after a successful release, and
 * when it is absent, closing returns isOk false.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalarySlipPayPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Custom parameter keys the opening form uses to pass the default scheme id, the country id
     * and a JSON array of org ids.
     */
    public final static String SALARY_VIEW_ID_PARAM = "salaryViewId";
    public final static String COUNTRY_ID_PARAM = "countryId";
    public final static String ORG_ID_PARAM = "orgIdList";
    public static final String KEY_SALARYVIEW = "salaryview";
    public static final String BTN_OK = "donothing_release";

    public static final String CAPTION = "caption";
    public static final String REMARK = "remark";
    public static final String CLOSE_CALL_BACK = "releaseSalaryFormCloseCallBack";

    /**
     * Radio values for reusing the last view or using a new one, read by subclasses.
     */
    public static final String USE_LAST_VIEW = "1";
    public static final String USE_NEW_VIEW = "2";

    public static final String USE_VIEW = "useview";
    public static final String CAL_SALARY_SLIP_VIEW = "calSalarySlipView";
    /**
     * Incoming default dates are strings of epoch milliseconds; outgoing custom dates are the
     * form's Date values.
     */
    public static final String DEFAULT_STARTDATE_PARAM = "defaultStartDate";
    public static final String DEFAULT_ENDDATE_PARAM = "defaultEndDate";
    public static final String CUSTOM_STARTDATE = "customStartDate";
    public static final String CUSTOM_ENDDATE = "customEndDate";

    private static final String KEY_STARTDATE = "startdate";
    private static final String KEY_ENDDATE = "enddate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定F7选择前事件
        BasedataEdit view = this.getControl(SalarySlipPayPlugin.KEY_SALARYVIEW);
        // Without this registration, beforeF7Select would never run for the scheme field.
        view.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String defaultStartDate = (String) this.getView().getFormShowParameter().getCustomParam(DEFAULT_STARTDATE_PARAM);
        String defaultEndDate = (String) this.getView().getFormShowParameter().getCustomParam(DEFAULT_ENDDATE_PARAM);

        // An empty parameter leaves its date field untouched; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        if (SWCStringUtils.isNotEmpty(defaultStartDate)) {
            this.getModel().setValue(KEY_STARTDATE, new Date(Long.parseLong(defaultStartDate)));
        }

        if (SWCStringUtils.isNotEmpty(defaultEndDate)) {
            this.getModel().setValue(KEY_ENDDATE, new Date(Long.parseLong(defaultEndDate)));
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case SalarySlipPayPlugin.KEY_SALARYVIEW:
                // 按国家和组织权限过滤工资条显示方案
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The country id parameter must be present and numeric, since Long.parseLong
                // rejects null.
                param.getListFilterParameter().setFilter(new QFilter("country.id", "=",
                    Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam(SalarySlipPayPlugin.COUNTRY_ID_PARAM))));
                String orgString = (String) this.getView().getFormShowParameter().getCustomParam(SalarySlipPayPlugin.ORG_ID_PARAM);
                if (SWCStringUtils.isNotEmpty(orgString)) {
                    // orgIdList is a JSON array such as [1,2]. It is parsed into Longs and turned
                    // into a base-data permission filter for hsbs_salaryslipview; a null filter
                    // adds nothing.
                    List<Long> orgList = JSON.parseArray(orgString, Long.class);
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryslipview", orgList,
                        true);
                    if (baseDataFilter != null) {
                        param.getListFilterParameter().getQFilters().add(baseDataFilter);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {

            case SalarySlipPayPlugin.BTN_OK:
                // The permission check runs only when the parent view's form id is non-empty.
                String formId = this.getView().getParentView().getFormShowParameter().getFormId();
                if (SWCStringUtils.isNotEmpty(formId)) {
                    // 校验数据权限
                    if (SWCPermissionServiceHelper.checkCancelDataRight(this.getView())) {
                        e.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (SalarySlipPayPlugin.BTN_OK.equals(operateKey) && e.getOperationResult().isSuccess()) {
            // Marks a successful release so that beforeClosed does not report a cancel to the
            // parent.
            this.getPageCache().put("isClose", "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 未发布成功就关闭时，向父页面返回取消结果
        String closeTrue = this.getPageCache().get("isClose");
        // Any close without the flag, including the window's own close button, sends isOk false so
        // the parent can tell the release did not happen.
        if (SWCStringUtils.isEmpty(closeTrue)) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.FALSE);
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 增加自定义数据
     *
     * @param returnData 返回父页面的数据
     */
    protected void putCustomDatesToReturnData(Map<String, Object> returnData) {
        // Values are returned as read from the model, so a date field left empty yields null.
        returnData.put(CUSTOM_STARTDATE, this.getModel().getValue(KEY_STARTDATE));
        returnData.put(CUSTOM_ENDDATE, this.getModel().getValue(KEY_ENDDATE));

    }

    /**
     * 获取默认工资条显示方案
     *
     * @return 工资条显示方案，不存在时为null
     */
    public DynamicObject getSalarySlipView() {
        Object salaryViewId = this.getView().getFormShowParameter().getCustomParam(SalarySlipPayPlugin.SALARY_VIEW_ID_PARAM);
        if (salaryViewId == null) {
            return null;
        }
        // An id of "0" shows a tip on where to maintain a default scheme, and no scheme is loaded.
        if (SWCStringUtils.equals("0", String.valueOf(salaryViewId))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("您可前往“薪资核算应用>薪资核算体系>薪资核算组/薪资核算场景”，维护默认工资条显示方案，方便快速发布工资条。",
                    "SalarySlipPayPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return null;
        }
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsbs_salaryslipview");
        QFilter idFilter = new QFilter("id", "=", salaryViewId);
        // Only a scheme with enable "1" and status "C" is looked up, and the callers shown check
        // the result for null before using it.
        idFilter.and(new QFilter("enable", "=", "1"));
        idFilter.and(new QFilter("status", "=", "C"));
        return swcDataServiceHelper.queryOne("id,defaulttitle,autoendnote,isshowpayflow,enable,msgtemplate", new QFilter[] {idFilter}, "");
    }
}
