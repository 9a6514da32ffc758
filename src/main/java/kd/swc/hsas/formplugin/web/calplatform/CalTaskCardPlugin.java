/*
 * Renders a card for one payroll calculation task, chosen by the "taskId" custom parameter, and
 * lets the user navigate from it. After data binding, refreshPage loads the task, counts the
 * task's calculation persons that pass the user's data rules, fills the static labels, and builds
 * a status-progress panel from the "followstatus" JSON list, one row per followed status. Each row
 * holds a caption, a bar, a percentage and a clickable person count. The static statusLangMap must
 * be filled by setStatusMap before the panel is built, because rows with no caption are dropped.
 * Clicks on static labels open the task, its payroll scene or the person list. Clicks on the
 * generated count labels reach click through controls created in onGetControl and open the person
 * list filtered by that status, while the calstep operation opens the wizard only after several
 * checks.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 算薪任务卡片态界面插件：算薪任务卡片菜单界面
 *
 */
public class CalTaskCardPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Key of the container whose metadata refreshPage replaces wholesale with the panel built by
     * initStatusAp.
     */
    public static final String KEY_STATUSAP = "statusap";
    public static final String KEY_CALTASKNAME = "caltaskname";
    public static final String KEY_CALPERIODNAME = "calperiodname";
    public static final String KEY_CALCOUNT = "calcount";
    public static final String KEY_TASKSTATUS = "taskstatus";
    public static final String KEY_TASKTYPE = "tasktype";

    public static final String KEY_CALPERSONCOUNT = "calpersoncount";
    public static final String KEY_PAYROLLSCENE = "payrollscene";
    public static final String KEY_CALRULEPIC = "calrulepic";
    public static final String KEY_TIME = "time";
    public static final String KEY_TEMPIC = "tempic";
    public static final String KEY_REFRESH = "refresh";
    private static final String KEY_CALSTATUS = "calstatus";
    private static final Log LOGGER = LogFactory.getLog(CalTaskCardPlugin.class);
    /**
     * Maps "calstatus-<code>" to that state's description from CalStateEnum. It is static, so
     * every instance of the plugin shares it, and each afterBindData replaces it whole.
     * addStatusNameAp reads it to decide which followed statuses get a row.
     */
    private static Map<String, String> statusLangMap;

    @Override
    public void registerListener(EventObject eventObject) {
        // Only the fixed labels are registered here; the per-status count labels are generated at
        // runtime and get their listener through onGetControl instead.
        this.addClickListeners(
                new String[]{KEY_CALTASKNAME, KEY_CALPERSONCOUNT, KEY_PAYROLLSCENE, KEY_CALRULEPIC, KEY_REFRESH});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // The caption map must exist before refreshPage runs, because addStatusNameAp looks up
        // every followed status in it while the panel is built.
        setStatusMap();
        this.refreshPage();
    }

    /**
     * 刷新界面
     */
    private void refreshPage() {
        // The task id comes from the opener's parameters and is read again on every refresh and
        // click rather than kept in a field.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        String followStatus = (String) this.getView().getFormShowParameter().getCustomParam("followstatus");
        // Each entry has the form "<field>-<value>", e.g. "calstatus-1"; the list order becomes
        // the top-to-bottom row order of the progress panel.
        List<String> statusList = JSON.parseArray(followStatus, String.class);  // 算薪人员列表界面跟踪状态

        // Groups followed values by field so that one grouped query per field is enough:
        // ["calstatus-1","calstatus-3"] becomes {calstatus=[1,3]}.
        Map<String, List<String>> statusMap = new HashMap<>(16);
        if (statusList != null && statusList.size() > 0) {
            for (String status : statusList) {
                // The part before the first "-" is used as the queried field name and the part
                // after it as the value; any further segments are ignored.
                String[] split = status.split("-");
                List<String> statusGroup = statusMap.computeIfAbsent(split[0], val -> new ArrayList<>(10));
                statusGroup.add(split[1]);
            }
        }

        LOGGER.info("followStatus :{}", followStatus);
        LOGGER.info("statusList :{}", statusList);
        LOGGER.info("statusLangMap :{}", statusLangMap);
        // 计算算薪状态进程：算薪人员在对应状态的数量和占比
        Map<String, Integer> statusCountMap = new HashMap<>(16);
        // 添加权限过滤条件
        List<QFilter> permFilter = getPermFilter();
        // One query per field: persons of this task whose field value is among the followed values
        // and who pass the data rules, grouped by that field and counted.
        for (Map.Entry<String, List<String>> entry : statusMap.entrySet()) {
            QFilter filter = new QFilter("caltask.id", "=", taskId);
            filter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
			//加入界面权限过滤条件
			if (permFilter != null && permFilter.size() > 0) {
				// Each data-rule filter is combined with AND, so a person must satisfy all of them
				// to be counted.
				permFilter.stream().forEach(perm -> filter.and(perm));
			}
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            DataSet dataSet = calPersonHelper.queryDataSet(this.getClass().getName(), entry.getKey(),
                    new QFilter[]{filter, new QFilter("calmainid", "=", 0L)});
            DataSet rows = dataSet.groupBy(new String[]{entry.getKey()}).count().finish();
            Iterator<Row> rowIterator = rows.iterator();
            while (rowIterator.hasNext()) {
                Row rs = rowIterator.next();
                String statusType = rs.getString(entry.getKey());
                int count = rs.getInteger("count");
                // The key is rebuilt as "<field>-<value>", the same form as the followstatus
                // entries, so initStatusAp can look counts up by entry; a followed value with no
                // matching person gets no key and later shows as 0.
                statusCountMap.put(entry.getKey() + "-" + statusType, count);
            }
            rows.close();
            dataSet.close();
        }
        // 加载算薪任务
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(
                "number,name,period,calcount,startdate,enddate,calpersoncount,taskstatus,createtime,calrule.name,payrollscenev.name,tasktype,calstepcfg",
                taskId);
        // A missing task stops here, before any label or panel is touched, so the card keeps
        // whatever it showed before the refresh.
        if (task == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前任务不存在，或已被删除。", "CalTaskCardPlugin_6", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("caltask", "=", taskId);
		//加入界面权限过滤条件
		if (permFilter != null && permFilter.size() > 0) {
			permFilter.stream().forEach(perm -> calPersonFilter.and(perm));
		}
        calPersonFilter.and(new QFilter("calmainid", "=", 0L));
        // Total persons of the task under the same permission and calmainid conditions. It is kept
        // as a string because it feeds a label directly and is parsed back to an int as the
        // percentage base.
        String calpersonCount = String.valueOf(calPersonHelper.count(calPersonFilter.toArray()));

        this.setLabelText(KEY_CALTASKNAME, task.getString("name"));
        this.setLabelText(KEY_CALPERIODNAME, task.getString("period.name"));
        this.setLabelText(KEY_CALCOUNT, task.getString("calcount"));
        this.setLabelText(KEY_TASKSTATUS, CalPayrollTaskStateEnum.getDesc(task.getString("taskstatus")));
        // The caption comes from the enum and the colors from setLabelStatusColor; a code missing
        // from the color maps keeps the default label colors.
        this.setLabelStatusColor(KEY_TASKSTATUS, task.getString("taskstatus"));
        // A tasktype of "0" shows the regular caption; any other value shows the supplement
        // caption.
        String taskTypeName = SWCStringUtils.equals(task.getString("tasktype"), "0") ? new LocaleString(
                ResManager.loadKDString("常规", "CalTaskCardPlugin_4", "swc-hsas-formplugin", new Object[0])).toString()
                : new LocaleString(
                        ResManager.loadKDString("追加", "CalTaskCardPlugin_5", "swc-hsas-formplugin", new Object[0])).toString();
        this.setLabelText(KEY_TASKTYPE, taskTypeName);
        this.setLabelText(KEY_CALPERSONCOUNT, calpersonCount);
        this.setLabelText(KEY_PAYROLLSCENE, task.getString("payrollscenev.name"));
        String timeText = getTimeText(task);
        this.setLabelText(KEY_TIME, timeText);

        FlexPanelAp statusAp = this.initStatusAp(statusList, statusCountMap, calpersonCount);
        
        //没有绑定算发薪向导方案的任务，隐藏向导控件
        String calstepNumber = task.getString("calstepcfg.number");
        // When the task has no step configuration number, the wizard control is hidden; it is
        // never made visible again here.
        if(SWCStringUtils.isEmpty(calstepNumber)) {
        	getView().setVisible(false, new String[] {"calstep"});
        }

        // Sending new metadata for statusap replaces all of its rows, so a refresh rebuilds the
        // panel rather than appending to the old rows.
        this.getView().updateControlMetadata(KEY_STATUSAP, statusAp.createControl());
    }

    /**
     * 初始化算薪任务进程面板
     *
     * @param statusList
     * @param statusCountMap
     * @param calpersoncount
     * @return
     */
    private FlexPanelAp initStatusAp(List<String> statusList, Map<String, Integer> statusCountMap,
                                     String calpersoncount) {
        // The outer column is fixed at 110px with overflow auto, so rows beyond that height scroll
        // inside the card.
        FlexPanelAp statusAp = new FlexPanelAp();
        statusAp.setKey(KEY_STATUSAP);
        statusAp.setBackColor("#FFFFFF");
        statusAp.setGrow(0);
        statusAp.setShrink(0);
        statusAp.setWidth(new LocaleString("100%"));
        statusAp.setHeight(new LocaleString("110px"));
        statusAp.setWrap(false);
        statusAp.setOverflow("auto");
        statusAp.setDirection("column");
        statusAp.setJustifyContent("flex-start");
        statusAp.setAlignItems("stretch");
        if (statusList != null && statusList.size() > 0) {
            for (String key : statusList) {
                FlexPanelAp parentAp = new FlexPanelAp();
                // Row keys are derived from the status key, so the same status listed twice in
                // followstatus would produce two rows with identical keys.
                parentAp.setKey("flex" + key);
                parentAp.setBackColor("#FFFFFF");
                parentAp.setGrow(0);
                parentAp.setShrink(0);
                parentAp.setWidth(new LocaleString("100%"));
                // Each row takes one sixth of the panel height, so about six rows fit before
                // scrolling starts.
                parentAp.setHeight(new LocaleString("16.66%"));
                parentAp.setWrap(false);
                parentAp.setOverflow("hidden");
                parentAp.setDirection("row");
                parentAp.setJustifyContent("flex-start");
                parentAp.setAlignItems("center");
                Style style = new Style();
                Margin margin = new Margin();
                margin.setBottom("10px");
                style.setMargin(margin);
                parentAp.setStyle(style);
                // 添加算薪状态名称
                if (!this.addStatusNameAp(key, parentAp)) {
                    continue;
                }
                // 添加算薪状态进度
                Integer count = statusCountMap.get(key);
                if (count == null) {
                    count = 0;
                }
                // Parsed inside the loop from the string built in refreshPage; a total of zero
                // leaves percent at 0.
                int personCount = Integer.parseInt(calpersoncount);
                Integer percent = 0;
                if (personCount > 0) {
                    // Divides to two decimals with rounding mode 4 (HALF_UP), then scales to a
                    // whole percent: 1 of 3 persons gives 0.33, shown as 33; 2 of 3 gives 0.67,
                    // shown as 67. The personCount guard avoids division by zero.
                    percent = new BigDecimal(count).divide(new BigDecimal(personCount), 2, 4)
                            .multiply(new BigDecimal(100)).intValue();
                }
                // Children go in as caption, bar, percentage, count, which is their left-to-right
                // order within the row.
                this.addProgressAp(key, parentAp, percent);
                // 添加算薪状态百分比
                this.addPercentAp(key, parentAp, percent);
                // 添加算薪人数
                this.addPersonCountAp(key, parentAp, count);
                // 添加算薪状态流水容器到算薪状态进展面板中
                statusAp.getItems().add(parentAp);
            }
        }
        return statusAp;
    }

    /**
     * 获取界面权限过滤条件
     *
     * @return
     */
    private List<QFilter> getPermFilter() {

        // 构造当前用户的人事业务授权数据规则
        List<QFilter> permissionFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        // Returns the current user's data-rule filters for calculation persons; refreshPage treats
        // null or empty as adding no restriction.
        return permissionFilter;
    }

    /**
     * 初始化算薪人员状态名称映射
     */
    private static synchronized void setStatusMap() {
        List<CalStateEnum> itemList = Arrays.asList(CalStateEnum.values());
        Map<String, String> map = new HashMap<>(itemList.size());
        for (CalStateEnum key : itemList) {
            map.put("calstatus-" + key.getCode(), key.getDesc());
        }
        // The map is filled locally and then assigned in one step, so readers of the static field
        // see either the old map or the complete new one.
        statusLangMap = map;
    }

    /**
     * 获取算薪时长
     *
     * @param task
     * @return
     */
    private String getTimeText(DynamicObject task) {
        String timeText;
        // An approved task shows a fixed text instead of its elapsed time.
        if (SWCStringUtils.equals(task.getString("taskstatus"), CalPayrollTaskStateEnum.APPROVALED.getCode())) {
            timeText = ResManager.loadKDString("已审批通过", "CalTaskCardPlugin_0", "swc-hsas-formplugin", new Object[0]);
        } else {
            Date createtime = task.getDate("createtime");
            long currentTimeMillis = System.currentTimeMillis();    //获取系统当前时间
            long createTimeMillis = createtime.getTime();  //获取创建时间
            long time = currentTimeMillis - createTimeMillis;   //计算出时间差
            // Elapsed time since creation, split into whole days and the remaining whole hours;
            // minutes are dropped. E.g. 93,600,000 ms is 1 day (86,400,000) with 7,200,000 left,
            // which is 2 hours.
            long day = time / (1000 * 24 * 60 * 60);   //相差天数
            long hour = (time % (1000 * 24 * 60 * 60)) / (1000 * 60 * 60); //相差小时
            StringBuilder sb = new StringBuilder();
            sb.append(day).append(
                    ResManager.loadKDString("天", "CalTaskCardPlugin_1", "swc-hsas-formplugin", new Object[0])).append(hour)
                    .append(ResManager.loadKDString("小时", "CalTaskCardPlugin_2", "swc-hsas-formplugin", new Object[0]));
            timeText = sb.toString();
        }
        return timeText;
    }

    /**
     * 设置标签文本
     *
     * @param key
     * @param value
     */
    private void setLabelText(String key, String value) {
        // The key must name a Label control on the form.
        Label label = this.getControl(key);
        label.setText(value);
    }

    /**
     * 设置用label标签显示的状态的颜色
     *
     * @param label  标签控件key
     * @param status 状态code
     */
    private void setLabelStatusColor(String label, String status) {
        // Three parallel maps keyed by task state code, all filled with the same codes, so a code
        // found in backColorMap also has a font and a border color.
        Map<String, String> backColorMap = new HashMap<>(16);
        backColorMap.put(CalPayrollTaskStateEnum.CREATE.getCode(), "#F2F9FF");
        backColorMap.put(CalPayrollTaskStateEnum.UNCAL.getCode(), "#FFFBF2");
        backColorMap.put(CalPayrollTaskStateEnum.CALPROCESSING.getCode(), "#F2F9FF");
        backColorMap.put(CalPayrollTaskStateEnum.AUDIT.getCode(), "#F2FFF5");
        backColorMap.put(CalPayrollTaskStateEnum.CALED.getCode(), "#F2FFF5");
        backColorMap.put(CalPayrollTaskStateEnum.APPROVALEDING.getCode(), "#F2F9FF");
        backColorMap.put(CalPayrollTaskStateEnum.APPROVALED.getCode(), "#F2FFF5");
        backColorMap.put(CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode(), "#FFF2F4");
        backColorMap.put(CalPayrollTaskStateEnum.DISUSED.getCode(), "#FAFAFA");

        Map<String, String> foreColorMap = new HashMap<>(16);
        foreColorMap.put(CalPayrollTaskStateEnum.CREATE.getCode(), "#276FF5");
        foreColorMap.put(CalPayrollTaskStateEnum.UNCAL.getCode(), "#FF991C");
        foreColorMap.put(CalPayrollTaskStateEnum.CALPROCESSING.getCode(), "#276FF5");
        foreColorMap.put(CalPayrollTaskStateEnum.AUDIT.getCode(), "#1BA854");
        foreColorMap.put(CalPayrollTaskStateEnum.CALED.getCode(), "#1BA854");
        foreColorMap.put(CalPayrollTaskStateEnum.APPROVALEDING.getCode(), "#276FF5");
        foreColorMap.put(CalPayrollTaskStateEnum.APPROVALED.getCode(), "#1BA854");
        foreColorMap.put(CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode(), "#FB2323");
        foreColorMap.put(CalPayrollTaskStateEnum.DISUSED.getCode(), "#999999");

        Map<String, String> borderColorMap = new HashMap<>(16);
        borderColorMap.put(CalPayrollTaskStateEnum.CREATE.getCode(), "#85B8FF");
        borderColorMap.put(CalPayrollTaskStateEnum.UNCAL.getCode(), "#FFCB78");
        borderColorMap.put(CalPayrollTaskStateEnum.CALPROCESSING.getCode(), "#85B8FF");
        borderColorMap.put(CalPayrollTaskStateEnum.AUDIT.getCode(), "#6DD18E");
        borderColorMap.put(CalPayrollTaskStateEnum.CALED.getCode(), "#6DD18E");
        borderColorMap.put(CalPayrollTaskStateEnum.APPROVALEDING.getCode(), "#85B8FF");
        borderColorMap.put(CalPayrollTaskStateEnum.APPROVALED.getCode(), "#6DD18E");
        borderColorMap.put(CalPayrollTaskStateEnum.APPROVALED_NOT_PASS.getCode(), "#FF8088");
        borderColorMap.put(CalPayrollTaskStateEnum.DISUSED.getCode(), "#D9D9D9");

        // States absent from the maps leave the label's colors as they were.
        if (backColorMap.get(status) != null) {
            this.setLabelColor(label, backColorMap.get(status), foreColorMap.get(status), borderColorMap.get(status));
        }
    }

    /**
     * 设置状态标签颜色
     *
     * @param label       标签控件key
     * @param backColor   背景色RGB
     * @param foreColor   字体颜色RGB
     * @param borderColor 边框颜色RGB
     */
    private void setLabelColor(String label, String backColor, String foreColor, String borderColor) {
        // The keys bc, fc and b carry background, font and border color in the metadata update
        // sent for that label.
        Map<String, Object> ctrl = new HashMap<>(3);
        ctrl.put("bc", backColor);
        ctrl.put("fc", foreColor);
        ctrl.put("b", borderColor);
        this.getView().updateControlMetadata(label, ctrl);
    }

    /**
     * 添加算薪进展百分比
     *
     * @param key
     * @param parentAp
     * @param percent
     */
    private void addPercentAp(String key, FlexPanelAp parentAp, Integer percent) {
        FlexPanelAp percentAp = new FlexPanelAp();
        percentAp.setKey("percentap_" + key);
        percentAp.setWrap(false);
        percentAp.setGrow(0);
        percentAp.setShrink(1);
        // Together with the 25% caption, the 50% bar track and the 17% count area, the percentage
        // fills the row's width.
        percentAp.setWidth(new LocaleString("14%"));
        percentAp.setDirection("row");
        percentAp.setJustifyContent("flex-end");
        percentAp.setAlignItems("center");
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelap_percent" + key);
        // Shows the whole number computed in initStatusAp followed by a percent sign.
        labelAp.setName(new LocaleString(percent + "%"));
        labelAp.setForeColor("#333333");
        labelAp.setFontSize(12);
        labelAp.setClickable(false);
        percentAp.getItems().add(labelAp);
        percentAp.setClickable(false);
        parentAp.getItems().add(percentAp);
    }

    /**
     * 添加算薪进展人数
     *
     * @param key
     * @param parentAp
     * @param personCount
     */
    private void addPersonCountAp(String key, FlexPanelAp parentAp, Integer personCount) {
        FlexPanelAp personCountAp = new FlexPanelAp();
        personCountAp.setKey("personCountAp" + key);
        personCountAp.setWrap(false);
        personCountAp.setGrow(0);
        personCountAp.setShrink(1);
        personCountAp.setWidth(new LocaleString("17%"));
        personCountAp.setHeight(new LocaleString("100%"));
        personCountAp.setDirection("row");
        personCountAp.setJustifyContent("flex-end");
        personCountAp.setAlignItems("center");

        LabelAp labelAp = new LabelAp();
        // The count label takes the bare status key, which onGetControl and click match against
        // followstatus; this is what makes clicking the number open the filtered person list.
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(personCount + ""));
        labelAp.setClickable(true);
        labelAp.setForeColor("#308AF0");
        labelAp.setFontSize(12);
        // A zero count is shown grey and cannot be clicked.
        if (0 == personCount.intValue()) {
            labelAp.setClickable(false);
            labelAp.setForeColor("#666666");
        }

        LabelAp personAp = new LabelAp();
        personAp.setKey("labelap_person" + key);
        personAp.setName(new LocaleString(ResManager.loadKDString("人", "CalTaskCardPlugin_3", "swc-hsas-formplugin", new Object[0])));
        personAp.setForeColor("#666666");
        personAp.setFontSize(12);
        personAp.setWidth(new LocaleString("25px"));
        personCountAp.getItems().add(labelAp);
        personCountAp.getItems().add(personAp);
        parentAp.getItems().add(personCountAp);
    }


    /**
     * 添加算薪进展进度
     *
     * @param key      状态代码
     * @param parentAp 父面板容器
     * @param percent  百分比
     */
    private void addProgressAp(String key, FlexPanelAp parentAp, Integer percent) {
        FlexPanelAp progressAllAp = new FlexPanelAp();
        // Grey track at half the row width. The inner bar's width is the percentage of this track,
        // so a value of 33 draws a bar one third as wide as the track.
        progressAllAp.setKey("processgressAllap" + key);
        progressAllAp.setWrap(false);
        progressAllAp.setGrow(0);
        progressAllAp.setShrink(1);
        progressAllAp.setWidth(new LocaleString("50%"));
        progressAllAp.setHeight(new LocaleString("12px"));
        progressAllAp.setBackColor("#cccccc");
        progressAllAp.setRadius("8px");
        FlexPanelAp progressAp = new FlexPanelAp();
        progressAp.setKey("processgressAp" + key);
        progressAp.setWrap(false);
        progressAp.setGrow(0);
        progressAp.setShrink(1);
        progressAp.setWidth(new LocaleString(percent + "%"));
        progressAp.setHeight(new LocaleString("12px"));
        progressAp.setForeColor("#5582F3");
        progressAp.setBackColor("#5582F3");
        // Only the key "calstatus-1" gets a different bar color from all other statuses.
        if ("calstatus-1".equals(key)) {
            progressAp.setForeColor("#FF991C");
            progressAp.setBackColor("#FF991C");
        }
        progressAp.setDirection("row");
        progressAp.setRadius("8px");
        progressAllAp.getItems().add(progressAp);
        parentAp.getItems().add(progressAllAp);
    }

    /**
     * 添加算薪进展状态
     *
     * @param key      状态代码
     * @param parentAp 父面板容器
     * @return
     */
    private boolean addStatusNameAp(String key, FlexPanelAp parentAp) {
        // 添加状态名称流水容器
        FlexPanelAp stateAp = new FlexPanelAp();
        stateAp.setKey("status_" + key);
        stateAp.setWrap(false);
        stateAp.setGrow(0);
        stateAp.setShrink(1);
        stateAp.setWidth(new LocaleString("25%"));
        stateAp.setDirection("row");
        stateAp.setJustifyContent("flex-start");
        stateAp.setAlignItems("center");
        // 添加状态名称
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelap_caption" + key);
        // The lookup happens before anything is added to parentAp, so a status with no caption
        // leaves the row empty and the caller skips it.
        String statusValue = statusLangMap.get(key);
        if (statusValue == null) {
            return false;
        }
        labelAp.setWidth(new LocaleString("100%"));
        // The caption is the description from CalStateEnum followed by " :".
        labelAp.setName(new LocaleString(statusValue + " :"));
        labelAp.setForeColor("#666666");
        labelAp.setShrink(1);
        labelAp.setFontSize(12);
        stateAp.getItems().add(labelAp);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("0");
        style.setMargin(margin);
        labelAp.setStyle(style);
        // 添加状态名称流水容器到算薪状态进展面板中
        parentAp.getItems().add(stateAp);
        return true;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        // Fixed label keys are handled here; generated status keys fall through to default and are
        // handled after the switch.
        switch (key) {
            case KEY_CALTASKNAME:
                //算薪任务
                showBaseDataPage("hsas_calpayrolltask", taskId);
                break;
            case KEY_PAYROLLSCENE:
            // Both the scene label and the rule picture open the task's payroll scene. The task is
            // read again so that a deleted task shows an error instead.
            case KEY_CALRULEPIC:
                //薪酬业务场景
                SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObject task = taskHelper.queryOne("payrollscenev.id", taskId);
                if (task == null) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前任务不存在，或已被删除。", "CalTaskCardPlugin_6", "swc-hsas-formplugin", new Object[0]));
                    return;
                }
                showBaseDataPage("hsas_payrollscene", task.getLong("payrollscenev.id"));
                break;
            case KEY_CALPERSONCOUNT:
                //算薪人员列表
                FormShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(this.getView().getPageId(), taskId);
                this.getView().showForm(showParameter);
                break;
            case KEY_REFRESH:
                //刷新
                this.refreshPage();
                break;
            default:
                break;
        }

        // Runs after every click, including those on the fixed labels, but acts only when the
        // clicked key is one of the followed statuses.
        String followStatus = (String) this.getView().getFormShowParameter().getCustomParam("followstatus");
        if (StringUtils.isEmpty(followStatus)) {
            return;
        }
        List<String> statusList = JSON.parseArray(followStatus, String.class);
        if (statusList.contains(key)) {
            // 点击状态进入算薪人员列表界面
            FormShowParameter showForm = CalPayrollTaskHelper.getCalTableListForm(this.getView().getPageId(), taskId);
            // When the helper returns no form, the click does nothing.
            if (showForm != null) {
                // The clicked key, e.g. "calstatus-1", is passed as statusFilter so the list opens
                // filtered on that status.
                showForm.setCustomParam("statusFilter", key);
                this.getView().showForm(showForm);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // The platform asks here for controls it does not know, such as the generated count
        // labels; without this, clicks on them would have no listener.
        String followStatus = (String) this.getView().getFormShowParameter().getCustomParam("followstatus");
        if (StringUtils.isEmpty(followStatus)) {
            return;
        }
        List<String> statusList = JSON.parseArray(followStatus, String.class);
        if (statusList.contains(args.getKey())) {
            // 为可点击的动态生成的算薪状态添加点击事件监听
            Label label = new Label();
            label.setKey(args.getKey());
            label.setView(this.getView());
            label.addClickListener(this);
            args.setControl(label);
        }
    }

    /**
     * 以新标签页查看态打开基础资料
     *
     * @param formId 表单标识
     * @param pkId   数据主键
     */
    protected void showBaseDataPage(String formId, long pkId) {
        // Opens the record in view status in a new main tab; used for the task itself and for its
        // payroll scene.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Only the calstep operation is handled; other operations pass through unchanged.
        if (SWCStringUtils.equals("donothing_calstep", operateKey)) {
            Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");

            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            // Reads the task with its step configuration status and name, which are used for the
            // status check and the page caption below.
            DynamicObject task = taskHelper.queryOriginalOne("id,calstepcfg.status,name", new QFilter("id", "=", taskId).toArray());
            if ((task == null)) {
                String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin",
                        new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }

            // First check: the current user's functional permission on the task form. A failure
            // stops here, before any data-rule query runs.
            if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calpayrolltask", "4KKWM5V9AQIE")) {

                String errorTips = ResManager.loadKDString("您没有“薪资核算任务”的“进入向导”权限。", "CalPayrollTaskList_39",
                        "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }

            // Second check: the task must still be returned once org and data-rule limits are
            // added to a filter on its id.
            QFilter qFilter = new QFilter("id", "in", task.getLong("id"));
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_calpayrolltask",
                    "4KKWM5V9AQIE");

            // Unless the user has permission on all orgs, the query is limited to the orgs the
            // user is permitted for.
            if (!permOrgs.hasAllOrgPerm()) {
                qFilter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
            }
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                    "hsas_calpayrolltask", "4KKWM5V9AQIE");
            if (authorizedDataRuleQFilter != null) {
                for (QFilter dataQFilter : authorizedDataRuleQFilter) {
                    qFilter.and(dataQFilter);
                }
            } else {
                // A null rule list adds a condition that no row can meet, so the query returns
                // nothing and the data-rule error follows. refreshPage, by contrast, treats null
                // as no restriction.
                qFilter.and("1", "!=", 1);
            }

            DynamicObjectCollection taskColl = taskHelper.queryOriginalCollection("id", qFilter.toArray());
            if (SWCListUtils.isEmpty(taskColl)) {
                String errorTips = ResManager.loadKDString("您没有“薪资核算任务”“进入向导”的数据规则权限，请联系管理员。",
                        "CalPayrollTaskList_40", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }

            // Third check: the step configuration status must equal "C"; any other value shows the
            // message that the scheme is not audited.
            if (!SWCStringUtils.equals("C", task.getString("calstepcfg.status"))) {
                String errorTips = ResManager.loadKDString("薪资核算任务关联的算发薪向导方案不为“已审核”，无法进入向导。",
                        "CalPayrollTaskList_38", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(errorTips);
                return;
            }

            // 构造“算薪向导列表”界面参数对象
            FormShowParameter stepPage = new FormShowParameter();
            stepPage.setFormId("hsas_calstep");
            // 设置页面打开样式，使用新标签页打开
            stepPage.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 设置页面状态为查看态
            stepPage.setStatus(OperationStatus.VIEW);
            // 设置算薪任务ID
            stepPage.setCustomParam("calTaskId", taskId);
            // 设置页面标题
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_calstep");
            String displayName = mainEntityType.getDisplayName().getLocaleValue();
            // The caption joins the display name of the hsas_calstep entity with the task name.
            stepPage.setCaption(displayName + " - " + task.getString("name"));
            // 设置页面ID
            stepPage.setPageId(getView().getPageId() + "_step_" + taskId);
            // 显示表单
            getView().showForm(stepPage);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

    }
}
