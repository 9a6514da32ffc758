/*
 * Adds up to two filters after the platform's own: bill numbers from defaultApproveBillNo and task
 * numbers from defaultTaskNumbers, both read from the custom params of the show parameter. A param
 * that is absent adds no filter, so a list opened without either param gets no extra condition.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 薪资审批单列表：按打开方传来的默认条件过滤，只列所生成的审批单（单据编号）或所选核算任务的审批单。
 */
public class CalApproveBillDefaultFilterList extends AbstractListPlugin {

    private static final String DEFAULT_APPROVE_BILL_NO = "defaultApproveBillNo";

    private static final String DEFAULT_TASK_NUMBERS = "defaultTaskNumbers";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        List<String> billNos = parameter.getCustomParam(DEFAULT_APPROVE_BILL_NO);
        if (billNos != null) {
            e.getQFilters().add(new QFilter("billno", "in", new ArrayList<>(billNos)));
        }
        List<String> taskNumbers = parameter.getCustomParam(DEFAULT_TASK_NUMBERS);
        if (taskNumbers != null) {
            // The task number is matched through fbasedataid, the base data reference of the
            // caltasks entries, and the list is copied before it goes into the filter.
            e.getQFilters().add(new QFilter("caltasks.fbasedataid.number", "in", new ArrayList<>(taskNumbers)));
        }
    }
}
