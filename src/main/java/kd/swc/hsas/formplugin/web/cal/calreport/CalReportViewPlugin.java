/*
 * Shows a read-only report for one calculation record, chosen by the "calReportId" page parameter.
 * Before the data binds, it fills the summary labels and four entry grids: failure groups, formula
 * message groups, tip message groups and retro records. Clicks on the count labels and the version
 * label open list or form pages filtered by the record id. Export operations have their permission
 * checked in beforeDoOperation and run in afterDoOperation; each one generates a download task id,
 * seeds progress keys in the page cache under that id and opens a modal progress page. Opening
 * salary detail results can pass through a template lookup whose close callback reopens the detail
 * page with the chosen template.
 */
package kd.swc.hsas.formplugin.web.cal.calreport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calreport.CalRecordViewHelper;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.calreport.helper.CalDetailExportHelper;
import kd.swc.hsas.business.cal.calreport.utils.CalReportDateUtil;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salaryresultlist.helper.HSASCalResultListHelper;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * @desc 计算结果报告-查看
 */
public class CalReportViewPlugin extends SWCDataBaseEdit {
    private static final String CAL_TIP_MESSAGE_TYPE_CAL_NO_SEQ = "2";

    /**
     * Keys of label controls written through modifyLabelValue; the total, success and fail count
     * labels, the version label and the two message count labels are also registered for clicks in
     * registerListener.
     */
    private static final String CAL_TASK_NUMBER_LABEL = "caltasknumber";

    private static final String OPERATE_TYPE_LABEL = "operatetype";

    private static final String TOTAL_COUNT_LABEL = "totalcount";

    private static final String SUCCESS_COUNT_LABEL = "successcount";

    private static final String FAIL_COUNT_LABEL = "failcount";

    private static final String CAL_TASK_NAME_LABEL = "caltaskname";

    private static final String SALARY_ITEM_COUNT = "itemcount";

    private static final String ROLL_BACK_LABEL = "rollbacklabel";

    private static final String CAL_TOOL_VERSION = "caltoolversion";

    private static final String CREATOR_NAME_LABEL = "createname";

    private static final String CAL_USE_TIME = "calusetime";

    private static final String CAL_START_TIME = "calstarttime";

    private static final String CAL_END_TIME = "calendtime";

    /**
     * Entry grid of failure groups, filled by loadCalFailInfo; viewPerson and entryDataExport read
     * its currently selected row.
     */
    private static final String CAL_FAIL_ENTRY_ENTITY = "entryentity";

    /**
     * Map key under which getCalMessage stores the payroll group version id, read back in
     * openCalResultDetailPage.
     */
    private static final String PAYROLL_GROUP_VID = "payRollGroupVid";

    /**
     * Operation key of the failure-group export; beforeDoOperation checks its permission and
     * afterDoOperation runs entryDataExport.
     */
    private static final String ENTRY_EXPORT_DATA = "donothing_exportdata";

    /**
     * 一页限制导出数据量
     */
    public static final Integer PAGE_SIZE = 100;

    /**
     * Prefix of a page-cache key; the download task id is appended, so two exports started from
     * the same page keep separate progress entries.
     */
    private static final String PROGRESS = "progress";

    /**
     * Prefix of the page-cache completion key, also suffixed with the download task id.
     */
    private static final String COMPLETE = "complete";

    private static final String MODULE_NAME = "swc-hsas-formplugin";


    //计算公式报错信息数量
    private static final String MESSAGECOUNT = "messagecount";

    //公式报错信息列表
    private static final String MESSAGEENTRY = "messageentry";

    //导出计算消息数据
    private static final String DONOTHING_EXPORTMESSAGEDATA = "donothing_exportmessagedata";
    //查看薪资明细结果
    private static final String DONOTHING_VIEWSALARYDETAIL = "donothing_viewsalarydetail";

    //查看计算公式错误人员列表
    private static final String DONOTHING_VIEWMESSAGEPERSON = "donothing_viewmessageperson";

    /**
     * Operation that opens the person list for the selected failure group.
     */
    private static final String DONOTHING_VIEWPERSON = "donothing_viewperson";

    /**
     * Entry grid of retro records, filled by loadRetroReportData and read by the view-report
     * operation.
     */
    private static final String RETROENTRY = "retroentry";

    /**
     * Operation that opens the selected retro record in another instance of this report form.
     */
    private static final String DONOTHING_VIEWREPORT = "donothing_viewreport";

    /**
     * Entry grid of tip message groups, filled by loadCalTipMessageData; its "caltype" column
     * drives the filtered view and the export.
     */
    private static final String TIPMSGENTRY = "tipmsgentry";

    /**
     * Label showing the total tip message count; clicking it opens all tip messages for the
     * record.
     */
    private static final String CALTIPSCOUNT = "caltipscount";

    /**
     * Tip message export key; beforeDoOperation checks its permission, while afterDoOperation
     * matches the same text as a literal.
     */
    public static final String DONOTHING_TIPMSGEXPORT = "donothing_tipmsgexport";

