// Stand-in of the maker's shared library: the base plug-in of a report display scheme (a base-data form): a tree of the
// columns the report can show (left), the scheme's columns as entry rows (entryentity: fieldvalue, fieldname), adding the
// ticked tree columns (operation do_addcolumn), checks before save, and hooks for the report's own rules.
package kd.swc.hsbp.formplugin.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.control.TreeView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public abstract class AbstractRptDisplayPlugin extends AbstractFormPlugin {
    private static final String TREE = "treeviewap";
    private static final String ENTRY = "entryentity";
    private static final String CACHE_TREE_DATA = "CACHE_TREE_DATA";
    /** 正在执行的保存操作的选项。 */
    private OperateOption currentOperateOption;

    /** 方案所属的报表：打开参数 reportformid，否则方案数据上的。 */
    protected String getReportFormId() {
        Object formId = getView().getFormShowParameter().getCustomParam("reportformid");
        if (formId == null && getModel().getDataEntity() != null) {
            formId = getModel().getDataEntity().get("reportformid");
        }
        return formId == null ? "" : String.valueOf(formId);
    }

    public OperateOption getCurrentOperateOption() {
        return currentOperateOption;
    }

    /** 新方案：属于该报表，带上缺省列。 */
    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject data = new DynamicObject(getModel().getDataEntityType());
        data.set("reportformid", getReportFormId());
        List<RptDisplayColumnEntity> columns = getDefaultColumns();
        for (RptDisplayColumnEntity column : columns == null ? Collections.<RptDisplayColumnEntity>emptyList() : columns) {
            DynamicObject row = data.getDynamicObjectCollection(ENTRY).addNew();
            row.set("fieldvalue", column.getFieldValue());
            row.set("fieldname", column.getFieldName());
        }
        e.setDataEntity(data);
    }

    /** 左树：报表可显示的列，可勾选；各节点按列值放入页面缓存。 */
    @Override
    public void afterBindData(EventObject e) {
        List<RptDisplayColumnEntity> treeData = getLeftTreeDataList();
        TreeView tree = getControl(TREE);
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>();
        if (tree != null && treeData != null) {
            tree.deleteAllNodes();
            tree.setMulti(true);
            List<TreeNode> roots = new ArrayList<>();
            for (RptDisplayColumnEntity column : treeData) {
                roots.add(toNode(null, column, nodeMap));
            }
            tree.addNodes(roots);
        }
        new SWCPageCache(getView()).put(CACHE_TREE_DATA, SerializationUtils.serializeToBase64(new HashMap<>(nodeMap)));
    }

    private static TreeNode toNode(String parentId, RptDisplayColumnEntity column, Map<String, TreeNode> nodeMap) {
        TreeNode node = new TreeNode(parentId, column.getFieldValue(), column.getFieldName());
        node.setData(column);
        nodeMap.put(column.getFieldValue(), node);
        for (RptDisplayColumnEntity child : column.getChildren()) {
            node.addChild(toNode(column.getFieldValue(), child, nodeMap));
        }
        return node;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            currentOperateOption = operate.getOption();
            if (!beforeDoSaveOperation()) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult result = args.getOperationResult();
        if (result == null || !result.isSuccess()) {
            return;
        }
        if ("do_addcolumn".equals(args.getOperateKey())) {
            addCheckedColumns();
        } else if ("delete".equals(args.getOperateKey())) {
            afterDeleteDisplaySchema(String.valueOf(getModel().getDataEntity().getPkValue()));
        }
    }

    /** 把左树勾选的列加到方案里（已有的不重复加）。 */
    private void addCheckedColumns() {
        TreeView tree = getControl(TREE);
        String cached = new SWCPageCache(getView()).get(CACHE_TREE_DATA, String.class);
        Map<String, TreeNode> nodeMap = cached == null ? new HashMap<>() : SerializationUtils.deSerializeFromBase64(cached);
        List<RptDisplayColumnEntity> entities = new ArrayList<>();
        for (Map<String, Object> checked : tree.getTreeState().getSelectedNodes()) {
            TreeNode node = nodeMap.get(String.valueOf(checked.get("id")));
            if (node != null && node.getData() instanceof RptDisplayColumnEntity) {
                entities.add((RptDisplayColumnEntity) node.getData());
            }
        }
        if (!beforeAddColumns(entities)) {
            return;
        }
        IDataModel model = getModel();
        List<String> present = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            present.add(row.getString("fieldvalue"));
        }
        for (RptDisplayColumnEntity entity : entities) {
            if (present.contains(entity.getFieldValue())) {
                continue;
            }
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("fieldvalue", entity.getFieldValue(), row);
            model.setValue("fieldname", entity.getFieldName(), row);
            Map<String, Object> extend = getExtendFieldValue(entity);
            if (extend != null) {
                extend.forEach((field, value) -> {
                    if (model.getProperty(field) != null) {
                        model.setValue(field, value, row);
                    }
                });
            }
            present.add(entity.getFieldValue());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        afterClosedCallBack(e);
    }

    /** 左树的列（含分组）。 */
    protected abstract List<RptDisplayColumnEntity> getLeftTreeDataList();

    /** 保存前的校验；返回 false 不保存。 */
    protected boolean beforeDoSaveOperation() {
        return true;
    }

    /** 新方案的缺省列。 */
    protected List<RptDisplayColumnEntity> getDefaultColumns() {
        return new ArrayList<>();
    }

    /** 加列时该列分录行上其余字段的值。 */
    protected Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return new HashMap<>();
    }

    protected void afterDeleteDisplaySchema(String schemaId) {
    }

    /** 加列前的校验；返回 false 不加。 */
    protected boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return true;
    }

    protected void afterClosedCallBack(ClosedCallBackEvent evt) {
    }
}
