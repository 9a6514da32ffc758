/*
 * Turns the cached catalogue from FormulaDataServiceHelper into tree nodes for the formula editor.
 * Each public loader passes one category code to load, which returns a list holding one root.
 * openFormulaExamplePage and getFormulaExample supply the example page and its text.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 公式编辑界面左侧的项目树和函数树：每类一个根节点，其下是该类的项目，业务项目下再列出其属性。
 * 节点 id 为 类别代码#名称，节点数据为点选后插入编辑器的写法。
 */
public final class FormulaItemOrFuncTreeHelper {

    private FormulaItemOrFuncTreeHelper() {
    }

    /** 取数项目；searchText 不为空且 isSearch 时只列名称含该文本的项目。 */
    public static List<TreeNode> loadFTTreeNodeList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("FT", searchText, isSearch, dataMap);
    }

    public static List<TreeNode> loadBSTreeNodeList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("BS", searchText, isSearch, dataMap);
    }

    public static List<TreeNode> loadSLItemChildNode(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("SL", searchText, isSearch, dataMap);
    }

    public static List<TreeNode> loadSPTreeNodeList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("SP", searchText, isSearch, dataMap);
    }

    public static List<TreeNode> loadACTreeNodeList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("AC", searchText, isSearch, dataMap);
    }

    /** 函数树：函数定义。 */
    public static List<TreeNode> queryFuncDefineList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("FC", searchText, isSearch, dataMap);
    }

    /** 函数树：数据分级，其下列出结果列。 */
    public static List<TreeNode> queryDataGradeDefineList(String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        return load("DM", searchText, isSearch, dataMap);
    }

    private static List<TreeNode> load(String category, String searchText, boolean isSearch, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // The list is empty when the catalogue lacks the category, as with salary, support and
        // accumulator items for use type 1.
        List<TreeNode> list = new ArrayList<>(1);
        Map<String, Map<String, Object>> items = dataMap == null ? null : dataMap.get(category);
        if (items == null) {
            return list;
        }
        String caption = FormulaDataServiceHelper.getCaption(category);
        // The root's id is the bare category code with no parent, and item nodes name that code as
        // their parent.
        TreeNode root = new TreeNode(null, category, caption);
        for (Map.Entry<String, Map<String, Object>> item : items.entrySet()) {
            String name = item.getKey();
            // Search matches item names only, not property or column names, and the root is
            // returned even when nothing matches.
            if (isSearch && searchText != null && !name.contains(searchText)) {
                continue;
            }
            // Ids stay unique within a category because the catalogue is keyed by name; an example
            // id is FT#Attendance.
            TreeNode node = new TreeNode(category, category + "#" + name, name);
            // This is the same insertion text that getEditorKey builds, so tree clicks and
            // autocompletion produce identical references.
            node.setData("FC".equals(category) ? name + "()" : "[" + caption + "." + name + "]");
            // Business items carry props and data grades carry results; other categories have
            // neither, so their nodes stay leaves.
            Object subMap = item.getValue().get("BS".equals(category) ? "props" : "results");
            if (subMap instanceof Map) {
                for (Object sub : ((Map<?, ?>) subMap).keySet()) {
                    // Child ids extend the parent's id, e.g. BS#Bonus#Level, and insert a
                    // three-part reference such as [业务项目.Bonus.Level].
                    TreeNode child = new TreeNode(node.getId(), node.getId() + "#" + sub, String.valueOf(sub));
                    child.setData("[" + caption + "." + name + "." + sub + "]");
                    node.addChild(child);
                }
            }
            root.addChild(node);
        }
        list.add(root);
        return list;
    }

    /** 打开示例或阅读模式页面，公式文本放在参数 formula 中。 */
    public static void openFormulaExamplePage(IFormView view, String formId, ShowType showType, String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // The target form reads the formula text from the custom parameter formula.
        parameter.setCustomParam("formula", formula);
        view.showForm(parameter);
    }

    /** 公式写法示例。 */
    public static String getFormulaExample() {
        // The sample is written in the layout formatFormula gives, with four-space indents under
        // 那么 and 否则.
        return String.join("\n",
            "// 绩效奖金：业绩达标时按比例计提，否则为零",
            "数值 比例 = 0.1",
            "如果 [薪酬项目.业绩金额] >= 10000 那么",
            "    结果 = [薪酬项目.业绩金额] * 比例",
            "否则",
            "    结果 = 0",
            "结束如果");
    }
}
