package kd.swc.hsas.business.salarydeatilresult.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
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
}