    /**
     * Registers this plugin as the click listener of the labels, so click() receives their events;
     * each key must exist on the form because the control is cast and used directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label textEdit = (Label) this.getView().getControl(CAL_TOOL_VERSION);
        textEdit.addClickListener(this);
        Label totalLabel = (Label) this.getView().getControl(TOTAL_COUNT_LABEL);
        totalLabel.addClickListener(this);
        Label successLabel = (Label) this.getView().getControl(SUCCESS_COUNT_LABEL);
        successLabel.addClickListener(this);
        Label failLabel = (Label) this.getView().getControl(FAIL_COUNT_LABEL);
        failLabel.addClickListener(this);

        Label messageCountLabel = (Label) this.getView().getControl(MESSAGECOUNT);
        messageCountLabel.addClickListener(this);

        Label calTipsCount = (Label) getControl(CALTIPSCOUNT);
        calTipsCount.addClickListener(this);
    }

    /**
     * Loads all report data here, so labels and entries hold their values before the view binds
     * them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.loadBaseData();
    }

    /**
     * 加载基础数据
     */
    private void loadBaseData() {
        // With no calReportId parameter, or no matching record, the method returns and every label
        // keeps its design-time text.
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        String calTaskNumber = calReportInfo.getString("caltask.number");
        this.modifyLabelValue(CAL_TASK_NUMBER_LABEL, calTaskNumber);
        String optType = calReportInfo.getString("optype");
        String optName = "";
        // Maps operation type codes to localized names; any other code is shown as it stands, so a
        // type "5" displays "5".
        if (SWCStringUtils.equals(optType, "1")) {
            optName = ResManager.loadKDString("计算", "CalReportViewPlugin_0",
                    MODULE_NAME, new Object[0]);
        } else if (SWCStringUtils.equals(optType, "2")) {
            optName = ResManager.loadKDString("计算回滚", "CalReportViewPlugin_1",
                    MODULE_NAME, new Object[0]);
        } else if (SWCStringUtils.equals(optType, "3")) {
            optName = ResManager.loadKDString("计算税前", "CalReportViewPlugin_2",
                    MODULE_NAME, new Object[0]);
        } else if (SWCStringUtils.equals(optType, "4")) {
            optName = ResManager.loadKDString("计算税后", "CalReportViewPlugin_3",
                    MODULE_NAME, new Object[0]);
        } else {
            optName = optType;
        }
        this.getModel().setValue(OPERATE_TYPE_LABEL, optName);

        String calStatus = calReportInfo.getString("calstatus");
        // The rollback notice is set only when the operation is a calculation ("1") and the status
        // is "3"; otherwise the label is left unchanged.
        if (SWCStringUtils.equals(optType, "1") &&
                SWCStringUtils.equals(calStatus, "3")) {
            String msg = ResManager.loadKDString("计算被终止，已进行回滚，共回滚",
                    "CalReportViewPlugin_19", MODULE_NAME, new Object[0]);
            this.modifyLabelValue(ROLL_BACK_LABEL, msg);
        }

        int totalCount = calReportInfo.getInt("totalcount");
        this.modifyLabelValue(TOTAL_COUNT_LABEL,
                String.valueOf(totalCount));
        int successCount = calReportInfo.getInt("sucesscount");
        this.modifyLabelValue(SUCCESS_COUNT_LABEL,
                String.valueOf(successCount));
        int failCount = calReportInfo.getInt("failcount");
        this.modifyLabelValue(FAIL_COUNT_LABEL,
                String.valueOf(failCount));

        // The failure panel is collapsed when no person failed and expanded otherwise, so it
        // follows the failcount value just read.
        Container flexContainer = (Container) this.getView().getControl(
                "flexpanelap211");
        if (failCount == 0) {
            flexContainer.setCollapse(true);
        } else {
            flexContainer.setCollapse(false);
        }
        // The task name is a multilingual value; getLocaleValue gives the text for the current
        // language.
        OrmLocaleValue localName = (OrmLocaleValue) calReportInfo.get("caltask.name");
        this.modifyLabelValue(CAL_TASK_NAME_LABEL,
                localName.getLocaleValue());
        int salaryItemCount = calReportInfo.getInt("salaryitemcount");
        this.modifyLabelValue(SALARY_ITEM_COUNT,
                String.valueOf(salaryItemCount));
        String calVersionNo = calReportInfo.getString("calversionno");
        this.modifyLabelValue(CAL_TOOL_VERSION, calVersionNo);
        // The version number is also stored in the model, because click() reads it from there when
        // the version label is clicked.
        this.getModel().setValue("calversionno", calVersionNo);
        OrmLocaleValue creatorName = (OrmLocaleValue) calReportInfo.get("creator.name");
        // The creator name may be missing; in that case the creator label keeps its design-time
        // text.
        if (creatorName != null) {
            this.modifyLabelValue(CREATOR_NAME_LABEL,
                    creatorName.getLocaleValue());
        }
        Date calStartTime = calReportInfo.getDate("starttime");
        Date calEndTime = calReportInfo.getDate("endtime");
        // The duration text is built from the start and end times; the two times are then
        // formatted separately in the user's time zone.
        String timeStr = CalReportDateUtil.getTimeStr(calStartTime, calEndTime);
        this.modifyLabelValue(CAL_USE_TIME, timeStr);
        String calStartStr = SWCInteDateTimeUtil.formatTimeWithUserZone(calStartTime);
        String calEndStr = SWCInteDateTimeUtil.formatTimeWithUserZone(calEndTime);
        this.modifyLabelValue(CAL_START_TIME, calStartStr);
        this.modifyLabelValue(CAL_END_TIME, calEndStr);
        //查看失败人员数据
        long recordId = calReportInfo.getLong("id");
        this.loadCalFailInfo(recordId);
        //查看公式报错信息
        this.loadCalMessageData(recordId, calVersionNo);
        //计算提示信息处理
        this.loadCalTipMessageData(recordId);

        this.loadRetroReportData(recordId, calReportInfo.getBoolean("caltask.isenableretro"));

        // isRetro is set when afterDoOperation opens a retro record from the retro grid; such a
        // view hides the result detail button.
        Object isRetro = this.getView().getFormShowParameter().getCustomParam("isRetro");
        if (isRetro != null && (Boolean) isRetro) {
            this.getView().setVisible(Boolean.FALSE, "viewcalresultdetail");
        }
    }

