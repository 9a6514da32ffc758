// Stand-in of the maker's shared library: the list plug-in a calculation-wizard step adds to the embedded list of a payroll app's page.
package kd.swc.hsbp.formplugin.web.calstep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Meta;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 向导步骤里的列表：只显示步骤配置的按钮（buttons）与常用过滤字段（comfilterctls）；
 * 步骤页面插件给的默认过滤（defaultCommonFilterMap 字段 -> [开始, 结束]，defaultOrgs 组织）作为初始条件。
 */
public class SWCStepList extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        String buttons = (String) getView().getFormShowParameter().getCustomParam("buttons");
        List<String> shown = buttons == null || buttons.isEmpty() ? new ArrayList<>() : Arrays.asList(buttons.split(","));
        com.alibaba.fastjson.JSONObject all = Meta.formOrBare(getView().getEntityId()).json.getJSONObject("buttons");
        if (all != null) {
            for (String key : all.keySet()) {
                getView().setVisible(shown.contains(key), key);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String ctls = (String) getView().getFormShowParameter().getCustomParam("comfilterctls");
        if (ctls != null && !ctls.isEmpty()) {
            List<String> kept = Arrays.asList(ctls.split(","));
            args.getCommonFilterColumns().removeIf(c -> !kept.contains(c.getFieldName()));
        }
        // 默认区间的字段不是实体的字段、只是常用过滤字段（如考勤的月份区间）时，作为它的默认值，由列表插件改写成条件
        Map<String, List<Object>> range = getView().getFormShowParameter().getCustomParam("defaultCommonFilterMap");
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (range != null && range.containsKey(column.getFieldName()) && !entityField(column.getFieldName())) {
                column.setDefaultValues(new ArrayList<>(range.get(column.getFieldName())));
            }
        }
        List<?> orgs = (List<?>) getView().getFormShowParameter().getCustomParam("defaultOrgs");
        if (orgs != null) {
            for (FilterColumn column : args.getCommonFilterColumns()) {
                if ("org.id".equals(column.getFieldName()) || "org".equals(column.getFieldName())) {
                    column.setDefaultValues(new ArrayList<Object>(orgs));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, List<Object>> range = getView().getFormShowParameter().getCustomParam("defaultCommonFilterMap");
        if (range == null) {
            return;
        }
        for (Map.Entry<String, List<Object>> entry : range.entrySet()) {
            if (!entityField(entry.getKey())) {
                continue;
            }
            Collection<Object> values = entry.getValue();
            List<Object> bounds = new ArrayList<>(values);
            if (bounds.size() == 2 && bounds.get(0) instanceof Date) {
                e.getQFilters().add(new QFilter(entry.getKey(), ">=", bounds.get(0)).and(entry.getKey(), "<=", bounds.get(1)));
            }
        }
    }

    /** 列表的实体有该字段（否则只是过滤面板上的字段）。 */
    private boolean entityField(String field) {
        return Meta.entityType(((IListView) getView()).getBillFormId()).getProperty(field) != null;
    }
}
