/*
 * Builds a read-only page of one calculation person's payroll results and opens drill-down pages
 * from it. beforeBindData loads the person row named by the pkId parameter, then its result table,
 * payroll group and calculation rule. It fills the header, the message entry and four result
 * grids, using result factories for the grids. It also stores the task, person and salary-file ids
 * and the scheme flags in the page cache. afterBindData hides operation columns by permission. The
 * hyperlink and operation handlers read the cached ids back, so they work only after
 * beforeBindData has found a person.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.itemresult.AccDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BcDataResultFactory;
import kd.swc.hsas.business.cal.itemresult.BsItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SlItemResultFactory;
import kd.swc.hsas.business.cal.itemresult.SpItemResultFactory;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BsItemResultDTO;
import kd.swc.hsas.common.dto.calitem.OtherItemResultDTO;
import kd.swc.hsas.common.dto.calitem.StItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/* 页面类名：CalItemDetailResultPlugin
 * 功能：基础核算项目结果
 */
public class CalItemDetailResultPlugin extends SWCCoreBaseBillEdit implements HyperLinkClickListener {
    /**
     * Entry that lists the messages of the newest calculation record for this person;
     * initOutputMessageEntry fills it, and it is never edited by hand.
     */
    private static final String CALMESSAGEENTRY = "calmessageentry";
    private static Log log = LogFactory.getLog(CalItemDetailResultPlugin.class);
    /**
     * Keys of the four result grids. Each grid is cleared and rebuilt in a single batch during
     * beforeBindData, and afterDoOperation reads the current row of the accumulated and
     * business-data grids.
     */
    private static final String HSAS_CALTABLEENTRY = "hsas_caltableentry";
    private static final String HSAS_CALACCENTRY = "hsas_calaccentry";
    private static final String HSAS_CALBSENTRY = "hsas_calbsentry";
    private static final String HSAS_CALOHTERENTRY = "hsas_calohterentry";

    /**
     * Status codes that make initBaseInfo show calingstatuslabel. FAIL_STATUS is tested first, so
     * a code present in both sets would show the failure label. Both sets are filled once in the
     * static block and are only read afterwards.
     */
    private static final Set<String> CALING_STATUS =new HashSet<>(4);
    private static final Set<String> FAIL_STATUS =new HashSet<>(6);