    /**
     * Shows the number of tip messages for the record and fills the tip grid with one row per
     * group returned by CalRecordViewHelper.
     */
    private void loadCalTipMessageData(long recordId) {
        QFilter filter = new QFilter("record.id", "=", recordId);
        int count = new SWCDataServiceHelper("hsas_caltipmessage").count(new QFilter[]{filter});
        Label countLabel = (Label) this.getView().getControl(CALTIPSCOUNT);
        countLabel.setText(String.valueOf(count));

        CalRecordViewHelper recordViewHelper = new CalRecordViewHelper();
        List<Map<String, Object>> resultList = recordViewHelper.getCalTipMessageGroupData(recordId);
        Container flexContainer = (Container) this.getView().getControl("flexpanelap6");
        // An empty group list collapses the tip panel and leaves the grid untouched.
        if (resultList.size() == 0) {
            flexContainer.setCollapse(true);
            return;
        } else {
            flexContainer.setCollapse(false);
        }
        TableValueSetter setter = new TableValueSetter();
        setter.addField("tipmsgnumber");
        setter.addField("caltype");
        setter.addField("tipmsg");
        setter.addField("tipmsgcount");
        // Rows are staged in the TableValueSetter and written in one batch between beginInit and
        // endInit, after deleteEntryData clears the old rows so a reload does not repeat them.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        int index = 1;
        String number = null;
        for (Map<String, Object> tempMap : resultList) {
            // Numbers rows in list order with the "R" prefix, so the first group becomes "R001"
            // and the twelfth "R012".
            number = this.getFailClassCode(index, "R");
            setter.addRow(number, tempMap.get("type"), tempMap.get("message"), tempMap.get("count"));
            index++;
        }
        model.deleteEntryData(TIPMSGENTRY);
        model.batchCreateNewEntryRow(TIPMSGENTRY, setter);
        model.endInit();
        this.getView().updateView(TIPMSGENTRY);
    }


