/*
 * Supports releasing and recovering salary slips for payroll calculation records. The release rule
 * comes from each task's payroll group and maps to the calculation states a record must reach. The
 * filter builders combine that rule with the slip status, so unreleased, recovered and invalid
 * records can be released. The dialog parameters, the encryption and lock checks and the field
 * validation prepare the release dialog, whose values are packed into a CalSalarySlipViewDTO for
 * releaseSalarySlip. Release and recovery save slips and records one by one, and they release the
 * task operation lock in a finally block, so the lock is freed even when a save throws.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 工资条发布与回收：发布时点（薪资核算组 releasesalaryslip）、可发布的核算记录条件、发布弹窗，
 * 以及发布（写 hsas_salaryslip，核算记录 salarystatus 置为已发布）与回收。
 */
public final class PaySalarySlipHelper {
    /** 发布工资条弹窗：标准、含已回收/已失效需重发的数据 */
    public static final String FORM_RELEASE = "hsas_salaryslippay";
    /**
     * Release dialog variant that is chosen when some records need a re-release.
     */
    public static final String FORM_RELEASE_MANY_BOTH = "hsas_salaryslipmanyboth";
    /** 部分数据可发布时的确认弹窗 */
    public static final String FORM_PAY_CONFIRM = "hsas_paysalconfirm";
    private static final String SALARY_SLIP = "hsas_salaryslip";
    private static final String CAL_PERSON = "hsas_calperson";
    private static final String CAL_TASK = "hsas_calpayrolltask";
    /** 配置工资条加密方式时持有的锁 */
    private static final String PARAM_LOCK = "salaryslipparameterlock";
    /** 工资条安全设置（薪酬参数，encryptlevel 加密级别；级别 1 须有工资条密钥 hsas_secretkey） */
    private static final String PARAM_ENCRYPT = "salaryslip_encrypt";

    private PaySalarySlipHelper() {
    }

