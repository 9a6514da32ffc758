// Stand-in of the maker's shared library: cache keys and progress dialogs of adding calculation persons.
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public final class CalPersonHelper {
    /** 添加核算人员进度弹框 */
    public static final String FORM_ADD_PERSON_PROGRESS = "hsas_addpersonprogress";

    private CalPersonHelper() {
    }

    /** 应用缓存 hsas 中添加核算人员进度（CalPersonAddProgressInfo）的键。 */
    public static String getAddPersonProgresKey(Long calTaskId) {
        return "addperson_progress_" + calTaskId;
    }

    /** 在 view 上打开任务的添加核算人员进度弹框。 */
    public static void showAddPersonProgress(Long calTaskId, String calTaskName, IFormView view, boolean isAutoAdd, boolean isHasTask) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ADD_PERSON_PROGRESS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        parameter.setCustomParam("calTaskName", calTaskName);
        parameter.setCustomParam("isAutoAdd", isAutoAdd);
        parameter.setCustomParam("isHasTask", isHasTask);
        view.showForm(parameter);
    }

    /** 删除核算人员进度框 */
    public static final String FORM_DEL_PERSON_PROGRESS = "hsas_delpersonprogress";
    /** 可添加人员进度所在的应用缓存区域 */
    private static final String CACHE_GETPERSON = "cache_getperson_key_%s";

    /** 应用缓存中获取可添加人员进度（CalGetCouldAddPersonProgressInfo）的键。 */
    public static String getPersonProgresKey(Long calTaskId) {
        return "getperson_progress_" + calTaskId;
    }

    /** 应用缓存中刷新核算人员进度（CalPersonRefreshProgressInfo）的键。 */
    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "refreshperson_progress_" + calTaskId;
    }

    /** 应用缓存 hsas 中删除核算人员进度的键。 */
    public static String getDelPersonProgresKey(Long calTaskId) {
        return "delperson_progress_" + calTaskId;
    }

    /**
     * 在后台找出可加入任务的薪资档案：与任务同一薪资核算组、尚未在任务核算名单中的档案；
     * 进度写入应用缓存，开始时为 0，结束时为 100 并带上找到的档案。
     */
    public static void asyncGetCouldAddFileVids(Long calTaskId) {
        CalGetCouldAddPersonProgressInfo info = new CalGetCouldAddPersonProgressInfo();
        info.setStartDate(new Date());
        SWCAppCache.get(CACHE_GETPERSON).put(getPersonProgresKey(calTaskId), info);
        ThreadPools.executeOnce("SALARY_GETADDPERSON_POOL", () -> {
            DynamicObject task = Store.get().find("hsas_calpayrolltask", calTaskId);
            List<Long> fileIds = new ArrayList<>();
            if (task != null) {
                Set<Long> inTask = new HashSet<>();
                for (DynamicObject person : Store.get().query("hsas_calperson", new QFilter("caltask", "=", calTaskId).toArray(), null, -1)) {
                    inTask.add(person.getLong("salaryfilev"));
                }
                QFilter fileFilter = new QFilter("payrollgroup", "=", task.getLong("payrollgroup"));
                for (DynamicObject file : Store.get().query("hsas_salaryfile", fileFilter.toArray(), "number", -1)) {
                    if (!inTask.contains(file.getLong("id"))) {
                        fileIds.add(file.getLong("id"));
                    }
                }
            }
            info.setFileIds(fileIds);
            info.setPercent(100);
            info.setEndDate(new Date());
            SWCAppCache.get(CACHE_GETPERSON).put(getPersonProgresKey(calTaskId), info);
        });
    }

    /** 为核算名单操作给任务加锁：成功返回空串，任务被其他操作占用时返回提示。 */
    public static String tryLock(Long calTaskId, CalPersonLockEnum lockEnum) {
        CalPayRollTaskMutex held = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId), lockEnum.getOperationKey());
        if (held == null) {
            return "";
        }
        return ResManager.loadKDString("当前核算任务正在执行其他操作，请稍后再试。", "CalPersonHelper_0", "swc-hsbp-business");
    }

    /** 释放 tryLock 按操作标识加的锁。 */
    public static void releaseLock(Long calTaskId, String operationKey) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operationKey);
    }

    /** 在 view 上打开删除核算人员进度框。 */
    public static void showDelPersonProgress(Long calTaskId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_DEL_PERSON_PROGRESS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        view.showForm(parameter);
    }

    /**
     * 核算任务（含预览）可添加的人员：该薪资核算组下当前版本、已审核、启用的薪资档案，薪资核算方式须是场景规则里的一种；
     * 规则附加条件为 1 时，档案在任务期间内还须有该规则任一业务项目的业务数据（hsas_bizdata：salaryfile、bizitem、bizdate）。
     * 返回档案主键。
     */
    public static List<Long> getCouldAddPersonList(kd.swc.hsbp.common.vo.CalPayRollTaskVO taskVO) {
        List<kd.swc.hsbp.common.vo.SceneRuleVO> rules = new ArrayList<>();
        if (taskVO.getGroups() != null) {
            taskVO.getGroups().forEach(g -> rules.addAll(g.getRules() == null ? new ArrayList<>() : g.getRules()));
        }
        QFilter fileFilter = new QFilter("payrollgroup", "=", taskVO.getPayrollgroupId()).and("status", "=", "C")
                .and("enable", "=", "1").and("iscurrentversion", "=", "1");
        List<Long> result = new ArrayList<>();
        for (DynamicObject file : Store.get().query("hsas_salaryfile", fileFilter.toArray(), "number", -1)) {
            long style = file.getLong("salarycalcstyle");
            for (kd.swc.hsbp.common.vo.SceneRuleVO rule : rules) {
                if (rule.getCalcstyle() == null || rule.getCalcstyle() != style) {
                    continue;
                }
                if (!"1".equals(rule.getAttachcondition()) || hasBizData(file.getLong("id"), rule.getBizItems(), taskVO)) {
                    result.add(file.getLong("id"));
                    break;
                }
            }
        }
        return result;
    }

    private static boolean hasBizData(long fileId, List<Long> bizItems, kd.swc.hsbp.common.vo.CalPayRollTaskVO taskVO) {
        if (bizItems == null || bizItems.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("salaryfile", "=", fileId).and("bizitem", "in", bizItems);
        if (taskVO.getStartdate() != null && taskVO.getEnddate() != null) {
            filter.and("bizdate", ">=", taskVO.getStartdate()).and("bizdate", "<=", taskVO.getEnddate());
        }
        return !Store.get().query("hsas_bizdata", filter.toArray(), null, 1).isEmpty();
    }
}
