/*
 * Static helpers for the on-hold bill list. They load one bill by key with a fixed field set,
 * start the release and stop-payment actions, and pick a font colour for a status cell. The
 * release action opens a modal date form and the stop action opens a yes/no confirm. Neither
 * action changes data here: the work continues in the caller's close or confirm callback, matched
 * on the keys donothing_release and donothing_stoppay. Both actions require at least one selected
 * id before they run any query.
 */
package kd.swc.hsas.business.onhold.helper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 停缓发单据的公共方法：查询、解薪与终止发放前的确认。
 */
public final class OnHoldBillHelper {

    /** 停缓发单据实体 */
    public static final String ENTITY_ONHOLDBILL = "hsas_onholdbill";
    /** 实际解薪日期选择弹框 */
    public static final String FORM_ACTUALRELEASEDATE = "hsas_actualreleasedate";
    private static final String PROJECT = "swc-hsas-business";
    /**
     * Field list used by queryOnHoldByPkId; only these properties are requested for the returned
     * bill.
     */
    private static final String SELECT_FIELDS = "id,status,startdate,org.id,person.id,person.person.name,person.person.number,"
        + "salaryfile.id,salaryfile.number,caltask.id,caltask.number,calamount,calcurrency.id,payoutitem.id";

    private OnHoldBillHelper() {
    }

    /**
     * 按主键查停缓发单据。
     *
     * @param pkId 主键
     * @return 单据；不存在时为 null
     */
    public static DynamicObject queryOnHoldByPkId(Long pkId) {
        // A null key returns null without querying, the same result a missing bill gives.
        if (pkId == null) {
            return null;
        }
        return new SWCDataServiceHelper(ENTITY_ONHOLDBILL).queryOne(SELECT_FIELDS, pkId);
    }

    /**
     * 解薪第一步：未选数据时提示；否则打开实际解薪日期弹框，最早可选日期为所选单据中最早的停缓发开始日期，
     * 关闭时以 donothing_release 回调列表。
     */
    public static void confirmRelPerson(IFormView view, List<Long> selectedIds) {
        if (selectedIds == null || selectedIds.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "OnHoldBillHelper_0", PROJECT));
            return;
        }
        // Holds the minimum start date across the selection; bills without a start date are
        // ignored, so it stays null when none has one.
        Date earliest = null;
        for (DynamicObject bill : new SWCDataServiceHelper(ENTITY_ONHOLDBILL).query("id,startdate",
            new QFilter("id", "in", selectedIds).toArray())) {
            Date start = bill.getDate("startdate");
            // Keeps the earlier of the two dates: for bills starting in March and January of one
            // year, the January date remains.
            if (start != null && (earliest == null || start.before(earliest))) {
                earliest = start;
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ACTUALRELEASEDATE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("实际解薪日期", "OnHoldBillHelper_1", PROJECT));
        // With no start date found, the parameter is not set and the date form gets no lower bound
        // from here.
        if (earliest != null) {
            parameter.setCustomParam("earlistStartDate", SWCDateTimeUtils.format(earliest, "yyyy-MM-dd"));
        }
        // Only the action key donothing_release is supplied; the release itself is done by
        // whichever close callback handles that key.
        parameter.setCloseCallBack(new CloseCallBack((String) null, "donothing_release"));
        view.showForm(parameter);
    }

    /**
     * 终止发放第一步：未选数据时提示；否则请用户确认，确认框的回调标识为 donothing_stoppay。
     */
    public static void confirmStopPerson(IFormView view, List<Long> selectedIds) {
        if (selectedIds == null || selectedIds.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "OnHoldBillHelper_0", PROJECT));
            return;
        }
        // The count is the list size, so three selected rows put 3 into the text; duplicate ids
        // would be counted too.
        String msg = MessageFormat.format(ResManager.loadKDString("终止发放后，所选的{0}条停缓发记录将不再发放，确认继续？",
            "OnHoldBillHelper_2", PROJECT), selectedIds.size());
        // Nothing is stopped here; the confirm callback matching donothing_stoppay performs the
        // stop after the user answers.
        view.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("donothing_stoppay"));
    }

    /**
     * 停缓发状态单元格的样式：停缓发与待发放为橙色，已终止发放与已废弃为红色，已解薪为绿色，其余无样式。
     */
    public static java.util.Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        // When a colour applies, the map holds only the key fc; an empty map leaves the cell with
        // default styling.
        java.util.Map<String, Object> style = new java.util.HashMap<>(4);
        kd.swc.hsbp.common.enums.OnHoldStatusEnum status = kd.swc.hsbp.common.enums.OnHoldStatusEnum.of(onHoldStatus);
        // A null result from of and the saved status both return the empty map.
        if (status == null || status == kd.swc.hsbp.common.enums.OnHoldStatusEnum.STATUS_SAVE) {
            return style;
        }
        switch (status) {
            case STATUS_ONHOLD:
            case STATUS_TOPAY:
                style.put("fc", "#FF991C");
                break;
            case STATUS_STOPPAY:
            case ABANDON:
                style.put("fc", "#FB2323");
                break;
            // Every enum constant not named above lands here, so any such status, including one
            // added later, gets this third colour.
            default:
                style.put("fc", "#1BA854");
                break;
        }
        return style;
    }
}
