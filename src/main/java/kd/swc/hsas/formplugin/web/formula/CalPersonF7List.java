/*
 * Filters the person selector list of calculation tasks. Rows whose task has task type 2 are
 * always hidden. Unless the page cache holds a true isShowDealed flag, which CalPersonF7TplPlugin
 * writes, rows in audited or any approval-related calculation state are also hidden.
 */
package kd.swc.hsas.formplugin.web.formula;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 计算任务人员选择器
 */
public class CalPersonF7List extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent evt) {
        // 排除任务类型为2的算薪任务
        QFilter filter = new QFilter("caltask.tasktype", "!=", "2");

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 是否显示已处理数据
        Boolean isShowDealed = pageCache.get("isShowDealed", Boolean.class);
        // A missing flag counts as false, so processed data is hidden by default.
        if (isShowDealed == null || !isShowDealed) {
            // 排除已审核及审批相关状态的数据
            String[] calStatusArr = {CalStateEnum.AUDIT.getCode(), CalStateEnum.WAIT_APPROVALED.getCode(),
                    CalStateEnum.APPROVALING.getCode(), CalStateEnum.APPROVAL.getCode(),
                    CalStateEnum.APPROVALED.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode()};
            filter.and(new QFilter("calstatus", "not in", calStatusArr));
        }

        evt.getQFilters().add(filter);

    }

}
