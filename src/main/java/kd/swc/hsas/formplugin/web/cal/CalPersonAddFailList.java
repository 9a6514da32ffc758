/*
 * Lists the records that could not be added as calculation persons for a task. The data comes from
 * progress information in the hsas application cache, under a key derived from the taskId custom
 * parameter. setFilter narrows the list to the ids in that information's fail map, and
 * beforePackageData writes each row's failure text into the description field. beforeExportFile
 * names the export by list type and the current month and day.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 添加核算人员失败列表
 */
public class CalPersonAddFailList extends SWCDataBaseList implements SetFilterListener {
    /**
     * 从缓存获取的失败结果
     */
    private Map<Long, String> failMap;

    public void beforePackageData(BeforePackageDataEvent e) {
        // A row whose id has no entry in the map gets a null description.
        Map<Long, String> failMap = this.getailMap();

        DynamicObjectCollection collection = e.getPageData();
        for (DynamicObject obj : collection) {
            long id = obj.getLong("id");
            obj.set("description", failMap.get(id));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        final Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        CalPersonAddProgressInfo progressInfo = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(taskId), CalPersonAddProgressInfo.class);
        Map<Long, String> failMap = progressInfo.getFailMap();
        // The list shows only records whose id is a key of the cached fail map.
        e.addCustomQFilter(new QFilter("id", "in", failMap.keySet()));
    }

    private Map<Long, String> getailMap() {
        // Loaded once per plugin instance and reused for later pages, so cache changes after the
        // first load are not seen.
        if (this.failMap == null) {
            final Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
            CalPersonAddProgressInfo progressInfo = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(taskId), CalPersonAddProgressInfo.class);
            this.failMap = progressInfo.getFailMap();
        }
        return this.failMap;
    }

    public void beforeExportFile(BeforeExportFileEvent e) {
        Boolean isExc = (Boolean) this.getView().getFormShowParameter().getCustomParam("isExc");
        // MMdd keeps only the month and day, so the name ends like _0315.
        String date = SWCDateTimeUtils.format(new Date(), "MMdd");
        // A missing isExc counts as false and gives the calculation-person file name.
        if (isExc != null && isExc) {
            // 添加例外人员失败列表_日期
            e.setFileName(String.format(Locale.ROOT, ResManager.loadKDString("添加例外人员失败列表_%s", "CalPersonAddFailList_0", "swc-hsas-formplugin"), date));
        } else {
            // 添加核算人员失败列表_日期
            e.setFileName(String.format(Locale.ROOT, ResManager.loadKDString("添加核算人员失败列表_%s", "CalPersonAddFailList_1", "swc-hsas-formplugin"), date));
        }
    }
}