    /**
     * Routes label clicks by control key; calVersionNo is read first because only the version
     * branch uses it.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String calVersionNo = (String) this.getModel().getValue("calversionno");
        if (SWCStringUtils.equals(CAL_TOOL_VERSION, key)) {
            FormShowParameter show = new FormShowParameter();
            show.setFormId("hsas_calversionlist");
            show.setCaption(ResManager.loadKDString("核算工具版本", "CalReportViewPlugin_4",
                    MODULE_NAME, new Object[0]));
            // Opens the version list in a new main tab and passes the report's version number for
            // that page to use.
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("calversionno", calVersionNo);
            this.getView().showForm(show);
        } else if (SWCStringUtils.equals(TOTAL_COUNT_LABEL, key)) {
            this.clickCalTotalCount("total");
        } else if (SWCStringUtils.equals(SUCCESS_COUNT_LABEL, key)) {
            this.clickCalSuccessCount("success");
        } else if (SWCStringUtils.equals(FAIL_COUNT_LABEL, key)) {
            this.clickCalFailCount("fail");
        } else if (MESSAGECOUNT.equals(key)) {
            this.clickMessageCount();
        } else if (CALTIPSCOUNT.equals(key)) {
            // true opens every tip message of the record, with no filter on the type of the
            // selected row.
            this.openCalTipsMessagePage(true);
        }
    }

    /**
     * The salary detail action runs here, before the operation executes; export actions are
     * blocked here when the user lacks the export permission.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, DONOTHING_VIEWSALARYDETAIL)) {
            this.openCalResultDetailPage(args);
        } else if (SWCStringUtils.equals(optKey, ENTRY_EXPORT_DATA)
                || DONOTHING_EXPORTMESSAGEDATA.equals(optKey) || DONOTHING_TIPMSGEXPORT.equals(optKey)) {
            // Checks the current user's permission against this form's entity; on denial it shows
            // a tip and cancels, so afterDoOperation never starts the export.
            long userId = RequestContext.get().getCurrUserId();
            boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",
                    this.getView().getEntityId(), "4730fc9f000004ae");
            if (!permFlag) {
                String msg = ResManager.loadKDString("无导出权限。", "CalReportViewPlugin_20",
                        MODULE_NAME, new Object[0]);
                this.getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Handles operations after they execute; the exports started here already passed the
     * permission check in beforeDoOperation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey, DONOTHING_VIEWPERSON)) {
            this.viewPerson();
        } else if (SWCStringUtils.equals(optKey, ENTRY_EXPORT_DATA)) {
            this.entryDataExport();
        } else if (DONOTHING_VIEWMESSAGEPERSON.equals(optKey)) {
            this.viewCalMessageDetail();
        } else if (DONOTHING_EXPORTMESSAGEDATA.equals(optKey)) {
            this.exportCalMessage();
        } else if (DONOTHING_VIEWREPORT.equals(optKey)) {
            // Reads the selected retro row; with no selection the row entity is null and nothing
            // opens.
            int index = this.getModel().getEntryCurrentRowIndex(RETROENTRY);
            DynamicObject viewObj = this.getModel().getEntryRowEntity(RETROENTRY, index);
            if (viewObj == null) {
                return;
            }
            long recordId = viewObj.getLong("retrorecord.id");
            FormShowParameter showParameter = new FormShowParameter();
            // Opens another instance of this report form for the retro record; isRetro makes
            // loadBaseData hide the result detail button there.
            showParameter.setFormId("hsas_calreport");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("calReportId", recordId);
            showParameter.setCustomParam("isRetro", true);
            this.getView().showForm(showParameter);
        } else if ("donothing_tipmsgview".equals(optKey)) {
            this.openCalTipsMessagePage(false);
        } else if ("donothing_tipmsgexport".equals(optKey)) {
            this.exportCalTipsMessageData();
        }
    }

    /**
     * Exports the tip messages of the selected group type, filtered by record id and "type", in
     * pages of PAGE_SIZE rows.
     */
    private void exportCalTipsMessageData() {
        int index = this.getModel().getEntryCurrentRowIndex(TIPMSGENTRY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(TIPMSGENTRY, index);
        if (viewObj == null) {
            return;
        }
        String type = viewObj.getString("caltype");
        FormShowParameter pageParameter = this.getView().getFormShowParameter();
        // The record id comes from the page parameter rather than the loaded report; without it
        // the export does not start.
        Long recordId = (Long) pageParameter.getCustomParam("calReportId");
        if (recordId == null) {
            return;
        }
        QFilter filter = new QFilter("record.id", "=", recordId);
        filter.and("type", "=", type);
        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        CalDetailExportHelper calDetailExportHelper = new CalDetailExportHelper();
        Map<String, String> headers = calDetailExportHelper.getCalTipsMessageExportHeaders();
        QFilter[] filters = new QFilter[]{filter};
        builder.setFilters(filters).setHeaders(headers);
        String downLoadTaskId = TaskUtil.getExportTaskID();
        // Counts with the same filters as the export, so the page count and the progress total
        // match the exported rows.
        int count = new SWCDataServiceHelper("hsas_caltipmessage").count(filters);
        CalDetailExportDto dto = builder.build();
        // Holds the number of pages despite its name: 250 rows give ceil(250 / 100) = 3, and 0
        // rows give 0.
        int pageSize = (int) Math.ceil(count * 1.0 / PAGE_SIZE);
        // Opens the progress page before the export starts, so the cache keys for this task id
        // already exist when the helper runs.
        this.openExportProgressBar(count, downLoadTaskId);

        String fileName = ResManager.loadKDString("计算提示消息",
                "CalMessageList_1", MODULE_NAME, new Object[0]);
        // The file name is the localized title followed by "_" and today's date in yyyyMMdd form.
        String dateTimeStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        fileName = fileName + '_' + dateTimeStr;
        calDetailExportHelper.exportCalTipsMessageData(fileName, dto, pageSize, this.getView(), count, downLoadTaskId);
    }


    /**
     * Opens the modal progress page for the tip export; the page id and task id let that page
     * locate this page's progress entries.
     */
    private void openExportProgressBar(int totalCount,String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        String exportMsg = ResManager.loadKDString("共选中%s条数据",
                "CalReportViewPlugin_18", MODULE_NAME, new Object[0]);
        para.setCustomParam("exportMsg", exportMsg);
        String tipHeatTitle = ResManager.loadKDString("导出进度",
                "CalReportViewPlugin_17", MODULE_NAME, new Object[0]);
        para.setCaption(tipHeatTitle);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Seeds progress and completion at zero for this task id; saveChanges writes them to the
        // page cache before the progress page opens.
        pageCache.put(PROGRESS + downLoadTaskId, 0.0d);
        pageCache.put(COMPLETE + downLoadTaskId, 0);

        pageCache.saveChanges();
        // closedCallBack in this class reacts only to "closecaldetailpage", so this action id goes
        // no further than the super call.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    /**
     * Opens the standard list of tip messages for the record; when isViewAll is false the list is
     * also filtered by the selected row's type.
     */
    private void openCalTipsMessagePage(boolean isViewAll) {
        FormShowParameter pageParameter = this.getView().getFormShowParameter();
        Long recordId = (Long) pageParameter.getCustomParam("calReportId");
        if (recordId == null) {
            return;
        }

        QFilter filter = new QFilter("record.id", "=", recordId);
        if (!isViewAll) {
            // With no selected tip row the method returns without opening anything.
            int index = this.getModel().getEntryCurrentRowIndex(TIPMSGENTRY);
            DynamicObject viewObj = this.getModel().getEntryRowEntity(TIPMSGENTRY, index);
            if (viewObj == null) {
                return;
            }
            String type = viewObj.getString("caltype");
            filter.and(new QFilter("type", "=", type));
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_caltipmessage");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("calRecordId", recordId);
        // The filter is added to the list's own QFilters, so the list shows only this record's
        // messages; calRecordId is also passed as a custom parameter.
        showParameter.getListFilterParameter().getQFilters().add(filter);
        this.getView().showForm(showParameter);
    }


    /**
     * Receives the template picked in the lookup that openCalResultDetailPage opened; a cancelled
     * or empty selection is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actId, "closecaldetailpage")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (SWCObjectUtils.isEmpty(returnData)) {
                return;
            }
            // The lookup is single-select, so only the first row is read; its primary key is the
            // template id.
            ListSelectedRow selectRow = returnData.get(0);
            Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
            this.openCalResultDetailPage(calResultTplId);
        }
    }


    /**
     * Opens the salary detail result list for the report's task using the chosen template; a null
     * form from the helper means nothing opens.
     */
    private void openCalResultDetailPage(Long calResultTplId) {
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        Long calTaskId = calReportInfo.getLong("caltask.id");
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        FormShowParameter showParameter = helper.getCalTableListForm(this.getView().getPageId(), calTaskId, calResultTplId);
        if (showParameter == null) {
            return;
        }
        // Stores the template id in the app cache under the new page's id plus
        // "_calResultTplCache", which lets the opened page find its template.
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = showParameter.getPageId();
        appCache.put(pageId + "_calResultTplCache", calResultTplId);
        showParameter.setCaption(ResManager.loadKDString("薪资明细结果",
                "CalReportViewPlugin_15", MODULE_NAME, new Object[0]));
        showParameter.setCustomParam("pageType", "salaryDetailResultPage");
        this.getView().showForm(showParameter);
    }

    /**
     * Resolves the report's payroll group from the task's group version, then picks a result
     * template: none opens the result page with id 0, one opens it directly, and several open a
     * lookup list.
     */
    private void openCalResultDetailPage(BeforeDoOperationEventArgs args) {
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null) {
            return;
        }
        Long calTaskId = calReportInfo.getLong("caltask.id");
        Map<String, Object> calMessage = this.getCalMessage(calTaskId);
        long payRollGroupVid = MapUtils.getLong(calMessage, PAYROLL_GROUP_VID);
        long payRollGroupId = HSASCalResultListHelper.getPayGroupIdByVid(payRollGroupVid);
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);
        if (calResultTpls == null || calResultTpls.size() == 0) {
            Long calResultTplId = 0L;
            this.openCalResultPage(calResultTplId, calTaskId);
            return;
        }
        // A single template that comes back empty stops the action and opens nothing.
        if (calResultTpls.size() == 1) {
            DynamicObject firstObj = calResultTpls.get(0);
            if (SWCObjectUtils.isEmpty(firstObj)) {
                return;
            }
            Long calResultTplId = firstObj.getLong("id");
            this.openCalResultPage(calResultTplId, calTaskId);
        } else {
            // The lookup is limited to templates of this payroll group that are in the collection,
            // start on or before today, have status "C" and are enabled.
            Set<Long> calResultTplIds = calResultTpls.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
            filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            filter.and("id", "in", calResultTplIds);
            List<QFilter> filters = new ArrayList<>();
            filters.add(filter);
            ListShowParameter showParameter = new ListShowParameter();
            // Preselects the default template when one exists; 0 means none, so no row is
            // preselected.
            long defaultTplId = getDefaultTplId(calResultTpls);
            if (defaultTplId > 0) {
                showParameter.setSelectedRow(defaultTplId);
            }
            showParameter.setBillFormId("hsas_calresulttpl");
            showParameter.setFormId("bos_listf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("选择模板",
                    "CalReportViewPlugin_14", MODULE_NAME, new Object[0]));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960px");
            styleCss.setHeight("580px");
            showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(false);
            showParameter.setShowTitle(false);
            // Closing the lookup calls closedCallBack with "closecaldetailpage", which then opens
            // the detail page for the chosen template.
            showParameter.setCloseCallBack(new CloseCallBack(this, "closecaldetailpage"));
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Returns the id of the first template whose "isdefault" string is not empty, or 0 when no
     * template has one.
     */
    private static long getDefaultTplId(DynamicObjectCollection calResultTpls) {
        for (DynamicObject dataObj : calResultTpls) {
            String isDefault = dataObj.getString("isdefault");
            if (SWCStringUtils.isNotEmpty(isDefault)) {
                return dataObj.getLong("id");
            }
        }
        return 0;
    }

    /**
     * 打开计算的结果
     */
    private void openCalResultPage(Long calResultTplId, Long calTaskId) {
        FormShowParameter formShowParameter = SalaryDetailResultListHelper.openCalResultDetailPage(calResultTplId, calTaskId, this.getView().getPageId());
        if (formShowParameter == null) {
            return;
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 自定义参数
     * taskName 计算记录名称
     * payRollGroupName 算薪组名称
     * payRollGroupVid 算薪组版本Id
     * calRuleName 计算规则名称
     * calRuleVid 计算规则版本Id
     * periodInfo 计算的时间段
     * payRollDateStr 发薪日期
     * orgId 核算任务的组织id
     *
     * @param calTaskId 核算任务id
     */
    public Map<String, Object> getCalMessage(Long calTaskId) {
        // Returns an empty map when the task cannot be found. Group and rule names are suffixed
        // with a space and the yyyyMMdd start date of their version, and periodInfo is always the
        // empty string.
        Map<String, Object> map = new HashMap<>(16);
        DynamicObject taskInfo = this.getTaskInfoObj(calTaskId);
        if (taskInfo == null) {
            return map;
        }
        String taskName = taskInfo.getString("name");
        String payRollGroupName = taskInfo.getString("payrollgroupv.name");
        Date groupbred = taskInfo.getDate("payrollgroupv.bsed");
        String groupbredStr = SWCDateTimeUtils.format(groupbred, "yyyyMMdd");
        String calRuleName = taskInfo.getString("calrulev.name");
        Date rulebred = taskInfo.getDate("calrulev.bsed");
        String rulebredStr = SWCDateTimeUtils.format(rulebred, "yyyyMMdd");
        Date payRollDate = taskInfo.getDate("payrolldate");
        String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);
        payRollGroupName = String.format("%s %s", payRollGroupName, groupbredStr);
        calRuleName = String.format("%s %s", calRuleName, rulebredStr);
        String periodInfo = "";
        map.put("taskName", taskName);
        map.put("payRollGroupName", payRollGroupName);
        map.put("payRollGroupVid", taskInfo.getLong("payrollgroupv.id"));
        map.put("calRuleName", calRuleName);
        map.put("calRuleVid", taskInfo.getLong("calrulev.id"));
        map.put("periodInfo", periodInfo);
        map.put("payRollDateStr", payRollDateStr);
        Long orgId = (Long) taskInfo.getLong("org.id");
        if (orgId != null) {
            map.put("orgId", orgId);
        }
        return map;
    }

    /**
     * Queries one task row with the listed fields, filtered by task id, and returns the query's
     * result as it is.
     */
    private DynamicObject getTaskInfoObj(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String field = "name,payrollgroup.name,payrollgroupv.name,"
                + "payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,"
                + "calrulev,calrulev.name,calrulev.bsed,calrulev.bsle,"
                + "payrolldate,calcount,period.name,org.id";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = new QFilter[]{taskFilter};
        DynamicObject taskInfo = helper.queryOne(field, filters);
        return taskInfo;
    }

    /**
     * 导出计算失败数据
     */
    private void entryDataExport() {
        int index = this.getModel().getEntryCurrentRowIndex(CAL_FAIL_ENTRY_ENTITY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(CAL_FAIL_ENTRY_ENTITY, index);
        if (viewObj == null){
            return;
        }
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo == null){
            return;
        }
        long recordId = calReportInfo.getLong("id");
        String failType = viewObj.getString("failtype");
        String errorElement = viewObj.getString("failelement");
        String failReason = viewObj.getString("failreason");
        this.doExport(recordId, failType, errorElement, failReason);
    }

    /**
     * Builds the detail filters and headers, creates a new download task id and hands everything
     * to startExport.
     */
    private void doExport(long recordId, String failType, String errorElement, String failReason){
        QFilter[] filters = this.getQueryFilters(recordId, failType, errorElement, failReason);
        CalDetailExportHelper helper = new CalDetailExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        builder.setFilters(filters).setHeaders(headers);
        String downLoadTaskId = TaskUtil.getExportTaskID();
        this.startExport(builder, downLoadTaskId, helper);
    }

    /**
     * Counts the matching detail rows, splits them into pages of PAGE_SIZE and creates a
     * CountDownLatch sized to the page count, shared with the progress setup and the
     * multi-threaded export.
     */
    private void startExport(CalDetailExportDto.Builder builder,String downLoadTaskId, CalDetailExportHelper helper) {
        CalDetailExportDto dto = builder.build();
        QFilter[] filters = dto.getFilters();
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_caldetail", filters);
        // 生成页数
        int totalPages = (int) Math.ceil(totalElements * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        this.openExportProgressBar(totalElements,totalPages, countDownLatch, downLoadTaskId);
        Map<String, String> headers = dto.getHeaders();
        LocalDate now = LocalDate.now();
        // Builds an MMdd stamp with Locale.ROOT so the digits stay ASCII; month 3 day 7 gives
        // "0307", which fills the file name pattern.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("核算记录详细表导出_%s"
                , "CalReportViewPlugin_16", MODULE_NAME, new Object[0]), date);
        RequestContext ctx = RequestContext.get();
        helper.mutiThreadExport(ctx, fileName, headers, totalPages,
                filters, countDownLatch, this.getView(),totalElements,downLoadTaskId, "hsas_calreport");
    }

    /**
     * Opens the modal progress page for the latch-based exports and seeds its cache entries from
     * the latch's current count.
     */
    private void openExportProgressBar(int totalCount, int totalPages,
                                       CountDownLatch countDownLatch, String downLoadTaskId) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        para.setCustomParam("totalCount", totalCount);
        para.setCustomParam("status", 0);
        para.setCustomParam("downLoadTaskId", downLoadTaskId);
        String exportMsg = ResManager.loadKDString("共选中%s条数据",
                "CalReportViewPlugin_18", MODULE_NAME, new Object[0]);
        para.setCustomParam("exportMsg", exportMsg);
        String tipHeatTitle = ResManager.loadKDString("导出进度",
                "CalReportViewPlugin_17", MODULE_NAME, new Object[0]);
        para.setCaption(tipHeatTitle);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // With no pages there is nothing to export, so progress is set to 100 in the cache and as
        // a parameter; the completion key is not set on this path.
        if (totalPages <= 0) {
            pageCache.put(PROGRESS + downLoadTaskId, 100);
            para.setCustomParam(PROGRESS, 100);
        } else {
            // The latch was just created, so its count equals totalPages and both values come out
            // as 0: with 3 pages, (3 - 3) / 3 = 0 and (3 - 3) * 100 = 0.
            pageCache.put(PROGRESS + downLoadTaskId, (totalPages - countDownLatch.getCount()) / totalPages);
            pageCache.put(COMPLETE + downLoadTaskId, (totalPages - countDownLatch.getCount()) * 100);
        }

        pageCache.saveChanges();
        // 设置关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);

        this.getView().showForm(para);
    }


    /**
     * Always filters by record id and adds an equality condition for each non-empty group value;
     * an empty value is dropped, which widens the match.
     */
    private QFilter[] getQueryFilters(long recordId, String failType, String errorElement, String failReason) {
        QFilter filter = new QFilter("record.id", "=", recordId);
        if (SWCStringUtils.isNotEmpty(failType)) {
            QFilter failTypeFilter = new QFilter("failtype", "=", failType);
            filter.and(failTypeFilter);
        }
        if (SWCStringUtils.isNotEmpty(errorElement)) {
            QFilter errorElementFilter = new QFilter("errorelement", "=", errorElement);
            filter.and(errorElementFilter);
        }
        if (SWCStringUtils.isNotEmpty(failReason)) {
            // The grid's failure reason is compared with the "failmsg" column, just as
            // "failelement" maps to "errorelement".
            QFilter failReasonFilter = new QFilter("failmsg", "=", failReason);
            filter.and(failReasonFilter);
        }
        QFilter[] filters = new QFilter[]{filter};
        return filters;
    }

    /**
     * Opens the detail person list for the selected failure group and passes its type, element and
     * reason as custom parameters.
     */
    private void viewPerson() {
        int index = this.getModel().getEntryCurrentRowIndex(CAL_FAIL_ENTRY_ENTITY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(CAL_FAIL_ENTRY_ENTITY, index);
        if (viewObj == null) {
            return;
        }
        ListShowParameter showParameter = this.getListShowParameter();
        showParameter.setCustomParam("pageType", "viewPerson");
        String failType = viewObj.getString("failtype");
        showParameter.setCustomParam("failType", failType);
        String errorElement = viewObj.getString("failelement");
        showParameter.setCustomParam("errorElement", errorElement);
        String failReason = viewObj.getString("failreason");
        showParameter.setCustomParam("failReason", failReason);
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        // The caption ends with the group's class code, for example "-F002" for the second failure
        // group.
        String failCode = viewObj.getString("classcode");
        StringBuilder sb = new StringBuilder();
        String failStr = ResManager.loadKDString("计算失败人员列表",
                "CalReportViewPlugin_12", MODULE_NAME, new Object[0]);
        sb.append(failStr);
        sb.append('-').append(failCode);
        showParameter.setCaption(sb.toString());
        this.getView().showForm(showParameter);
    }

    /**
     * 查看公式页面信息
     */
    private void viewCalMessageDetail() {
        int index = this.getModel().getEntryCurrentRowIndex(MESSAGEENTRY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(MESSAGEENTRY, index);
        if (viewObj == null) {
            return;
        }

        ListShowParameter showParameter = this.getCalMessageParameter();

        Long formulaId = viewObj.getLong("formulaid");
        String message = viewObj.getString("message");
        String number = viewObj.getString("messagenumber");
        showParameter.setCustomParam("formulaId", formulaId);
        showParameter.setCustomParam("message", message);
        showParameter.setCustomParam("pageType", "viewDetail");

        StringBuilder sb = new StringBuilder();
        String failStr = ResManager.loadKDString("公式输出消息人员列表",
                "CalReportViewPlugin_21", MODULE_NAME, new Object[0]);
        sb.append(failStr);
        // The caption ends with the row's message number, such as "-M003".
        sb.append('-').append(number);
        showParameter.setCaption(sb.toString());
        this.getView().showForm(showParameter);
    }

    /**
     * Base list parameters for formula messages; calRecordId comes from the page parameter and may
     * be null.
     */
    private ListShowParameter getCalMessageParameter() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_calmessage");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        FormShowParameter pageParameter = this.getView().getFormShowParameter();
        Long recordId = (Long) pageParameter.getCustomParam("calReportId");
        showParameter.setCustomParam("calRecordId", recordId);
        return showParameter;
    }

    /**
     * Shared base for the person lists opened by the count labels and by viewPerson; callers add
     * the caption and pageType.
     */
    private ListShowParameter getListShowParameter() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("hsas_caldetaillist");
        showParameter.setBillFormId("hsas_caldetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }


    /**
     * 计算成功数
     */
    private void clickCalSuccessCount(String pageType) {
        ListShowParameter showParameter = this.getListShowParameter();
        String tipHeatTitle = ResManager.loadKDString("计算报告人员列表-成功",
                "CalReportViewPlugin_10", MODULE_NAME, new Object[0]);
        showParameter.setCaption(tipHeatTitle);
        showParameter.setCustomParam("pageType", pageType);
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Opens every formula message of the record with pageType "allCount".
     */
    private void clickMessageCount() {
        ListShowParameter showParameter = this.getCalMessageParameter();
        showParameter.setCustomParam("pageType", "allCount");
        String param = ResManager.loadKDString("公式输出消息人员列表",
                "CalReportViewPlugin_21", MODULE_NAME, new Object[0]);
        showParameter.setCaption(param);
        this.getView().showForm(showParameter);
    }

    /**
     * 计算失败数
     */
    private void clickCalFailCount(String pageType) {
        ListShowParameter showParameter = this.getListShowParameter();
        String tipHeatTitle = ResManager.loadKDString("计算报告人员列表-失败",
                "CalReportViewPlugin_11", MODULE_NAME, new Object[0]);
        showParameter.setCaption(tipHeatTitle);
        showParameter.setCustomParam("pageType", pageType);
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        this.getView().showForm(showParameter);

    }

    /**
     * 计算总数
     */
    private void clickCalTotalCount(String pageType) {
        ListShowParameter showParameter = this.getListShowParameter();
        String tipHeatTitle = ResManager.loadKDString("计算报告人员列表-总",
                "CalReportViewPlugin_9", MODULE_NAME, new Object[0]);
        showParameter.setCaption(tipHeatTitle);
        showParameter.setCustomParam("pageType", pageType);
        DynamicObject calReportInfo = this.getCalReportInfo();
        if (calReportInfo != null) {
            long recordId = calReportInfo.getLong("id");
            showParameter.setCustomParam("recordId", recordId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Calls the helper on each use and keeps no loaded value, so every caller triggers its own
     * lookup.
     */
    private DynamicObject getCalReportInfo() {
        Long calReportId = (Long) this.getView().getFormShowParameter().getCustomParam("calReportId");
        if (calReportId == null) {
            return null;
        }
        CalRecordViewHelper helper = new CalRecordViewHelper();
        DynamicObject calReportInfo = helper.getCalReportInfoById(calReportId);
        return calReportInfo;
    }

    /**
     * 加载计算失败信息
     */
    private void loadCalFailInfo(long recordId) {
        CalRecordViewHelper helper = new CalRecordViewHelper();
        List<Map<String, Object>> failInfoList = helper.getCalFailGroupInfo
                (recordId, CalStatusEnum.FAIL.getCode());
        if (failInfoList == null || failInfoList.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        for (Map<String, Object> failInfoMap : failInfoList) {
            int detailIndex = model.createNewEntryRow(CAL_FAIL_ENTRY_ENTITY);
            // The new row index is zero-based, so 1 is added: the first row gets "F001".
            String failClassCode = this.getFailClassCode(detailIndex + 1, "F");
            model.setValue("classcode", failClassCode, detailIndex);
            model.setValue("failtype", failInfoMap.get("failType"), detailIndex);
            model.setValue("failelement", failInfoMap.get("errorElement"), detailIndex);
            model.setValue("failreason", failInfoMap.get("failMsg"), detailIndex);
            model.setValue("personcount", failInfoMap.get("count"), detailIndex);
        }
        this.getView().updateView(CAL_FAIL_ENTRY_ENTITY);
    }

    /**
     * 获取失败分类编号
     */
    private String getFailClassCode(int index, String startNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append(startNumber);
        if (index >= 1 && index <= 9) {
            sb.append("00").append(index);
        } else if (index >= 10 && index <= 99) {
            sb.append('0').append(index);
        } else if (index >= 100 && index <= 999) {
            sb.append(index);
        }
        return sb.toString();
    }

    /**
     * 修改标签显示文本
     */
    private void modifyLabelValue(String labelName, String modifyStr) {

        // The control under labelName is cast to Label, so every key passed here must name a
        // label.
        Label lable = (Label) this.getControl(labelName);
        lable.setText(modifyStr);
    }

    /**
     * Hides the retro panel when the task has retro disabled; otherwise lists the linked retro
     * records oldest first, with each one's message count.
     */
    private void loadRetroReportData(Long recordId, boolean isEnableRetro) {
        if (!isEnableRetro) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrorecordref");
        QFilter filter = new QFilter("calrecord.id", "=", recordId);
        DynamicObjectCollection reportRelList = helper.queryOriginalCollection("retrorecord.id"
                , new QFilter[]{filter}, "createtime asc");
        Container flexContainer = (Container) this.getView().getControl("flexpanelap5");
        // No linked retro records collapse the panel and leave the grid as it is.
        if (reportRelList.size() == 0) {
            flexContainer.setCollapse(true);
            return;
        } else {
            flexContainer.setCollapse(false);
        }
        List<Long> recordIdList = new ArrayList<>(reportRelList.size());
        StringBuilder replaceStr = new StringBuilder();
        for (DynamicObject obj : reportRelList) {
            recordIdList.add(obj.getLong("retrorecord.id"));
            // Builds one "?," per id; the earlier return ensures at least one, so trimming the
            // last character gives, for three ids, "?,?,?".
            replaceStr.append('?').append(',');
        }
        Map<Long, Integer> reportMsgCountMap = this.getMessageCountByRecordId(recordIdList, replaceStr.substring(0, replaceStr.length() - 1));
        TableValueSetter setter = new TableValueSetter();
        setter.addField("retrorecord");
        setter.addField("reportmsgcount");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        Integer messageCount = null;
        // Rows follow the createtime order of the query; a record with no messages is absent from
        // the count map and shows 0.
        for (Long id : recordIdList) {
            messageCount = reportMsgCountMap.get(id);
            if (messageCount == null) {
                messageCount = 0;
            }
            setter.addRow(id, messageCount);
        }
        model.deleteEntryData(RETROENTRY);
        model.batchCreateNewEntryRow(RETROENTRY, setter);
        model.endInit();
        this.getView().updateView(RETROENTRY);
    }

    /**
     * 加载公式输出消息信息
     */
    private void loadCalMessageData(Long recordId, String calVersionNo) {
        QFilter filter = new QFilter("record.id", "=", recordId);
        int count = this.getMessageCount(filter);
        Label countLabel = (Label) this.getView().getControl(MESSAGECOUNT);
        countLabel.setText(String.valueOf(count));

        Container flexContainer = (Container) this.getView().getControl("flexpanelap4");
        // With no messages the panel is collapsed and the group query is skipped.
        if (count < 1) {
            flexContainer.setCollapse(true);
            return;
        } else {
            flexContainer.setCollapse(false);
        }

        CalRecordViewHelper recordViewHelper = new CalRecordViewHelper();
        List<Map<String, Object>> resultList = recordViewHelper.getCalMessageGroupData(recordId);
        if (resultList.size() == 0) {
            return;
        }

        // Groups the rows by formula id so each formula's messages can be written together under
        // that formula's name.
        Map<Long, List<Map<String, Object>>> resultMap =
                resultList.stream().collect(Collectors.groupingBy(obj -> (Long) obj.get("fformulaid")));
        Map<Long, String> formulaMap = recordViewHelper.getFormulaMap(resultMap.keySet(), calVersionNo);

        TableValueSetter setter = new TableValueSetter();
        setter.addField("messagenumber");
        setter.addField("formula");
        setter.addField("message");
        setter.addField("filecount");
        setter.addField("formulaid");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        int index = 1;
        List<Map<String, Object>> tempList = null;
        String number = null;
        // Rows follow the iteration order of formulaMap; a group whose formula id has no entry
        // there is not shown, and a formula with no groups is skipped.
        for (Map.Entry<Long, String> formuaEntry : formulaMap.entrySet()) {
            tempList = resultMap.get(formuaEntry.getKey());
            if (SWCListUtils.isEmpty(tempList)) {
                continue;
            }
            for (Map<String, Object> tempMap : tempList) {
                // Numbering continues across formulas: formula A with two messages and formula B
                // with one give M001, M002 and M003.
                number = this.getFailClassCode(index, "M");
                setter.addRow(number, formuaEntry.getValue(), tempMap.get("fmessage"),
                        tempMap.get("count"), tempMap.get("fformulaid"));
                index++;
            }
        }
        model.deleteEntryData(MESSAGEENTRY);
        model.batchCreateNewEntryRow(MESSAGEENTRY, setter);
        model.endInit();
        this.getView().updateView(MESSAGEENTRY);
    }

    /**
     * Counts hsas_calmessage rows that match a single filter; used for the record total and for
     * the export total.
     */
    private int getMessageCount(QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calmessage");
        int count = helper.count(new QFilter[]{filter});
        return count;
    }

    /**
     * Returns a map from record id to message count for the given ids; an empty list returns an
     * empty map without querying.
     */
    private Map<Long, Integer> getMessageCountByRecordId(
            List<Long> recordIdList, String replaceStr) {
        if (SWCListUtils.isEmpty(recordIdList)) {
            return new HashMap<>(0);
        }
        // Counts messages per record with one grouped SQL query; replaceStr must hold exactly one
        // "?" for each id so the parameters bind in list order.
        String querySql = "select frecordid , count(1) num from t_hsas_calmessage " +
                "where frecordid in (" + replaceStr + ") group by frecordid";
        Object[] paramArr = new Object[recordIdList.size()];
        recordIdList.toArray(paramArr);
        return SWCDbUtil.query(SWCConstants.SWC_ROUETE, querySql, paramArr, rs -> {
            Map<Long, Integer> resultMap = new HashMap<>(16);
            while (rs.next()) {
                resultMap.put(rs.getLong("frecordid"), rs.getInt("num"));
            }
            return resultMap;
        });
    }

    /**
     * Exports the messages of the selected group, matched on record id, formula id and message
     * text, in pages of PAGE_SIZE rows.
     */
    private void exportCalMessage() {
        int index = this.getModel().getEntryCurrentRowIndex(MESSAGEENTRY);
        DynamicObject viewObj = this.getModel().getEntryRowEntity(MESSAGEENTRY, index);
        if (viewObj == null) {
            return;
        }

        Long recordId = (Long) this.getView().getFormShowParameter().getCustomParam("calReportId");
        if (recordId == null) {
            return;
        }
        Long formulaId = viewObj.getLong("formulaid");
        String message = viewObj.getString("message");
        QFilter filter = new QFilter("record.id", "=", recordId);
        filter.and("formula.id", "=", formulaId);
        filter.and("message", "=", message);

        CalDetailExportHelper helper = new CalDetailExportHelper();
        Map<String, String> headers = helper.getCalMessageExportHeaders();
        CalDetailExportDto.Builder builder = new CalDetailExportDto.Builder();
        QFilter[] filters = new QFilter[]{filter};
        builder.setFilters(filters).setHeaders(headers);
        String downLoadTaskId = TaskUtil.getExportTaskID();

        // The total is counted with the same filter as the export, so the progress total and the
        // page count match the exported rows.
        int count = this.getMessageCount(filter);
        CalDetailExportDto dto = builder.build();
        // For example, 150 messages give 2 pages and a latch of 2; 0 messages give 0 pages, which
        // opens the progress page already at 100.
        int totalPages = (int) Math.ceil(count * 1.0 / PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        this.openExportProgressBar(count, totalPages, countDownLatch, downLoadTaskId);

        String fileName = ResManager.loadKDString("公式输出消息",
                "CalMessageList_0", MODULE_NAME, new Object[0]);
        String dateTimeStr = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        fileName = fileName + '_' + dateTimeStr;

        // The helper receives the same latch and task id as the progress page, so the export and
        // its progress both refer to this one task.
        helper.exportCalMessageData(fileName, dto, totalPages, countDownLatch, this.getView(), count, downLoadTaskId);

    }

}
