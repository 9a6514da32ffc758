/*
 * Builds the column trees and runs the scheme checks shared by the salary report display schemes.
 * Trees and default columns come from the fields SalaryRptService returns for a group, and each
 * field becomes a leaf holding its id and name. The same service maps an entry row's fieldvalue
 * back to a field and its group, and that lookup drives column counting, the dimension flag and
 * the filtering before columns are added. Saving needs at least one row in entryentity. Deleting a
 * scheme also deletes the rows of the same entity whose sourceid is that scheme's id.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 各薪资报表显示方案规则的共同部分：列树由报表的字段组成，只能加具体的列，方案至少一列，
 * 删除方案时一并删除从它共享出去的方案。
 */
public abstract class AbstractSalaryReportSchemeHandler implements ISalaryReportSchemeHandler {

    /**
     * The form whose model holds the scheme rows; the checks read entryentity and show their
     * notifications through it.
     */
    protected final IFormView view;
    protected final AbstractRptDisplayPlugin plugin;
    protected final SalaryRptService salaryRptService;

    protected AbstractSalaryReportSchemeHandler(IFormView view, AbstractRptDisplayPlugin plugin, SalaryRptService salaryRptService) {
        this.view = view;
        this.plugin = plugin;
        this.salaryRptService = salaryRptService;
    }

    /** 一组字段为一个分组节点。 */
    protected RptDisplayColumnEntity groupNode(String group, String name) {
        // The group key is the node's own value, and its children are the group's fields in the
        // order the service returns them.
        RptDisplayColumnEntity node = new RptDisplayColumnEntity(group, name);
        for (RptShowNodeVo field : salaryRptService.getFields(group)) {
            node.getChildren().add(new RptDisplayColumnEntity(field.getId(), field.getName()));
        }
        return node;
    }

    protected RptDisplayColumnEntity salaryItemGroup() {
        return groupNode(SalaryRptService.GROUP_SALARYITEM, ResManager.loadKDString("薪资项目", "SalaryReportSchemeHandler_0", "swc-hsas-formplugin"));
    }

    /** 报表之下分维度与薪资项目两组的左树；name 为报表根节点的名称，dimensionName 为维度组的名称。 */
    protected List<RptDisplayColumnEntity> dimensionAndItemTree(String name, String dimensionName) {
        // The report's form id is the root's value, so the tree is one root with two children: the
        // dimension group, then the salary item group.
        RptDisplayColumnEntity root = new RptDisplayColumnEntity(salaryRptService.getReportFormId(), name);
        root.getChildren().add(groupNode(SalaryRptService.GROUP_DIMENSION, dimensionName));
        root.getChildren().add(salaryItemGroup());
        List<RptDisplayColumnEntity> tree = new ArrayList<>();
        tree.add(root);
        return tree;
    }

    /**
     * Yields the same fields as groupNode, but as a flat list with no group node above them.
     */
    protected List<RptDisplayColumnEntity> columnsOf(String group) {
        List<RptDisplayColumnEntity> columns = new ArrayList<>();
        for (RptShowNodeVo field : salaryRptService.getFields(group)) {
            columns.add(new RptDisplayColumnEntity(field.getId(), field.getName()));
        }
        return columns;
    }

    /** 方案分录里属于该组的列数。 */
    protected int countColumns(String group) {
        // A row whose fieldvalue the service does not resolve counts toward no group; for example,
        // rows for two dimension fields and one salary item give 2 for the dimension group.
        int count = 0;
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            RptShowNodeVo field = salaryRptService.getSelectFieldAtt(row.getString("fieldvalue"));
            if (field != null && group.equals(field.getGroup())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean beforeDoSaveOperation() {
        // An empty entry blocks the save with an error, and returning false tells the caller not
        // to save.
        if (view.getModel().getEntryEntity("entryentity").isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请至少选择一列。", "SalaryReportSchemeHandler_1", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        // By default a new column row gets no extra field values.
        return new HashMap<>(4);
    }

    /** 扩展字段值：isdimension 标出该列是否为维度列。 */
    protected Map<String, Object> dimensionFlag(RptDisplayColumnEntity rowData) {
        Map<String, Object> values = new HashMap<>(4);
        RptShowNodeVo field = salaryRptService.getSelectFieldAtt(rowData.getFieldValue());
        // The flag is false when the field is unknown, and also when it belongs to another group.
        values.put("isdimension", field != null && SalaryRptService.GROUP_DIMENSION.equals(field.getGroup()));
        return values;
    }

    /** 共享出去的方案随来源方案删除：它们的报表取自来源方案，来源没有了就无从打开。 */
    @Override
    public void afterDeleteDisplaySchema(String schemaId) {
        // Deletes from the entity the scheme form is bound to, matching on sourceid; Long.valueOf
        // throws NumberFormatException if schemaId is not numeric.
        String entity = view.getModel().getDataEntityType().getName();
        int deleted = new SWCDataServiceHelper(entity).deleteByFilter(new QFilter[] {new QFilter("sourceid", "=", Long.valueOf(schemaId))});
        // The tip shows only when at least one shared scheme was removed, with the count filled
        // into the message.
        if (deleted > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("已一并删除共享的方案%s个。", "SalaryReportSchemeHandler_3", "swc-hsas-formplugin"), deleted));
        }
    }

    /** 分组节点不是列：勾了分组时只加具体的列。 */
    @Override
    public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        // Removes from the caller's list in place, so the caller adds only the entities that
        // remain; if none remain, the add stops with a tip.
        entities.removeIf(entity -> salaryRptService.getSelectFieldAtt(entity.getFieldValue()) == null);
        if (entities.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请勾选要显示的列。", "SalaryReportSchemeHandler_2", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    /** 子页面（如方案另存）带回数据时刷新列。 */
    @Override
    public void afterClosedCallBack(ClosedCallBackEvent evt) {
        // Null return data means the child page closed without a result, so the entry is left
        // unchanged.
        if (evt.getReturnData() != null) {
            view.updateView("entryentity");
        }
    }
}
