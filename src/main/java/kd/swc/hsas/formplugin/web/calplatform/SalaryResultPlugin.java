/*
 * Fills a payroll summary panel with the sums of gross and net salary for the chosen calculation
 * period, payroll group and payroll scene. It compares them with the period just before and, for
 * some period frequencies, with the same period a year earlier. After data binding, refreshPage
 * reads the three filters from the form model and hides the panel if any is missing. It then looks
 * up the scene's total and net salary items and the periods to compare. getResultFilter limits the
 * results to persons the user may see, and the summed results go to setValueView, which turns them
 * into growth rates, arrows, colours and formatted label texts.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryResultPlugin extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(SalaryResultPlugin.class);
    /**
     * 薪资方案
     */
    public static final String KEY_PAYROLLSCENE = "payrollscene";

    /**
     * 箭头指向上
     */
    public static final String KEY_ARROWUP = "\u2191";

    /**
     * 箭头指向下
     */
    public static final String KEY_ARROWDOWN = "\u2193";

    /**
     * 核算期间周期id
     */
    public static final String KEY_PERIODTYPEID = "periodtypeid";

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every data binding, so the figures are read again from the database each time
        // and nothing is kept between refreshes.
        refreshPage();
    }

    /**
     * Every early return only hides the panel; labels keep whatever text an earlier refresh gave
     * them.
     */
    private void refreshPage() {
        DynamicObject params = this.getView().getModel().getDataEntity();
        if (params == null) {
            return;
        }
        DynamicObject periodObj = params.getDynamicObject("calperiod");
        if (periodObj == null) {
            // Without a period there is nothing to compare, so the whole summary panel is hidden.
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelapcheck"});
            return;
        }
        Long calperiod = periodObj.getLong("id");
        Long payrollgroupId = params.getLong("payrollgroup.id");
        Long payrollsceneId = params.getLong("payrollscene.id");
        // 如果有某一个筛选条件为空时，不展示
        if (calperiod == null || payrollgroupId == null || payrollsceneId == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelapcheck"});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelapcheck"});
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        // Only the scene's calculation-rule items are needed here; if the scene row is not found,
        // nothing below runs and the panel stays visible with its earlier figures.
        DynamicObjectCollection sceneObjs = sceneHelper.queryOriginalCollection("id,calrule.totalsalary.id,calrule.netsalary.id",
            new QFilter[] { new QFilter("id", "=", payrollsceneId) });
        if (sceneObjs != null && sceneObjs.size() != 0) {
            Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("saitemcurrency");
            // A missing iscurrencycontrol key counts as off, so the currency part below is
            // skipped.
            Boolean isCurrencyControl = (Boolean) paramMap.getOrDefault("iscurrencycontrol", Boolean.FALSE);
            Long totalSalaryItemId = sceneObjs.get(0).getLong("calrule.totalsalary.id");
            Long netSalaryItemId = sceneObjs.get(0).getLong("calrule.netsalary.id");
            List<Long> itemList = Arrays.asList(new Long[] {totalSalaryItemId, netSalaryItemId});
            // Both item ids are fetched in one query and keyed by id, so each lookup below is a
            // map get and a missing row simply yields null.
            SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
            DynamicObject[] itemObjs =
                salaryItemHelper.query("id,outputcurrency", new QFilter[] {new QFilter("id", "in", itemList)});
            Map<Long, DynamicObject> itemObjMap;
            if (itemObjs != null && itemObjs.length > 0) {
                itemObjMap = Arrays.stream(itemObjs).collect(Collectors.toMap(v1 -> {
                    return v1.getLong("id");
                }, Function.identity()));
            } else {
                itemObjMap = new HashMap<>();
            }

            // 开启币种精度控制
            if (isCurrencyControl) {
                DynamicObject totalItem = itemObjMap.get(totalSalaryItemId);
                DynamicObject netItem = itemObjMap.get(netSalaryItemId);
                // An item counts as having a currency only when it was found and its
                // outputcurrency id is positive; then the currency fields replace the
                // basedatapropfield ones, and the item is written into the model so those fields
                // can show it.
                if (totalItem == null || totalItem.getLong("outputcurrency.id") <= 0) {
                    this.getView().setVisible(Boolean.FALSE,
                        new String[] {"totalsalarycurrency", "totalsalarycurrency1", "totalsalarycurrency2"});
                    this.getView().setVisible(Boolean.TRUE, new String[] {"basedatapropfield",
                        "basedatapropfield1", "basedatapropfield11"});
                } else {
                    this.getView().setVisible(Boolean.TRUE,
                        new String[] {"totalsalarycurrency", "totalsalarycurrency1", "totalsalarycurrency2"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"basedatapropfield", "basedatapropfield1",
                        "basedatapropfield11"});
                    params.set("totalsalaryitem", totalItem);
                    this.getView().updateView("totalsalaryitem");
                }

                // Same switch for the net salary item, with its own set of fields.
                if (netItem == null || netItem.getLong("outputcurrency.id") <= 0) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"netsalarycurrency", "netsalarycurrency1",
                        "netsalarycurrency2"});
                    this.getView().setVisible(Boolean.TRUE, new String[] {"basedatapropfield2", "basedatapropfield21",
                        "basedatapropfield22"});
                } else {
                    this.getView().setVisible(Boolean.TRUE,
                        new String[] {"netsalarycurrency", "netsalarycurrency1", "netsalarycurrency2"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"basedatapropfield2", "basedatapropfield21",
                        "basedatapropfield22"});
                    params.set("netsalaryitem", netItem);
                    this.getView().updateView("netsalaryitem");
                }
                this.getView().updateView("flexpanelapcheck");
            }

            Date salaryStartDate = periodObj.getDate("startdate");
            Long periodTypeid = periodObj.getLong("periodtypeid");
            SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
            DynamicObject period = periodHelper.queryOne("periodcalfrequency.type", calperiod);
            String periodFrequencyType = period.getString("periodcalfrequency.type");
            List<String> periodFrequencyTypeList = Arrays.asList("HALF_MONTH", "BIWEEKLY", "WEEK", "DAY", "OTHER");
            // The year-ago match is by exact start date: a period starting on day D looks for a
            // period of the same type that starts on D minus one year, so a period type whose
            // start days shift from year to year finds none.
            Date preYearStartDate = SWCDateTimeUtils.addYear(salaryStartDate, -1);
            List<Long> periodList = new ArrayList<>();
            Long preCalperiod = null;
            Long preYearCalperiod = null;
            // The previous period is the latest period of the same type that starts before the
            // current one, picked by sorting start dates in descending order.
            DynamicObject prePeriod = periodHelper.queryOne("id",
                new QFilter[] {new QFilter("startdate", "<", salaryStartDate),
                    new QFilter("periodtypeid", "=", periodTypeid)},
                "startdate desc");
            if (prePeriod != null) {
                preCalperiod = prePeriod.getLong("id");
                periodList.add(preCalperiod);
            }
            boolean showYearData = true;
            // The year comparison is off for an empty frequency type and for the listed
            // frequencies; for those the year-ago period is never queried, and its labels get
            // placeholders later.
            if (SWCStringUtils.isEmpty(periodFrequencyType) || periodFrequencyTypeList.contains(periodFrequencyType)) {
                showYearData = false;
            }
            if (showYearData) {
                DynamicObject preYearPeriod =
                    periodHelper.queryOne("id", new QFilter[] {new QFilter("startdate", "=", preYearStartDate),
                        new QFilter("periodtypeid", "=", periodTypeid)});
                if (preYearPeriod != null) {
                    preYearCalperiod = preYearPeriod.getLong("id");
                    periodList.add(preYearCalperiod);
                }
            }
            // The current period is always in the list, so one result query covers one to three
            // periods.
            periodList.add(calperiod);
            long st = System.currentTimeMillis();
            log.info("getResultFilter_begin");
            QFilter resultFilter = getResultFilter(payrollgroupId, payrollsceneId, periodList);
            log.info("getResultFilter_finish,cost:{} ms", System.currentTimeMillis() - st);
            st = System.currentTimeMillis();
            SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_salaryresult");
            // All six sums start at zero, so a period with no result rows shows 0.00 and, used as
            // a base, gives a growth rate of zero.
            BigDecimal currentTatalSalary = new BigDecimal(0);
            BigDecimal currentNetSalary = new BigDecimal(0);
            BigDecimal preTatalSalary = new BigDecimal(0);
            BigDecimal preNetSalary = new BigDecimal(0);
            BigDecimal lastYearTatalSalary = new BigDecimal(0);
            BigDecimal lastYearNetSalary = new BigDecimal(0);
            DynamicObject[] dynamicObjects = resultHelper.query("id,totalsalary,netsalary,calperiod",
                new QFilter[] { resultFilter });
            log.info("querySalaryResultData_finish,cost:{} ms", System.currentTimeMillis() - st);
            // Rows are grouped by period so that each group is added into the matching pair of
            // sums.
            Map<Long, List<DynamicObject>> periodsMap = Arrays.stream(dynamicObjects).collect(
                Collectors.groupingBy(dy1 -> dy1.getLong("calperiod.id")));
            // Rows are routed by period id, with the current period checked first; a null
            // preCalperiod or preYearCalperiod never equals a real id, so those branches are then
            // skipped.
            for (Map.Entry<Long, List<DynamicObject>> periodsGroup: periodsMap.entrySet()) {
                Long periodId = periodsGroup.getKey();
                if (periodId == null) {
                    continue;
                }
                List<DynamicObject> periodsDys = periodsGroup.getValue();
                if (periodId.equals(calperiod)) { // 当前核算期间
                    for (DynamicObject dy: periodsDys) {
                        currentTatalSalary = currentTatalSalary.add(dy.getBigDecimal("totalsalary"));
                        currentNetSalary = currentNetSalary.add(dy.getBigDecimal("netsalary"));
                    }
                } else if (periodId.equals(preCalperiod)) { // 上一个核算期间
                    for (DynamicObject dy: periodsDys) {
                        preTatalSalary = preTatalSalary.add(dy.getBigDecimal("totalsalary"));
                        preNetSalary = preNetSalary.add(dy.getBigDecimal("netsalary"));
                    }
                }
                if (periodId.equals(preYearCalperiod)) { // 去年同期核算期间
                    for (DynamicObject dy: periodsDys) {
                        lastYearTatalSalary = lastYearTatalSalary.add(dy.getBigDecimal("totalsalary"));
                        lastYearNetSalary = lastYearNetSalary.add(dy.getBigDecimal("netsalary"));
                    }
                }
            }
            // 计算,前端展示
            setValueView(showYearData, currentTatalSalary, currentNetSalary, preTatalSalary, preNetSalary,
                lastYearTatalSalary, lastYearNetSalary);
        }
    }

    /**
     * Builds the result filter in two steps: it first finds the calculation persons the user may
     * see in the given periods, leaving out those whose calculation task is hidden, then limits
     * results to the group, scene and periods and to those persons' calresultid values.
     */
    private QFilter getResultFilter(Long payrollgroupId, Long payrollsceneId, List<Long> periodList) {
        List<QFilter> filterList = new ArrayList<>(10);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> authFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        if (authFilter != null) {
            filterList.addAll(authFilter);
        }else {
            //authFilter 为null表示没有权限
            filterList.add(new QFilter("1","!=",1));
        }
        filterList.add(new QFilter("calperiod.id", "in", periodList));
        filterList.add(new QFilter("caltask.hide", "=", Boolean.FALSE));
        log.info("SalaryResultPlugin_filterList:{}", filterList.toString());
        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("calresultid",
            filterList.toArray(new QFilter[filterList.size()]));
        List<Long> caltableIdList = new ArrayList<>(10);
        if (personObjs != null && personObjs.size() > 0) {
            // Ids of zero or less are dropped, so persons without a result add no id.
            caltableIdList = personObjs.stream().filter(single -> single.getLong("calresultid") > 0)
                    .map((person) -> person.getLong("calresultid")).collect(Collectors.toList());
        }
        log.info("caltableIdList.size:{}", caltableIdList.size());
        QFilter resultFilter = new QFilter("payrollgroup.id", "=", payrollgroupId)
                .and(new QFilter("payrollscene.id", "=", payrollsceneId)).and(new QFilter("calperiod.id", "in", periodList));
        log.info("SalaryResultPlugin_resultFilter:{}", resultFilter.toString());
        // With no permitted ids the filter gets an always-false condition, so the result query
        // returns nothing and every sum stays zero, instead of the filter matching every person.
        if (!SWCListUtils.isEmpty(caltableIdList)) {
            resultFilter.and("caltableid", "in", caltableIdList);
        } else {
            resultFilter.and("1", "!=", 1);
        }
        return resultFilter;
    }

    /**
     * Opens an empty-state form in flexpanelap40 with a message asking for all filters, and swaps
     * visibility so that container shows in place of the summary panel.
     */
    private void showEmptyPage() {
        FormShowParameter emptyPage = CalPlatformHelper.getEmptyPage(
            ResManager.loadKDString("暂无数据，请确保所有筛选条件有值。", "CalTaskCardListPlugin_0", "swc-hsas-formplugin"), "flexpanelap40");
        this.getView().showForm(emptyPage);
        this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap40"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelapcheck"});
    }

    /**
     * All four rates are always computed, but when showYearData is false the year-ago texts become
     * "--" or a non-breaking space and the year rate labels get a fixed colour, while the year
     * arrow labels still get a colour from their rate.
     */
    private void setValueView(boolean showYearData, BigDecimal currentTatalSalary, BigDecimal currentNetSalary,
        BigDecimal preTatalSalary, BigDecimal preNetSalary, BigDecimal lastYearTatalSalary, BigDecimal lastYearNetSalary) {
        BigDecimal preTotalGrowthRate = calGrowthRate(currentTatalSalary, preTatalSalary);
        BigDecimal preNetGrowthRate = calGrowthRate(currentNetSalary, preNetSalary);
        BigDecimal lastYearTotalGrowthRate = calGrowthRate(currentTatalSalary, lastYearTatalSalary);
        BigDecimal lastYearNetGrowthRate = calGrowthRate(currentNetSalary, lastYearNetSalary);
        // 设置label value
        setLabelText("currenttotalsalary", transferDispay(currentTatalSalary));
        setLabelText("currentnetsalary", transferDispay(currentNetSalary));
        setLabelText("pretotalsalary", transferDispay(preTatalSalary));
        setLabelText("prenetsalary", transferDispay(preNetSalary));
        setLabelText("lastyeartotalsalary", showYearData ? transferDispay(lastYearTatalSalary) : "--");
        setLabelText("lastyearnetsalary", showYearData ? transferDispay(lastYearNetSalary) : "--");
        // 箭头
        setLabelText("pretotalarrow", isArrowDirection(preTotalGrowthRate));
        setLabelText("lastyeartotalarrow", showYearData ? isArrowDirection(lastYearTotalGrowthRate) : "&nbsp;");
        setLabelText("prenetarrow", isArrowDirection(preNetGrowthRate));
        setLabelText("lastyearnetarrow", showYearData ? isArrowDirection(lastYearNetGrowthRate) : "&nbsp;");
        // 箭头颜色
        setLabelColor("pretotalarrow", isArrowAndRateColor(preTotalGrowthRate));
        setLabelColor("lastyeartotalarrow", isArrowAndRateColor(lastYearTotalGrowthRate));
        setLabelColor("prenetarrow", isArrowAndRateColor(preNetGrowthRate));
        setLabelColor("lastyearnetarrow", isArrowAndRateColor(lastYearNetGrowthRate));
        // 增长率
        setLabelText("pretotalgrowthrate", transferRateDispay(preTotalGrowthRate.abs()) + "%");
        setLabelText("lastyeartotalgrowthrate",
            showYearData ? transferRateDispay(lastYearTotalGrowthRate.abs()) + "%" : "--");
        setLabelText("prenetgrowthrate", transferRateDispay(preNetGrowthRate.abs()) + "%");
        setLabelText("lastyearnetgrowthrate", showYearData ? transferRateDispay(lastYearNetGrowthRate.abs()) + "%" : "--");
        // 增长率颜色
        setLabelColor("pretotalgrowthrate", isArrowAndRateColor(preTotalGrowthRate));
        setLabelColor("lastyeartotalgrowthrate", showYearData ? isArrowAndRateColor(lastYearTotalGrowthRate) : "#212121");
        setLabelColor("prenetgrowthrate", isArrowAndRateColor(preNetGrowthRate));
        setLabelColor("lastyearnetgrowthrate", showYearData ? isArrowAndRateColor(lastYearNetGrowthRate) : "#212121");
    }

    /**
     * Returns the percent change from preSalary to salary, rounded half up to two places, or zero
     * when preSalary is zero. Dividing by the absolute base ties the sign to the change: 1000 to
     * 1200 gives 200*100/1000 = 20.00, and -500 to -400 gives 100*100/500 = 20.00.
     */
    private BigDecimal calGrowthRate(BigDecimal salary, BigDecimal preSalary) {
        if (preSalary.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal growSalary = salary.subtract(preSalary);
        // 防止出现负数时增长率变负数
        BigDecimal growRate = growSalary.multiply(new BigDecimal("100")).divide(preSalary.abs(), 2, BigDecimal.ROUND_HALF_UP);
        return growRate;
    }

    /**
     * 转换为",###,##0.00"格式展示
     *
     * @param value
     * @return
     */
    private String transferDispay(BigDecimal value) {
        // Groups every three digits and always shows two decimals; for example, 1234567.5 becomes
        // 1,234,567.50 and zero becomes 0.00.
        DecimalFormat decimalFormat = new DecimalFormat(",###,##0.00");
        return decimalFormat.format(value);
    }

    /**
     * 转换为"#,##0.00"格式展示
     *
     * @param value
     * @return
     */
    private String transferRateDispay(BigDecimal value) {
        // Only receives non-negative rates here; 20 becomes 20.00 and 1234.5 becomes 1,234.50.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
        return decimalFormat.format(value);
    }

    private String isArrowDirection(BigDecimal value) {
        // Zero counts as growth, so an unchanged figure or a zero base shows the up arrow.
        if (value.compareTo(BigDecimal.ZERO) >= 0) {
            return KEY_ARROWUP;
        }
        return KEY_ARROWDOWN;
    }

    private String isArrowAndRateColor(BigDecimal value) {
        // Uses the same sign rule as the arrow, so an arrow and its rate share a colour whenever
        // both are coloured by rate; zero takes the growth colour.
        if (value.compareTo(BigDecimal.ZERO) >= 0) {
            return "#FB2323";
        }
        return "#1BA854";
    }

    // 设置label
    private void setLabelText(String labelName, String value) {
        Label label = (Label) this.getView().getControl(labelName);
        // An empty text hides the label instead of setting it, and nothing here makes a hidden
        // label visible again when a later value is not empty.
        if (SWCStringUtils.isEmpty(value)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {labelName});
        } else {
            label.setText(value);
        }
    }

    // 设置label字体颜色
    private void setLabelColor(String label, String foreColor) {
        Map<String, Object> ctrl = new HashMap<>();
        // The colour is sent as an update to the control's metadata under the fc key and changes
        // no model value.
        ctrl.put("fc", foreColor);
        this.getView().updateControlMetadata(label, ctrl);
    }

}