    /** 各核算任务的工资条发布时点（任务所属薪资核算组上配置）；未设置的任务不在结果中。 */
    public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> calTaskIds) {
        // Tasks are left out when their group has no release rule or a code that getByCode does
        // not recognise, and releaseSalarySlip then releases nothing for them.
        Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(calTaskIds.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        for (DynamicObject task : helper.queryOriginalCollection("id,payrollgroup.releasesalaryslip",
                new QFilter[]{new QFilter("id", "in", calTaskIds)})) {
            ReleaseSalarySlipEnum value = ReleaseSalarySlipEnum.getByCode(task.getString("payrollgroup.releasesalaryslip"));
            if (value != null) {
                result.put(task.getLong("id"), value);
            }
        }
        return result;
    }

    /** 达到发布时点的核算记录：核算状态属于该时点的可发布状态。 */
    public static QFilter getCanReleaseSalaryCalPersonFilter(ReleaseSalarySlipEnum releaseSalarySlipEnum) {
        List<String> states = releaseSalarySlipEnum.getCalStates().stream().map(CalStateEnum::getCode).collect(Collectors.toList());
        return new QFilter("calstatus", "in", states);
    }

    /** 未发布过工资条的核算记录。 */
    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter() {
        return new QFilter("salarystatus", "=", ReleaseStateEnum.UNRELEASE.getCode());
    }

    /** 工资条已回收或已失效、可重发的核算记录。 */
    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusPayedFilter() {
        // Recovered and invalid records may be released again, and releaseSalarySlip ORs this
        // filter with the unreleased one.
        return new QFilter("salarystatus", "in", Arrays.asList(ReleaseStateEnum.RECOVERED.getCode(), ReleaseStateEnum.INVALID.getCode()));
    }

    /** 当前用户在核算名单上该权限项的数据规则；没有该权限时给出恒假条件。 */
    public static List<QFilter> getPermFilter(String permItemId) {
        List<QFilter> filters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", CAL_PERSON, permItemId);
        // A null rule list from the permission service means no permission, so a single
        // id-equals-0 filter is returned. An empty list would add no restriction to the combined
        // array.
        return filters == null ? Collections.singletonList(new QFilter("id", "=", 0L)) : filters;
    }

    /** 条件与权限条件合成一个数组。 */
    public static QFilter[] getQFilterArray(QFilter[] filters, List<QFilter> permFilters) {
        // filters must not be null, because Arrays.asList needs an array. A null permFilters
        // simply adds nothing.
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        if (permFilters != null) {
            all.addAll(permFilters);
        }
        return all.toArray(new QFilter[0]);
    }

    /** 发布工资条弹窗：有需重发（已回收/已失效）的数据时用重发弹窗。 */
    public static FormShowParameter getReleaseSalaryViewForm(int unPayCount, int payedCount) {
        FormShowParameter show = new FormShowParameter();
        // Any payedCount above zero switches to the re-release dialog, even when unPayCount is 0.
        // Both counts are passed to the dialog as custom parameters.
        show.setFormId(payedCount > 0 ? FORM_RELEASE_MANY_BOTH : FORM_RELEASE);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("unPayCount", unPayCount);
        show.setCustomParam("payedCount", payedCount);
        return show;
    }

    /** 部分数据可发布时的确认弹窗：可发布（未发布、需重发）与不可发布的条数。 */
    public static FormShowParameter getPaySalConfirm(int unPayNum, int payedNum, int total, String sourceType, int calTableNum) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(FORM_PAY_CONFIRM);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("unPayNum", unPayNum);
        show.setCustomParam("payedNum", payedNum);
        show.setCustomParam("totalNum", total);
        // The blocked count is derived: a total of 10 with 6 unreleased and 1 to re-release passes
        // disenable 3.
        show.setCustomParam("disenable", total - unPayNum - payedNum);
        show.setCustomParam("sourceType", sourceType);
        show.setCustomParam("calTableNum", calTableNum);
        return show;
    }

    /** 任务的默认工资条显示方案：薪资核算组上配置、且适用于所给组织的方案；没有时为 0。 */
    public static Long getDefaultSalarySlipView(Long calTaskId, List<Long> orgIds) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("payrollgroup.salaryslipview.id",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
        // A missing task and a group without a view both give 0.
        long viewId = task == null ? 0L : task.getLong("payrollgroup.salaryslipview.id");
        if (viewId == 0L) {
            return 0L;
        }
        DynamicObject view = new SWCDataServiceHelper("hsbs_salaryslipview").queryOriginalOne("id,org.id", new QFilter[]{new QFilter("id", "=", viewId)});
        // A view with no org (org id 0) applies to every org, and a null orgIds skips the check.
        // With orgIds [100], a view of org 200 gives 0.
        if (view == null || (view.getLong("org.id") != 0L && orgIds != null && !orgIds.contains(view.getLong("org.id")))) {
            return 0L;
        }
        return viewId;
    }

    /** 正在配置工资条加密方式（持有 salaryslipparameterlock）时提示并返回 true。 */
    public static boolean checkSalarySlipParameterLock(IFormView view) {
        // Any lock info on this shared key means configuration is running. The check only reads
        // the lock and never takes it.
        if (DLock.getLockInfo(PARAM_LOCK) != null) {
            view.showErrorNotification(ResManager.loadKDString("正在进行工资条数据加密方式配置，请稍后再试。", "PaySalarySlipHelper_0", "swc-hsas-business"));
            return true;
        }
        return false;
    }

    /** 已做工资条安全设置（有加密级别，级别 1 时已有密钥）时返回 true，否则提示。 */
    public static boolean checkEncrypt(IFormView view) {
        Map<String, Object> param = SWCSalaryParameterServiceHelper.getSalaryParam(PARAM_ENCRYPT);
        // Settings count as done when encryptlevel is set and is either not "1" or backed by at
        // least one secret key record. A missing parameter or a missing level fails the check.
        boolean ok = param != null && param.get("encryptlevel") != null
                && (!"1".equals(param.get("encryptlevel").toString()) || new SWCDataServiceHelper("hsas_secretkey").count() > 0);
        if (!ok) {
            view.showErrorNotification(ResManager.loadKDString("发布工资条失败，请先进行工资条安全设置。", "PaySalarySlipHelper_1", "swc-hsas-business"));
        }
        return ok;
    }

    /** 弹窗有标题、结束语字段时，选了显示方案带出其默认标题与结束语，清空方案时一并清空。 */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {
        // Each field is written only when the model defines it, so dialogs without caption or
        // remark are left untouched. A null view clears both fields.
        if (model.getProperty("caption") != null) {
            model.setValue("caption", salaryView == null ? null : salaryView.getString("defaulttitle"));
        }
        if (model.getProperty("remark") != null) {
            model.setValue("remark", salaryView == null ? null : salaryView.getString("autoendnote"));
        }
    }

    /** 发布前校验：必须有显示方案与标题，自定义期间的开始不晚于结束。 */
    public static boolean checkValue(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        // The checks stop at the first failure, so only one message shows. The view is checked
        // first, then the caption where the form has one, then the dates, which are compared only
        // when both are filled.
        if (data.getDynamicObject("salaryview") == null) {
            view.showErrorNotification(ResManager.loadKDString("请选择工资条显示方案。", "PaySalarySlipHelper_2", "swc-hsas-business"));
            return false;
        }
        if (data.getDynamicObjectType().getProperty("caption") != null && SWCStringUtils.isEmpty(data.getString("caption"))) {
            view.showErrorNotification(ResManager.loadKDString("请填写工资条标题。", "PaySalarySlipHelper_3", "swc-hsas-business"));
            return false;
        }
        Date start = data.getDate("startdate");
        Date end = data.getDate("enddate");
        if (start != null && end != null && start.after(end)) {
            view.showErrorNotification(ResManager.loadKDString("工资条核算周期的开始日期不能晚于结束日期。", "PaySalarySlipHelper_4", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /** 弹窗数据中的显示方案、标题与结束语。 */
    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject data) {
        CalSalarySlipViewDTO dto = new CalSalarySlipViewDTO();
        DynamicObject view = data.getDynamicObject("salaryview");
        dto.setSalaryViewId(view == null ? null : view.getLong("id"));
        dto.setShowPayFlow(view != null && view.getBoolean("isshowpayflow"));
        // When the form has a caption field, its caption and remark are used even if they are
        // empty. Otherwise the view defaults fill both, and with no view they stay unset.
        if (data.getDynamicObjectType().getProperty("caption") != null) {
            dto.setCaption(data.getString("caption"));
            dto.setRemark(data.getString("remark"));
        } else if (view != null) {
            dto.setCaption(view.getString("defaulttitle"));
            dto.setRemark(view.getString("autoendnote"));
        }
        return dto;
    }

    /** 记一条工资条发布记录（hsas_salarysliprelease）。 */
    public static void saveSalarySlipReleaseRecord(IDataModel model) {
        DynamicObject data = model.getDataEntity();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_salarysliprelease");
        DynamicObject view = data.getDynamicObject("salaryview");
        // The view's primary key is stored rather than the object. The texts and dates are copied
        // exactly as they are in the dialog, nulls included.
        record.set("salaryview", view == null ? null : view.getPkValue());
        record.set("caption", data.getString("caption"));
        record.set("remark", data.getString("remark"));
        record.set("startdate", data.getDate("startdate"));
        record.set("enddate", data.getDate("enddate"));
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 发布工资条：calPersons 为空时取各任务全部核算记录；只发布达到任务发布时点、且未发布或已回收/已失效的记录。
     * 每条记录写（或更新）一张工资条，核算记录的工资条状态置为已发布。isUseOldView 为真时重发的工资条沿用原显示方案。
     * 处理完释放任务上发布工资条的锁；没有可发布记录时提示并返回 false。
     */
    public static boolean releaseSalarySlip(IFormView view, CalSalarySlipViewDTO dto, List<Long> calTaskIds, List<Long> calPersons,
                                            Boolean isUseOldView, Boolean isSendMessage, Boolean isAutoRelease, Date customStartDate, Date customEndDate) {
        // Only tasks with a release rule are visited, so a task without one releases nothing even
        // when calPersons lists its records.
        Map<Long, ReleaseSalarySlipEnum> rules = getReleaseSalarySlip(calTaskIds);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper(CAL_PERSON);
        SWCDataServiceHelper slipHelper = new SWCDataServiceHelper(SALARY_SLIP);
        int count = 0;
        try {
            for (Map.Entry<Long, ReleaseSalarySlipEnum> rule : rules.entrySet()) {
                List<QFilter> filters = new ArrayList<>(4);
                filters.add(new QFilter("caltask.id", "=", rule.getKey()));
                filters.add(getCanReleaseSalaryCalPersonFilter(rule.getValue()));
                // A record qualifies when its calculation state reaches the task's rule and its
                // slip status is unreleased, recovered or invalid. Records that are already
                // released are left out.
                QFilter status = getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter().or(getCanReleaseSalaryCalPersonSalaryStatusPayedFilter());
                filters.add(status);
                if (calPersons != null) {
                    filters.add(new QFilter("id", "in", calPersons));
                }
                for (DynamicObject person : personHelper.query("id,salarystatus", filters.toArray(new QFilter[0]))) {
                    // An existing slip for the record is updated in place rather than duplicated.
                    // A new slip is tied to both the record and the task.
                    DynamicObject slip = slipHelper.queryOne("id", new QFilter[]{new QFilter("calperson", "=", person.getPkValue())});
                    // Keeping the old view needs both an existing slip and isUseOldView set to
                    // true. A new slip takes the view, caption and remark from the dialog.
                    boolean reuse = slip != null && Boolean.TRUE.equals(isUseOldView);
                    if (slip == null) {
                        slip = BusinessDataServiceHelper.newDynamicObject(SALARY_SLIP);
                        slip.set("calperson", person.getPkValue());
                        slip.set("caltask", rule.getKey());
                    }
                    if (!reuse) {
                        slip.set("salaryview", dto.getSalaryViewId());
                        slip.set("caption", dto.getCaption());
                        slip.set("remark", dto.getRemark());
                    }
                    // Period dates, status, flags and release time are overwritten on every
                    // release, so null custom dates clear earlier ones. Null flags are saved as
                    // false.
                    slip.set("startdate", customStartDate);
                    slip.set("enddate", customEndDate);
                    slip.set("releasestatus", ReleaseStateEnum.RELEASED.getCode());
                    slip.set("sendmessage", Boolean.TRUE.equals(isSendMessage));
                    slip.set("autorelease", Boolean.TRUE.equals(isAutoRelease));
                    slip.set("releasetime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{slip});
                    // The record is marked as released only after its slip has been saved, so a
                    // slip save that throws leaves the record eligible for the next run.
                    person.set("salarystatus", ReleaseStateEnum.RELEASED.getCode());
                    SaveServiceHelper.save(new DynamicObject[]{person});
                    count++;
                }
            }
        } finally {
            // 发布处理完，任务上发布工资条的锁随之释放
            calTaskIds.forEach(taskId -> PayrollTaskHelper.release(CAL_TASK, String.valueOf(taskId), CalPersonOperationEnum.OP_CREATESALARY.getOperationKey()));
        }
        // The lock has already been released at this point, so a run that released nothing still
        // frees every task in calTaskIds, including tasks without a rule.
        if (count == 0) {
            view.showErrorNotification(ResManager.loadKDString("没有可发布工资条的核算记录。", "PaySalarySlipHelper_5", "swc-hsas-business"));
            return false;
        }
        return true;
    }

    /** 回收工资条：calPersons 为空时取各任务全部核算记录，只回收已发布的；工资条与核算记录状态置为已回收。返回回收条数。 */
    public static int recoverSalarySlip(List<Long> calTaskIds, List<Long> calPersons) {
        QFilter filter = new QFilter("caltask.id", "in", calTaskIds);
        filter.and(new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode()));
        if (calPersons != null) {
            filter.and(new QFilter("id", "in", calPersons));
        }
        SWCDataServiceHelper slipHelper = new SWCDataServiceHelper(SALARY_SLIP);
        DynamicObject[] persons = new SWCDataServiceHelper(CAL_PERSON).query("id,salarystatus", new QFilter[]{filter});
        try {
            for (DynamicObject person : persons) {
                // Every slip of the record is set to recovered, not just one. A record with no
                // slip is still marked as recovered.
                for (DynamicObject slip : slipHelper.query("id,releasestatus", new QFilter[]{new QFilter("calperson", "=", person.getPkValue())})) {
                    slip.set("releasestatus", ReleaseStateEnum.RECOVERED.getCode());
                    SaveServiceHelper.save(new DynamicObject[]{slip});
                }
                person.set("salarystatus", ReleaseStateEnum.RECOVERED.getCode());
                SaveServiceHelper.save(new DynamicObject[]{person});
            }
        } finally {
            // 回收处理完，任务上回收工资条的锁随之释放
            calTaskIds.forEach(taskId -> PayrollTaskHelper.release(CAL_TASK, String.valueOf(taskId), CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey()));
        }
        // The result counts records, not slips, so a record with two slips counts once.
        return persons.length;
    }
}
