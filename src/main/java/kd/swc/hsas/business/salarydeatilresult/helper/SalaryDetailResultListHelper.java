package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 薪资明细结果列表（核算名单列表 hsas_calpersonlist 上的 hsas_calperson）
 */
public class SalaryDetailResultListHelper {
    private static final String TPL_CACHE = "hsas_calresulttpl_appcache";

    /** 核算任务的薪资明细结果列表；任务不存在时为 null。 */
    public FormShowParameter getCalTableListForm(String parentPageId, Long calTaskId, Long calResultTplId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,number,name,org.id,payrollgroup.id,payrollgroupv.id",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
        if (task == null) {
            return null;
        }
        ListShowParameter show = new ListShowParameter();
        show.setFormId("hsas_calpersonlist");
        show.setBillFormId("hsas_calperson");
        show.setParentPageId(parentPageId);
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("payrolltaskdataid", calTaskId);
        show.setCustomParam("payrolltaskdatanumber", task.getString("number"));
        show.setCustomParam("name", task.getString("name"));
        show.setCustomParam("org", task.getLong("org.id"));
        show.setCustomParam("payrollgroup", task.getLong("payrollgroup.id"));
        show.setCustomParam("payrollgroupv", task.getLong("payrollgroupv.id"));
        show.setCustomParam("calResultTplId", calResultTplId);
        return show;
    }

    /** 用所选结果模板打开任务的薪资明细结果：模板 id 按新页面缓存在应用缓存里。任务不存在时为 null。 */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {
        FormShowParameter show = new SalaryDetailResultListHelper().getCalTableListForm(parentPageId, calTaskId, calResultTplId);
        if (show == null) {
            return null;
        }
        ISWCAppCache appCache = SWCAppCache.get(TPL_CACHE);
        appCache.put(show.getPageId() + "_calResultTplCache", calResultTplId);
        show.setCaption(ResManager.loadKDString("薪资明细结果", "SalaryDetailResultListHelper_0", "swc-hsas-business", new Object[0]));
        show.setCustomParam("pageType", "salaryDetailResultPage");
        return show;
    }

    /** 核算任务可用的核算结果模板（已审核、启用且适用于任务的薪资核算组），按编码排序。 */
    public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,payrollgroup.id", new QFilter[]{new QFilter("id", "=", calTaskId)});
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        List<Object> tplIds = new ArrayList<>(16);
        long groupId = task == null ? 0L : task.getLong("payrollgroup.id");
        for (DynamicObject tpl : new SWCDataServiceHelper("hsas_calresulttpl").query("id,payrollgroups", new QFilter[]{filter}, "number")) {
            for (DynamicObject group : tpl.getDynamicObjectCollection("payrollgroups")) {
                if (group.getLong("fbasedataid_id") == groupId) {
                    tplIds.add(tpl.getPkValue());
                    break;
                }
            }
        }
        return QueryServiceHelper.query("hsas_calresulttpl", "id,number,name", new QFilter[]{new QFilter("id", "in", tplIds)}, "number");
    }

    /** 选择核算结果模板的列表（单选，仅列出给定模板）；没有模板时为 null。 */
    public static ListShowParameter openCalResultTplPage(Long calTaskId, DynamicObjectCollection calResultTplInfos) {
        if (calResultTplInfos == null || calResultTplInfos.isEmpty()) {
            return null;
        }
        List<Object> tplIds = new ArrayList<>(calResultTplInfos.size());
        calResultTplInfos.forEach(tpl -> tplIds.add(tpl.get("id")));
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_listf7");
        show.setBillFormId("hsas_calresulttpl");
        show.setLookUp(true);
        show.setMultiSelect(false);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCaption(ResManager.loadKDString("选择核算结果模板", "SalaryDetailResultListHelper_1", "swc-hsas-business", new Object[0]));
        show.setCustomParam("payrolltaskdataid", calTaskId);
        show.getListFilterParameter().setFilter(new QFilter("id", "in", tplIds));
        return show;
    }
}
