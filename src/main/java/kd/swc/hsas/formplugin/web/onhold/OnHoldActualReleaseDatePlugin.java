/*
 * Restricts a date picker to the range from an optional caller-supplied earliest start date up to
 * today, and hands the chosen date back to the opening page when the OK operation finishes.
 * beforeBindData sets both bounds before the form is shown. afterDoOperation sends the OK
 * operation key to clickOkEvent, which checks that a date was picked and returns it as a
 * yyyy-MM-dd string.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 实际解薪日期选择弹出框。
 * 可选择小于等于当前日期、
 * 且大于等于最早开始日期的实际解薪日期，点击确定后返回父页面。
 */
public class OnHoldActualReleaseDatePlugin extends AbstractBillPlugIn {

    /**
     * 日志
     */
    private Log logger = LogFactory.getLog(OnHoldActualReleaseDatePlugin.class);
    /** ACTUALRELEASEDATE：实际解薪日期控件 */
    private static final String ACTUALRELEASEDATE = "actualreleasedate";
    /** BTN_OK_OP：确定按钮 */
    private static final String BTN_OK_OP = "donothing_ok";

    @Override
    public void beforeBindData(EventObject evt) {
        //实际解薪日期
        DateEdit actualReleaseDateEdit = (DateEdit) getView().getControl(ACTUALRELEASEDATE);
        //不晚于当前日期
        actualReleaseDateEdit.setMaxDate(new Date());
        //且不早于最早开始日期
        String earlistStartDateStr = (String) getView().getFormShowParameter().getCustomParam("earlistStartDate");
        // The earliest start date is optional; when the custom parameter is missing or empty, only
        // the upper bound of today applies.
        if(SWCStringUtils.isNotEmpty(earlistStartDateStr)) {
            try {
                Date earlistStartDate = SWCDateTimeUtils.parseDate(earlistStartDateStr);
                actualReleaseDateEdit.setMinDate(earlistStartDate);
            } catch (ParseException e) {
                // A string that fails to parse is logged and setMinDate is never called, so the
                // form still opens with only the upper bound.
                logger.error("OnHoldActualReleaseDatePlugin formate date error!");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Only the OK operation key is handled; any other operation falls through the switch with
        // no effect.
        switch (opKey) {
            case BTN_OK_OP:
                //点击确定
                clickOkEvent(args);
                break;
        }
    }

    /**
     * 确定按钮事件
     *
     * @param args
     */
    private void clickOkEvent(AfterDoOperationEventArgs args) {
        //实际解薪日期
        Date actualReleaseDate = (Date) getModel().getValue(ACTUALRELEASEDATE);
        // With no date picked, the user gets an error notification and the form stays open with
        // nothing returned.
        if (actualReleaseDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择实际解薪日期。", "OnHoldActualReleaseDatePlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        //当前表单返回数据到父页面
        Map<String, String> resultMap = new HashMap<>(2);
        resultMap.put("operate", "ok");//按钮类型添加提交标记
        //前台格式为yyyy-MM-dd
        resultMap.put("actualReleaseDate", SWCDateTimeUtils.format(actualReleaseDate, "yyyy-MM-dd"));
        // The map is returned while the view is still open and only then is the view closed; a
        // missing date never reaches this point.
        getView().returnDataToParent(resultMap);
        getView().close();
    }
}