    static {
        // The sets are filled while the class is initialised, before any page instance can read
        // them.
        CALING_STATUS.add(CalStateEnum.PRECAL_CALED.getCode());
        CALING_STATUS.add(CalStateEnum.TAX_CALED.getCode());
        CALING_STATUS.add(CalStateEnum.APPROVALING.getCode());
        CALING_STATUS.add(CalStateEnum.WAIT_APPROVALED.getCode());

        // Failure codes that make initBaseInfo show failstatuslabel instead of the normal status
        // label.
        FAIL_STATUS.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.PULLTAX_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.CANCELCAL_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.TAXCAL_ERROR.getCode());
        FAIL_STATUS.add(CalStateEnum.APPROVALED_NOT_PASS.getCode());
    }

    /**
     * attitemtype "1" is the value that openAttBizDataList routes to the summary relation and
     * forms; every other value goes to the detail ones.
     */
    public static final String ATTITEMTYPE_SUMMARY = "1";
    public static final String ATTITEMTYPE_DETAIL = "0";

    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first, and the hyperlink listener is then added on top
        // of them.
        super.registerListener(e);
        // Only the salary-item grid gets this listener, so hyperLinkClick events come from that
        // grid alone.
        EntryGrid entryGrid = getView().getControl("hsas_caltableentry");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 薪资变化详情跳转追溯差异明细页面
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The row index counts every row in the model entry, including the child proration rows
        // that initSalaryItemResult puts under each parent row.
        int index = event.getRowIndex();
        String fieldName = event.getFieldName();
        // Only the diffvalue column opens a page; clicks on any other hyperlink column do nothing.
        if (SWCStringUtils.equals("diffvalue", fieldName)) {
            DynamicObject calTableDy = getModel().getEntryEntity(HSAS_CALTABLEENTRY).get(index);
            Long salaryItemId = calTableDy.getLong("salaryitem.id");
            // beforeBindData writes these cache keys once it has loaded a person. Long.parseLong
            // throws NumberFormatException when a key is absent and get returns null.
            Long calPersonId = Long.parseLong(getView().getPageCache().get("calPersonId"));
            Long calTaskId = Long.parseLong(getView().getPageCache().get("calTaskId"));
            Long salaryFileId = Long.parseLong(getView().getPageCache().get("salaryFileId"));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_retrodiffdetail");
            // File number and person name come from the header fields that initBaseInfo set.
            showParameter.setCustomParam("fileNumber", getModel().getValue("filenumber"));
            showParameter.setCustomParam("name", getModel().getValue("personname"));
            showParameter.setCustomParam("salaryItemId", salaryItemId);
            showParameter.setCustomParam("calPersonId", calPersonId);
            showParameter.setCustomParam("salaryFileId", salaryFileId);
            showParameter.setCustomParam("calTaskId", calTaskId);
            // The page opens as a modal dialog, and its close is reported back to this plugin
            // under the action id "actionId".
            showParameter.setCloseCallBack(new CloseCallBack(this, "actionId"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 初始化数据，基础信息，薪资项目结果，其它核算项目结果
     *
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // initData returns null when no person row matches pkId. pkId falls back to 0 when the
        // parameter is missing.
        DynamicObject calPerson = initData();
        if (calPerson == null) {
            // The error is shown on the parent view, and sendFormAction pushes that view's pending
            // actions so the message appears before this view closes.
            IFormView parent = getView().getParentView();
            if(parent!=null){
                parent.showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
                this.getView().sendFormAction(parent);
            }
            this.getView().close();
            return;
        }

        // The payroll scene is reached through the calculation task's payroll scene version
        // reference.
        Long senceId = calPerson.getLong("caltask.payrollscenev.id");
        DynamicObject schemeAfterCalObj = getSceneSchemeAfterCalObj(senceId);
        // The scheme flags are cached only when a scheme is found. When they are not cached,
        // getBsCalRelData returns null and openAttBizDataList reports that the data no longer
        // exists.
        if(null !=schemeAfterCalObj){
            // Booleans are stored as "1" or "0" because the page cache holds strings, and the
            // readers compare against "1".
            String nocountbizdata = schemeAfterCalObj.getBoolean("nocountbizdata") ? "1" : "0";
            getView().getPageCache().put("isNoCountBizData", nocountbizdata);
            String nocountatt = schemeAfterCalObj.getBoolean("nocountatt") ? "1" : "0";
            getView().getPageCache().put("isNoCountAtt", nocountatt);
        }

        // These ids are cached because the hyperlink and operation handlers run in later requests
        // and read them back from the page cache.
        long taskId = calPerson.getLong("caltask.id");
        getView().getPageCache().put("calTaskId", String.valueOf(taskId));
        getView().getPageCache().put("calPersonId", String.valueOf(calPerson.getLong("id")));
        getView().getPageCache().put("salaryFileId", String.valueOf(calPerson.getLong("salaryfile.id")));
        // afterBindData reads this flag to decide whether any operation column is shown at all.
        getView().getPageCache().put("isCalResult", calPerson.getBoolean("iscalresult") ? "1" : "0");

        // Order matters here. calTable and payrollgrpv feed both initBaseInfo and initEntry.
        // calRule is returned by initBaseInfo and may be null when the payroll group or rule is
        // missing.
        DynamicObject calTable = initCalTable(calPerson);
        DynamicObject payrollgrpv = initPayrollgrpv(calPerson);
        initTab(calPerson);
        DynamicObject calRule = initBaseInfo(calPerson, calTable, payrollgrpv);
        initOutputMessageEntry(calPerson);
        initEntry(calPerson, calTable, payrollgrpv, calRule);
    }

    private void initOutputMessageEntry(DynamicObject calPerson){
        // The messages come from a chain of three queries. First come the calculation records of
        // this task with optype "1". Next, this person's detail rows in those records, newest
        // first. Last, the messages of the newest detail's record, in index order.
        Long calPersonId = calPerson.getLong("id");
        SWCDataServiceHelper helper = null;
        QFilter filter = null;
        Long calTaskId = calPerson.getLong("caltask.id");
        helper = new SWCDataServiceHelper("hsas_calrecord");
        filter = new QFilter("caltask.id","=",calTaskId);
        filter.and("optype","=","1");
        DynamicObjectCollection calRecordList = helper.queryOriginalCollection("id",new QFilter[]{filter});
        // An empty result at any of the three steps hides the message panel instead of showing an
        // empty grid.
        if(calRecordList.size() == 0){
            hideMessageEntry();
            return;
        }
        Set<Long> calRecordIdSet = calRecordList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        helper.setEntityName("hsas_caldetail");
        filter = new QFilter("record.id","in",calRecordIdSet);
        filter.and("calpersonid","=",calPersonId);
        // Rows are sorted by modifytime descending, so get(0) below is the most recently modified
        // detail.
        DynamicObjectCollection calDetailList = helper.queryOriginalCollection("id,record.id",new QFilter[]{filter},"modifytime desc");
        if(calDetailList.size() == 0){
            hideMessageEntry();
            return;
        }
        DynamicObject newDetail = calDetailList.get(0);
        helper.setEntityName("hsas_calmessage");
        // Only the record of that newest detail supplies messages, so older runs are not shown.
        filter = new QFilter("record.id","=",newDetail.getLong("record.id"));
        filter.and("calpersonid","=",calPersonId);
        DynamicObjectCollection messageList = helper.queryOriginalCollection("id",new QFilter[]{filter},"index asc");
        if(messageList.size()==0) {
            hideMessageEntry();
            return;
        }
        buildMessageEntry(messageList);
    }

    /**
     * 构造提示信息分录
     * @param messageList
     */
    private void buildMessageEntry(DynamicObjectCollection messageList){
        // The single field calmessage gets each message id, so every entry row refers to one
        // hsas_calmessage row.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("calmessage",new Object[0]);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The rebuild sits between beginInit and endInit, the same bracket every entry builder in
        // this page uses.
        model.beginInit();
        for (DynamicObject message: messageList) {
            setter.addRow(message.getLong("id"));
        }
        // The existing rows are deleted before the batch create, so a rebuild replaces the rows
        // instead of appending to them.
        model.deleteEntryData(CALMESSAGEENTRY);
        model.batchCreateNewEntryRow(CALMESSAGEENTRY,setter);
        model.endInit();
        getView().updateView(CALMESSAGEENTRY);
    }

    /**
     * 隐藏提示信息
     */
    private void hideMessageEntry(){
        // The whole panel flexpanelap2 is hidden, not just the entry inside it.
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // This runs after binding so the business-data grid already holds its rows when rows are
        // hidden one by one.
        setOperationColumnByPerm();
    }

    private void setOperationColumnByPerm() {
        // "0" hides both operation columns. A missing cache value is not equal to "0", so the code
        // goes on to the permission checks.
        String isCalResult = getView().getPageCache().get("isCalResult");
        if (SWCStringUtils.equals(isCalResult, "0")) {
            getView().setVisible(Boolean.FALSE, new String[]{"accoperation"});
            getView().setVisible(Boolean.FALSE, new String[]{"bizdataoperation"});
            return;
        }

        long userId = RequestContext.get().getCurrUserId();
        // Without this permission on hsas_accresult the accumulated-result operation column is
        // hidden. The business-data column is checked on its own.
        boolean accPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_accresult", "47150e89000000ac");
        if (!accPermFlag) {
            getView().setVisible(Boolean.FALSE, new String[]{"accoperation"});
        }

        boolean recurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_recurbizdata", "47150e89000000ac");
        boolean nonRecurBizDataPermFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_nonrecurbizdata", "47150e89000000ac");

        // A user with both business-data permissions keeps the view operation on every row.
        if (recurBizDataPermFlag && nonRecurBizDataPermFlag) {
            return;
        }

        // targetCycle is the bizitem.cycle value whose rows keep the view operation. For example,
        // with only the hsas_recurbizdata permission targetCycle is "1", so a row whose cycle is
        // "0" loses viewbizdata. With neither permission the whole column is hidden.
        String targetCycle;
        if (recurBizDataPermFlag) {
            targetCycle = "1";
        } else {
            if (!nonRecurBizDataPermFlag) {
                getView().setVisible(Boolean.FALSE, new String[]{"bizdataoperation"});
                return;
            }

            targetCycle = "0";
        }

        EntryGrid bizDataGrid = getView().getControl("hsas_calbsentry");
        List<String> operationKeys = new ArrayList<>(1);
        operationKeys.add("viewbizdata");
        // The position in the data array matches the grid row index that hideOperateItems expects.
        DynamicObject[] datas = bizDataGrid.getEntryData().getDataEntitys();
        for(int index = 0; index < datas.length; ++index) {
            DynamicObject data = datas[index];
            if (!SWCStringUtils.equals(targetCycle, data.getString("bizitem.cycle"))) {
                bizDataGrid.hideOperateItems("bizdataoperation", index, operationKeys);
            }
        }

        // One refresh after the loop sends every per-row change to the client at once.
        getView().updateView("hsas_calbsentry");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        int index = 0;
        DynamicObject entry = null;
        DynamicObject obj = null;
        // Any operation key other than these two falls through with no effect.
        switch(args.getOperateKey()) {
            case "viewaccdetail":
                // Both cases act on the grid's current row, the one the user clicked the operation
                // on.
                index = this.getModel().getEntryCurrentRowIndex(HSAS_CALACCENTRY);
                entry = this.getModel().getEntryRowEntity(HSAS_CALACCENTRY, index);
                obj = entry.getDynamicObject("accdata");
                // A row without an accumulated item reference opens nothing.
                if (obj != null) {
                    this.openAccResultDetailPage(obj.getLong("id"));
                }
                break;
            case "viewbizdata":
                index = this.getModel().getEntryCurrentRowIndex(HSAS_CALBSENTRY);
                entry = this.getModel().getEntryRowEntity(HSAS_CALBSENTRY, index);
                obj = entry.getDynamicObject("bizitem");
                // bizitemtype chooses the branch in openBizDataListPage: "hsbs_bizitem" rows go to
                // business data, and all others to attendance data.
                String bizItemType = entry.getString("bizitemtype");
                Date startDate = entry.getDate("bsstartdate");
                Date endDate = entry.getDate("bsenddate");
                if (obj != null) {
                    this.openBizDataListPage(obj.getLong("id"), bizItemType, startDate, endDate);
                }
        }

    }

    private void openAccResultDetailPage(long accId) {
        // The lookup takes two steps. The accumulation details for the cached task and person give
        // the candidate result ids. The result among them whose acc.id equals accId is then
        // opened.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter accDetailFilter = new QFilter("caltask.id", "=", Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        accDetailFilter.and(new QFilter("calPersonId", "=", Long.valueOf(this.getView().getPageCache().get("calPersonId"))));
        DynamicObjectCollection accDetails = helper.queryOriginalCollection("caltask.id,calpersonid,accresult.id", new QFilter[]{accDetailFilter});
        List<Long> accResultIdList = accDetails.stream().map((accDetail) -> {
            return accDetail.getLong("accresult.id");
        }).collect(Collectors.toList());
        helper.setEntityName("hsas_accresult");
        QFilter accResultFilter = new QFilter("id", "in", accResultIdList);
        accResultFilter.and(new QFilter("acc.id", "=", accId));
        DynamicObject accResult = helper.queryOriginalOne("id", new QFilter[]{accResultFilter});
        // No matching result shows the "data no longer exists" notification instead of opening a
        // page.
        if (accResult == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_accresultdetailinfo");
            // The detail page opens in a new main tab in view mode, keyed by the result id.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("accResultId", accResult.getLong("id"));
            showParameter.setCustomParam("pageType", "view");
            this.getView().showForm(showParameter);
        }
    }

    private void openBizDataListPage(long bizItemId, String bizItemType, Date startDate, Date endDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // cycle picks the recurring or non-recurring entity, and attitemtype picks summary or
        // detail on the attendance path.
        DynamicObject bizItem = helper.queryOriginalOne("cycle, attitemtype", new QFilter[]{new QFilter("id", "=", bizItemId)});
        if (bizItem == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The generic list form bos_list is used; each branch below sets the bill form it
            // lists.
            showParameter.setFormId("bos_list");
            if ("hsbs_bizitem".equals(bizItemType)) {
                // getBsCalRelData returns the business-data ids linked to this task and person, or
                // null when the scheme flag was never cached.
                DynamicObjectCollection allBizDataRels = this.getBsCalRelData(bizItemId, bizItem, showParameter);
                if (allBizDataRels == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
                } else {
                    List<Long> allBizDataIdList = allBizDataRels.stream().map((allBizDataRel) -> {
                        return allBizDataRel.getLong("bizdataid");
                    }).collect(Collectors.toList());
                    // The relation rows are not filtered by item, so the item filter is added here
                    // together with the id list.
                    QFilter bizDataFilter = new QFilter("id", "in", allBizDataIdList);
                    bizDataFilter.and(new QFilter("bizitem.id", "=", bizItemId));
                    // cycle "1" lists hsas_recurbizdata rows; any other cycle value takes the
                    // hsas_nonrecurbizdata path.
                    if (SWCStringUtils.equals(bizItem.getString("cycle"), "1")) {
                        SWCDataServiceHelper bsDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
                        showParameter.setBillFormId("hsas_recurbizdata");
                        DynamicObjectCollection bizDatas = bsDataHelper.queryOriginalCollection("id,bizitem.id", new QFilter[]{bizDataFilter});
                        if (CollectionUtils.isEmpty(bizDatas)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的前端业务数据。", "CalItemDetailResultPlugin_3", "swc-hsas-formplugin", new Object[0]));
                            return;
                        }

                        List<Long> bizDataIdList = bizDatas.stream().map((bizData) -> {
                            return bizData.getLong("id");
                        }).collect(Collectors.toList());
                        // The list form receives the exact ids to show through filterIdList.
                        showParameter.setCustomParam("filterIdList", bizDataIdList);
                        this.getView().showForm(showParameter);
                    } else {
                        SWCDataServiceHelper nonRecurBsDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
                        showParameter.setBillFormId("hsas_nonrecurbizdata");
                        DynamicObjectCollection bizDatas = nonRecurBsDataHelper.queryOriginalCollection("id,bizitem.id,bizdatarecord", new QFilter[]{bizDataFilter});
                        if (CollectionUtils.isEmpty(bizDatas)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的前端业务数据。", "CalItemDetailResultPlugin_3", "swc-hsas-formplugin", new Object[0]));
                            return;
                        }

                        // Only positive, non-null record references are kept, and duplicates
                        // collapse in the set.
                        Set<Long> bizDataRecordIdSet = new HashSet<>(16);
                        for (DynamicObject bizDataObj : bizDatas) {
                            Long bizDataRecordId = bizDataObj.getLong("bizdatarecord");
                            if (bizDataRecordId != null && bizDataRecordId > 0L) {
                                bizDataRecordIdSet.add(bizDataRecordId);
                            }
                        }

                        log.info("calItemDetailResultPlugin bizDataRecordIdSet is:{}", bizDataRecordIdSet);
                        // With no record references the plain list opens. Dates are passed as
                        // yyyy-MM-dd text only when both bounds are present.
                        if (bizDataRecordIdSet.size() == 0) {
                            List<Long> bizDataIdList = bizDatas.stream().map((bizData) -> {
                                return bizData.getLong("id");
                            }).collect(Collectors.toList());
                            showParameter.setCustomParam("filterIdList", bizDataIdList);
                            if (startDate != null && endDate != null) {
                                showParameter.setCustomParam("startDate", SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                                showParameter.setCustomParam("endDate", SWCDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                            }

                            this.getView().showForm(showParameter);
                            return;
                        }

                        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
                        Long salaryFileId = Long.valueOf(this.getView().getPageCache().get("salaryFileId"));
                        log.info("calItemDetailResultPlugin new salaryFileId is:{}", salaryFileId);
                        QFilter bizDataRecordFilter = new QFilter("id", "in", bizDataRecordIdSet);
                        bizDataRecordFilter.and("salaryfile.id", "=", salaryFileId);
                        // Records are narrowed to the cached salary file, and the first one's
                        // access template id becomes bizitemgroup. It stays 0 when nothing
                        // matches, and the parameter is then omitted.
                        DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("bizdataaccesstpl", new QFilter[]{bizDataRecordFilter});
                        long bizItemGroupId = 0L;
                        if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                            bizItemGroupId = bizDataRecordArray[0].getLong("bizdataaccesstpl.id");
                        }

                        log.info("calItemDetailResultPlugin bizItemGroupId is:{}", bizItemGroupId);
                        FormShowParameter formShowParameter = new FormShowParameter();
                        formShowParameter.setFormId("hsas_bizdatarecordlist");
                        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        if (bizItemGroupId != 0L) {
                            formShowParameter.setCustomParam("bizitemgroup", bizItemGroupId);
                        }

                        // The salary file id is passed only when it is non-null and non-zero.
                        if (salaryFileId != null && salaryFileId != 0L) {
                            formShowParameter.setCustomParam("salaryFileId", salaryFileId);
                        }

                        // The ids travel as Set.toString text, for example "[101, 202]", so the
                        // receiving page must parse that bracketed, comma-separated form.
                        formShowParameter.setCustomParam("bizDataRecordIds", bizDataRecordIdSet.toString());
                        this.getView().showForm(formShowParameter);
                    }
                }
            } else {
                // Every bizitemtype other than "hsbs_bizitem" is treated as an attendance item.
                this.openAttBizDataList(bizItemId, startDate, endDate, bizItem, showParameter);
            }

        }
    }

    private DynamicObjectCollection getBsCalRelData(long bizItemId, DynamicObject bizItem, ListShowParameter showParameter) {
        SWCDataServiceHelper bsDataRelHelper = null;
        // bizItemId is put on the parameter before the flag check, so it is set even when null is
        // returned.
        showParameter.setCustomParam("bizItemId", bizItemId);
        String isNoCountBizData = this.getView().getPageCache().get("isNoCountBizData");
        // An empty flag means beforeBindData found no scheme after calculation, and the caller
        // then reports the data as missing.
        if (SWCStringUtils.isEmpty(isNoCountBizData)) {
            return null;
        } else {
            // Cycle and flag together pick one of four relation entities. For example, cycle "0"
            // with isNoCountBizData "1" selects hsas_noncalbsnocntrel.
            if (SWCStringUtils.equals(bizItem.getString("cycle"), "1")) {
                if ("1".equals(isNoCountBizData)) {
                    bsDataRelHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
                } else {
                    bsDataRelHelper = new SWCDataServiceHelper("hsas_calbizdatarel");
                }
            } else if ("1".equals(isNoCountBizData)) {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
            } else {
                bsDataRelHelper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
            }


            QFilter calBizRelFilter = new QFilter("caltask.id", "=", Long.valueOf(this.getView().getPageCache().get("calTaskId")));
            Long calPersonId = Long.valueOf(this.getView().getPageCache().get("calPersonId"));
            calBizRelFilter.and(new QFilter("calpersonid", "=", calPersonId));
            // Every relation row of this task and person is returned, whatever the item; the
            // caller filters by item afterwards.
            return bsDataRelHelper.queryOriginalCollection("bizdataid,caltask.id,calpersonid", new QFilter[]{calBizRelFilter});
        }
    }

    private void openAttBizDataList(long bizItemId, Date startDate, Date endDate, DynamicObject bizItem, ListShowParameter showParameter) {
        // attitemtype "1" uses the summary relation and forms; any other value uses the detail
        // ones.
        String attItemType = bizItem.getString("attitemtype");
        String isNoCountAtt = this.getView().getPageCache().get("isNoCountAtt");
        // A missing isNoCountAtt flag, meaning no scheme was found, gives the same "data no longer
        // exists" notification.
        if (SWCStringUtils.isEmpty(isNoCountAtt)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CalItemDetailResultPlugin_1", "swc-hsas-formplugin", new Object[0]));
        } else {
            SWCDataServiceHelper attBsHelper = null;
            if ("1".equals(attItemType)) {
                // isNoCountAtt "1" selects the "nocnt" relation entity; otherwise the regular
                // relation is used.
                if ("1".equals(isNoCountAtt)) {
                    attBsHelper = new SWCDataServiceHelper("hsas_calattnocntrel");
                } else {
                    attBsHelper = new SWCDataServiceHelper("hsas_calattbizdatarel");
                }

                showParameter.setBillFormId("hsas_attbssumresult");
                showParameter.setCustomParam("formId", "hsas_attbizdatasummary");
            } else {
                if ("1".equals(isNoCountAtt)) {
                    attBsHelper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
                } else {
                    attBsHelper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
                }

                showParameter.setBillFormId("hsas_attbsdetailresult");
                showParameter.setCustomParam("formId", "hsas_attbizdatadetail");
            }

            // The relation rows are filtered by task, person and attendance item before their ids
            // are collected.
            DynamicObjectCollection allBizDataRels = this.queryAttCalRelData(bizItemId, attBsHelper);
            Set<Long> attBizDataIdSet = allBizDataRels.stream().map((allBizDataRel) -> {
                return allBizDataRel.getLong("attbizdataid");
            }).collect(Collectors.toSet());
            // No linked attendance data shows a tip and opens nothing.
            if (CollectionUtils.isEmpty(attBizDataIdSet)) {
                this.getView().showErrorNotification(ResManager.loadKDString("找不到关联的考勤业务数据。", "CalItemDetailResultPlugin_4", "swc-hsas-formplugin", new Object[0]));
            } else {
                // The ids and both dates are serialized to Base64 text, and the list form must
                // deserialize them the same way. The dates are serialized even when null.
                showParameter.setCustomParam("attBizDataIds", SerializationUtils.serializeToBase64(attBizDataIdSet));
                showParameter.setCustomParam("startDate", SerializationUtils.serializeToBase64(startDate));
                showParameter.setCustomParam("endDate", SerializationUtils.serializeToBase64(endDate));
                this.getView().showForm(showParameter);
            }
        }
    }

    private DynamicObjectCollection queryAttCalRelData(long bizItemId, SWCDataServiceHelper attBsHelper) {
        // All three conditions must hold: same task, same person and same attendance item.
        QFilter calBizRelFilter = new QFilter("caltask.id", "=", Long.valueOf(this.getView().getPageCache().get("calTaskId")));
        Long calPersonId = Long.valueOf(this.getView().getPageCache().get("calPersonId"));
        calBizRelFilter.and("calpersonid", "=", calPersonId);
        calBizRelFilter.and("attbizitem.id", "=", bizItemId);
        return attBsHelper.queryOriginalCollection("attbizdataid", new QFilter[]{calBizRelFilter});
    }

    /**
     * 根据薪资核算场景查出计算后方案对象
     * @param sceneId
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneId){
        // The scheme is found in two steps, scene to scheme id and then the scheme row. null is
        // returned when either step finds nothing.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id","=",sceneId);
        DynamicObject sceneObj = helper.queryOne("schemeaftercal.id",new QFilter[]{filter});
        if(sceneObj == null){
            return null;
        }
        long schemeAfterCalId = sceneObj.getLong("schemeaftercal.id");
        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id","=",schemeAfterCalId);
        String fields = "nocountbizdata,nocountsinsur,nocountatt";
        // Only the first matching row is returned, and beforeBindData reads nocountbizdata and
        // nocountatt from it.
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields,new QFilter[]{filter});
        if (SWCListUtils.isEmpty(schemeAfterCalObjs)){
            return null;
        } else {
            return schemeAfterCalObjs.get(0);
        }
    }

    /**
     * 获取核算人员数据
     */
    private DynamicObject initData() {
        // The custom parameter may be any object, so it is parsed through its string form, and 0
        // is used when it is absent.
        Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        Long calTableId = 0L;
        if (pkId != null) {
            calTableId = Long.parseLong(String.valueOf(pkId));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String selectField = "id,name,caltask,salaryfile,calresultid,calstatus,iscalresult,isproration,caltask.payrollscenev.id";
        return helper.queryOne(selectField, calTableId);
    }

    private DynamicObject initCalTable(DynamicObject calPerson) {
        // calresultid links the person to its hsas_caltable row. The selected fields cover the
        // entry values that initBaseInfo and the salary-item factory read.
        Long calTableId = calPerson.getLong("calresultid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        return helper.queryOne("salaryitem,datasource,isnull,numvalue,datevalue,textvalue,calamountvalue,resultcover,slprorationindex,slstartdate,slenddate,proportion,diffvalue,outputcurrency", calTableId);
    }

    private DynamicObject initPayrollgrpv(DynamicObject calPerson) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // The payroll group is loaded in full by the version id held on the calculation task.
        return helper.loadSingle(calPerson.getLong("caltask.payrollgroupv.id"));
    }

    private void initTab(DynamicObject calPerson) {
        // The tab title becomes the localized prefix, " - ", and the person name.
        String tabPrefix = ResManager.loadKDString("核算结果", "CalItemDetailResultPlugin_2", "swc-hsas-formplugin", new Object[0]);
        String salaryFileName = calPerson.getString("name");
        String showName = tabPrefix + " - " + salaryFileName;
        UpdateTabNameHelper.updateTabNameByWholeValue(getView(), showName);
    }

    /**
     * 初始化基础信息
     *
     * @param calPerson
     */
    private DynamicObject initBaseInfo(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv) {

        Long salaryFileId = calPerson.getLong("salaryfile.id");
        String personName = calPerson.getString("name");    // 人员名称
        String calState = calPerson.getString("calstatus");

        // These header fields are set before the status and totals, which may return early.
        getModel().setValue("salaryfile", salaryFileId);
        getModel().setValue("personname", personName);
        getModel().setValue("calstatus", calState);
        getModel().setValue("filenumber", calPerson.getString("salaryfile.number"));

        Label calStatusLabel;
        // Failure codes win over in-calculation codes, and everything else uses the normal label.
        // Exactly one of the three labels is visible and gets the status description.
        if(FAIL_STATUS.contains(calState)){
            calStatusLabel =(Label)getControl("failstatuslabel");
            getView().setVisible(Boolean.FALSE, new String[]{"calingstatuslabel","calstatuslabel"});
            getView().setVisible(Boolean.TRUE, new String[]{"failstatuslabel"});
        }else if(CALING_STATUS.contains(calState)){
            calStatusLabel =(Label)getControl("calingstatuslabel");
            getView().setVisible(Boolean.FALSE, new String[]{"failstatuslabel","calstatuslabel"});
            getView().setVisible(Boolean.TRUE, new String[]{"calingstatuslabel"});
        }else{
            calStatusLabel =(Label)getControl("calstatuslabel");
            getView().setVisible(Boolean.FALSE, new String[]{"calingstatuslabel","failstatuslabel"});
            getView().setVisible(Boolean.TRUE, new String[]{"calstatuslabel"});
        }
        calStatusLabel.setText(CalStateEnum.getDesc(calState));

        //顶部总应发，实发
        Long calRuleId = calPerson.getLong("caltask.calrulev.id");
        // Without a payroll group the method returns null before the rule lookup, so totals stay
        // empty and initEntry receives a null rule.
        if(payrollgrpv == null){
            return null;
        }
        DynamicObject calCurrency = payrollgrpv.getDynamicObject("currency");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");

        DynamicObject calRule = helper.queryOne("totalsalary,netsalary,salaryitem.id,datasource,isconvert,customprorationrule.dataprecision.id", calRuleId);
        if(calRule == null){
            return null;
        }
        Long totalSalaryId = calRule.getLong("totalsalary.id");
        Long netSalaryId = calRule.getLong("netsalary.id");

        // A missing result table still returns the rule, but the totals are left unset.
        if(calTable == null){
            return calRule;
        }

        //重新计算精度
        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection("hsas_caltableentry");
        for(DynamicObject entry: salaryItemResults){
            // Only rows whose proration index is 0 feed the totals, so per-period proration rows
            // are skipped.
            if(entry.getInt("slprorationindex")!=0){
                continue;
            }
            Long salaryItemId = entry.getLong("salaryitem.id");
            // The scale is the output currency's amtprecision, and the rounding mode comes from
            // the item's data round. For example, 1234.567 with precision 2 gives 1234.56 under
            // round id 1020 (DOWN) and 1234.57 under 1010 (HALF_UP).
            if(totalSalaryId.equals(salaryItemId)){
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                DynamicObject outputCurrency = entry.getDynamicObject("outputcurrency");
                if(outputCurrency==null){
                    // A row without its own output currency uses the payroll group's currency.
                    outputCurrency=calCurrency;
                }
                int totalScale = outputCurrency.getInt("amtprecision");
                BigDecimal  calAmount = calamountvalue.setScale(totalScale, getRoundingMode(dataroundId));
                getModel().setValue("totalcurrency",outputCurrency.getLong("id"));
                getModel().setValue("totalsalary",calAmount);
            }
            if(netSalaryId.equals(salaryItemId)){
                Long dataroundId = entry.getLong("salaryitem.dataround.id");
                BigDecimal calamountvalue = entry.getBigDecimal("calamountvalue");
                DynamicObject netCurrency = entry.getDynamicObject("outputcurrency");
                if(netCurrency==null){
                    netCurrency=calCurrency;
                }
                int netScale = netCurrency.getInt("amtprecision");
                BigDecimal  calAmount = calamountvalue.setScale(netScale, getRoundingMode(dataroundId));
                getModel().setValue("netcurrency",netCurrency.getLong("id"));
                // The net amount is stored as plain text with toPlainString, while the total is
                // stored as a BigDecimal.
                getModel().setValue("netsalary",calAmount.toPlainString());
            }
        }
        // Both total fields are refreshed once after the loop, whether or not a matching row was
        // found.
        getView().updateView("totalsalary");
        getView().updateView("netsalary");
        return calRule;
    }


    /**
     * 根据进位规则id获取对应的进位方式
     */
    public RoundingMode getRoundingMode(long dataRoundId) {
        //解析进位方式
        if (dataRoundId == 1010L) {
            // 1010 maps to HALF_UP, 1020 to DOWN and 1030 to UP. For -2.345 at scale 2 these give
            // -2.35, -2.34 and -2.35.
            return RoundingMode.HALF_UP;
        }
        if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        }
        if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        }
        // Any other id, including 0, falls back to HALF_UP.
        return RoundingMode.HALF_UP;
    }

    /**
     * 初始化分录
     *
     * @param calPerson
     * @param calTable
     * @param payrollgrpv
     * @param calRule
     */
    private void initEntry(DynamicObject calPerson, DynamicObject calTable, DynamicObject payrollgrpv, DynamicObject calRule) {
        // Without a result table every result grid keeps whatever the form loaded.
        if (calTable == null) {
            return;
        }
        // The two lookup maps are loaded once and shared by every factory below.
        Map<Long, String> dataTypeMap = getDataTypeMap();
        Map<Long, Integer> dataPrecisionMap = instanceDataPrecisionMap();

        Long mainId = calPerson.getLong("id");
        Long calTableId = calTable.getLong("id");
        Boolean isProration = calPerson.getBoolean("isproration");
        // The proration columns are visible only when the person's result is prorated.
        this.getView().setVisible(isProration, new String[]{"prorationindex", "bsprorationindex", "otherprorationindex","proportion"});

        // payrollgrpv may be null here, and then no payroll group currency is used.
        DynamicObject calCurrency = payrollgrpv == null ? null : payrollgrpv.getDynamicObject("currency");
        DynamicObjectCollection salaryItemResults = calTable.getDynamicObjectCollection("hsas_caltableentry");
        Date calTableStartDate = calPerson.getDate("caltask.startdate");
        Date calTableEndDate = calPerson.getDate("caltask.enddate");
        String isCalResult = calPerson.getString("iscalresult");


        //薪资项目id与比例精度映射
        Map<Long, Integer> proportionScaleMap;
        // Only rule entries whose isconvert is "2" get a proportion scale. Each one maps the
        // salary item id to the scale of its custom rule's precision. An unknown precision id maps
        // to null.
        if (isProration && calRule != null) {
            DynamicObjectCollection calRuleEntrys = calRule.getDynamicObjectCollection("calruleitementry");
            proportionScaleMap = new HashMap<>(calRuleEntrys.size());
            for (DynamicObject entry : calRuleEntrys) {
                if (SWCStringUtils.equals("2", entry.getString("isconvert"))) {
                    proportionScaleMap.put(entry.getLong("salaryitem.id"), dataPrecisionMap.get(entry.getLong("customprorationrule.dataprecision.id")));
                }
            }
        } else {
            proportionScaleMap = new HashMap<>(0);
        }
        //构建薪资项目结果数据
        SlItemResultFactory slItemResultFactory = new SlItemResultFactory(calTableId, isProration, calCurrency, salaryItemResults, calRule, dataPrecisionMap, calTableStartDate, calTableEndDate, proportionScaleMap);
        // The flag is passed as the string read from the iscalresult field.
        slItemResultFactory.setIsCalResult(isCalResult);
        List<BaseItemResultDTO> stItemResultDTOS = slItemResultFactory.createItemResultDTOList(dataTypeMap);
        initSalaryItemResult(mainId, stItemResultDTOS);

        //构建累计项目结果数据
        AccDataResultFactory accDataResultFactory = new AccDataResultFactory(calTableId, isProration, calCurrency, mainId, calPerson);
        // The accumulated factory also receives the person id and the whole person row.
        List<BaseItemResultDTO> accDataResultDTOS = accDataResultFactory.createItemResultDTOList(dataTypeMap);
        initAccDataResult(accDataResultDTOS);

        //构建业务数据结果
        BsItemResultFactory bsItemResultFactory = new BsItemResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bsItemResultDTOS = bsItemResultFactory.createItemResultDTOList(dataTypeMap);
        initBsDataResult(bsItemResultDTOS);

        //构建其他核算项目结果数据
        BcDataResultFactory bcDataResultFactory = new BcDataResultFactory(calTableId, isProration, calCurrency);
        List<BaseItemResultDTO> bcItemResultDTOS = bcDataResultFactory.createItemResultDTOList(dataTypeMap);

        // Only the special-item factory receives the precision map and the task's date range.
        SpItemResultFactory spItemResultFactory = new SpItemResultFactory(calTableId, isProration, dataPrecisionMap, calCurrency, calTableStartDate, calTableEndDate);
        List<BaseItemResultDTO> spItemResultDTOS = spItemResultFactory.createItemResultDTOList(dataTypeMap);
        // Both lists go into one grid, and the initOtherItemResult step adds the bc rows first.
        initOtherItemResult(bcItemResultDTOS, spItemResultDTOS);
    }

    /**
     * 获取数据类型id与展示类型的映射
     */
    private Map<Long, String> getDataTypeMap() {
        // Only enabled data types with status "C" are mapped; a type id missing here has no show
        // type in the factories.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] query = helper.query("id,showtype", new QFilter[]{filter});
        Map<Long, String> dataMap = new HashMap<>(16);
        for (DynamicObject data : query) {
            Long id = data.getLong("id");
            String showType = data.getString("showtype");
            dataMap.put(id, showType);
        }
        return dataMap;
    }

    /**
     * 初始化数据精度
     *
     * @return Map<Long, Integer>
     */
    private Map<Long, Integer> instanceDataPrecisionMap() {
        Map<Long, Integer> dataprecisionMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        // Enabled and disabled precisions are both loaded, so results that point at a disabled
        // precision still resolve a scale.
        QFilter filter = new QFilter("enable", "in", new String[]{"1", "0"});
        DynamicObject[] objects = helper.query("id,scale", new QFilter[]{filter});
        for (DynamicObject dynamicObject : objects) {
            dataprecisionMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return dataprecisionMap;
    }

    /**
     * 初始化工资项目结果，包含开启分摊与不分摊的情况
     *
     * @param stItemResultDTOS
     */
    private void initSalaryItemResult(Long mainId, List<BaseItemResultDTO> stItemResultDTOS) {
        TableValueSetter setter = new TableValueSetter();
        // The order of these fields must match the order of the values in each addRow array below.
        setter.addField("id");
        setter.addField("pid");
        setter.addField("salaryitem");
        setter.addField("stseq");
        setter.addField("stdatatype");
        setter.addField("stresult");
        setter.addField("proportion");
        setter.addField("prorationindex");
        setter.addField("ststartdate");
        setter.addField("stenddate");
        setter.addField("datasource");
        setter.addField("diffvalue");
        setter.addField("calvalue");
        setter.addField("currency");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<Long> itemIdList = stItemResultDTOS.stream().map(BaseItemResultDTO::getItemId).collect(Collectors.toList());
        // One query finds which of the listed items have cover data for this person.
        List<Long> hasCoverDataItemList = assembleItemCoverDataList(mainId, itemIdList);
        model.beginInit();
        for (int index = 0; index < stItemResultDTOS.size(); ++index) {
            StItemResultDTO resultDTO = (StItemResultDTO) stItemResultDTOS.get(index);
            //判断是否有覆盖数据
            boolean hasCover = hasCoverDataItemList.contains(resultDTO.getItemId());
            // Cover data forces datasource "4" and suppresses that item's child proration rows.
            String dataSource = hasCover ? "4" : resultDTO.getDataSource();
            // Parent rows get pid 0, a 1-based stseq and no proportion, and they carry the diff
            // and calculated values.
            setter.addRow(new Object[]{resultDTO.getEntryId(), 0, resultDTO.getItemId(), index + 1, resultDTO.getDataType(), resultDTO.getItemResult(), null, resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), dataSource, resultDTO.getDiffValue(), resultDTO.getCalValue(), resultDTO.getCurrencyId()});
            if (!hasCover) {

                List<StItemResultDTO> childItemResultDTOList = resultDTO.getChildItemResultList();
                for (StItemResultDTO childItemResultDTO : childItemResultDTOList) {
                    // Child rows point to their parent through pid = parent entry id. They share
                    // its stseq and currency and leave diffvalue and calvalue empty.
                    setter.addRow(new Object[]{childItemResultDTO.getEntryId(), resultDTO.getEntryId(), childItemResultDTO.getItemId(),
                            index + 1, childItemResultDTO.getDataType(), childItemResultDTO.getItemResult(), childItemResultDTO.getProportion(),
                            childItemResultDTO.getProrationIndex(), childItemResultDTO.getStartDate(), childItemResultDTO.getEndDate(),
                            childItemResultDTO.getDataSource(), null, null, resultDTO.getCurrencyId()});
                }
            }

        }
        // The batch create replaces the old rows, so hyperLinkClick indexes refer to this new
        // order.
        model.deleteEntryData(HSAS_CALTABLEENTRY);
        model.batchCreateNewEntryRow(HSAS_CALTABLEENTRY, setter);
        model.endInit();

        getView().updateView(HSAS_CALTABLEENTRY);
    }

    /**
     * The method returns the salary item ids of this person that have cover data, or an empty list
     * when there are none.
     */
    private List<Long> assembleItemCoverDataList(Long mainId, List<Long> itemIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "=",mainId);
        filter.and("salaryitem", "in", itemIdList);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("salaryitem.id", new QFilter[]{filter});
        if(dynamicObjects==null||dynamicObjects.size()==0){
            return new ArrayList<>(0);
        }
        return dynamicObjects.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toList());
    }

    /**
     * 初始化累计项目结果
     *
     * @param accDataResultDTOS
     */
    private void initAccDataResult(List<BaseItemResultDTO> accDataResultDTOS) {
        TableValueSetter setter = new TableValueSetter();
        // The accdata field holds the accumulated item id, which viewaccdetail reads from the
        // current row.
        setter.addField("accdata");
        setter.addField("accresult");//累计项目结果
        setter.addField("acstartdate");
        setter.addField("acenddate");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // Every DTO becomes exactly one row; casting assumes the factory returns AccItemResultDTO
        // instances.
        for (int index = 0; index < accDataResultDTOS.size(); ++index) {
            AccItemResultDTO resultDTO = (AccItemResultDTO) accDataResultDTOS.get(index);
            setter.addRow(new Object[]{resultDTO.getItemId(), resultDTO.getItemResult(), resultDTO.getStartDate(), resultDTO.getEndDate()});
        }
        model.deleteEntryData(HSAS_CALACCENTRY);
        model.batchCreateNewEntryRow(HSAS_CALACCENTRY, setter);
        model.endInit();
        getView().updateView(HSAS_CALACCENTRY);
    }

    /**
     * 初始化业务数据核算结果
     *
     * @param bsDataResultDTOS
     */
    private void initBsDataResult(List<BaseItemResultDTO> bsDataResultDTOS) {
        TableValueSetter setter = new TableValueSetter();
        // bizitemtype is what viewbizdata passes to openBizDataListPage to choose its branch.
        setter.addField("bizitemtype");
        setter.addField("bizitem");
        setter.addField("bizitemhide");
        setter.addField("bsresult");
        setter.addField("bsprorationindex");
        setter.addField("bsstartdate");
        setter.addField("bsenddate");
        setter.addField("bscalblock");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        for (int index = 0; index < bsDataResultDTOS.size(); ++index) {
            BsItemResultDTO resultDTO = (BsItemResultDTO) bsDataResultDTOS.get(index);
            // bizitem and bizitemhide both receive the item id; setOperationColumnByPerm reads
            // bizitem.cycle from these rows.
            setter.addRow(new Object[]{resultDTO.getBizItemType(), resultDTO.getItemId(), resultDTO.getItemId(), resultDTO.getItemResult(), resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
        }
        model.deleteEntryData(HSAS_CALBSENTRY);
        model.batchCreateNewEntryRow(HSAS_CALBSENTRY, setter);
        model.endInit();
        getView().updateView(HSAS_CALBSENTRY);
    }

    /**
     * 初始化其它项目结果
     *
     * @param bcItemResultDTOS
     * @param spItemResultDTOS
     */
    private void initOtherItemResult(List<BaseItemResultDTO> bcItemResultDTOS, List<BaseItemResultDTO> spItemResultDTOS) {
        TableValueSetter setter = new TableValueSetter();
        setter.addField("itemtype");
        setter.addField("itemnumber");
        setter.addField("itemname");
        setter.addField("datatype");
        setter.addField("result");
        setter.addField("otherprorationindex");
        setter.addField("startdate");
        setter.addField("enddate");
        setter.addField("othercalblock");
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // Error DTOs get no row. A single tip is shown if any bc result had an error.
        boolean isHaveError = false;
        for(int x = 0; x < bcItemResultDTOS.size(); ++x) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO)bcItemResultDTOS.get(x);
            if (resultDTO.getError()) {
                isHaveError = true;
            } else {
                setter.addRow(new Object[]{resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(), resultDTO.getDataType(), resultDTO.getItemResult(), resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
            }
        }

        if (isHaveError) {
            this.getView().showTipNotification(ResManager.loadKDString("薪酬基础数据已被修改或删除，无法提供详细查询结果。", "CalItemDetailResultPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }

        // Special-item rows are always added, with no error check, after the bc rows.
        for(int i = 0; i < spItemResultDTOS.size(); ++i) {
            OtherItemResultDTO resultDTO = (OtherItemResultDTO)spItemResultDTOS.get(i);
            setter.addRow(new Object[]{resultDTO.getItemEnum().getCode(), resultDTO.getItemNumber(), resultDTO.getItemName(), resultDTO.getDataType(), resultDTO.getItemResult(), resultDTO.getProrationIndex(), resultDTO.getStartDate(), resultDTO.getEndDate(), resultDTO.getCalBlock()});
        }

        // All collected rows of both lists replace the grid's old rows in one batch.
        model.deleteEntryData(HSAS_CALOHTERENTRY);
        model.batchCreateNewEntryRow(HSAS_CALOHTERENTRY, setter);
        model.endInit();
        getView().updateView(HSAS_CALOHTERENTRY);
    }
}
