// Stand-in of the maker's shared library: a tree list grouped by cloud and application (bos_devportal_bizcloud, bos_devportal_bizapp).
package kd.hr.hbp.formplugin.web.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Store;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.product.ProductSettingService;

public interface IHRF7CloudAppTreeListPlugin {
    /** 树的根节点标识。 */
    String ROOT_ID = "root";

    /** 列表上对应应用 id 的字段。 */
    String getBizAppId();

    IFormView getView();

    ITreeModel getTreeModel();

    /** 建树：根下为各云（停用的云除外），云下为其应用。 */
    default void initCloudAppTree() {
        TreeNode root = new TreeNode(null, ROOT_ID, "全部");
        List<String> blackList = new ProductSettingService().getCloudIdBlackList();
        for (DynamicObject cloud : Store.get().query("bos_devportal_bizcloud", null, "seq", -1)) {
            if (blackList.contains(cloud.getString("id"))) {
                continue;
            }
            TreeNode cloudNode = new TreeNode(ROOT_ID, cloud.getString("id"), cloud.getString("name"));
            for (DynamicObject app : appsOf(cloud.getString("id"))) {
                cloudNode.addChild(new TreeNode(cloud.getString("id"), app.getString("id"), app.getString("name")));
            }
            root.addChild(cloudNode);
        }
        getTreeModel().setRoot(root);
    }

    /** 选中云时列出其各应用的数据，选中应用时列出该应用的数据，选中根时不限。 */
    default void buildCloudAppTreeListFilter(BuildTreeListFilterEvent evt) {
        Object nodeId = evt.getNodeId();
        if (nodeId == null || ROOT_ID.equals(nodeId)) {
            return;
        }
        if (Store.get().find("bos_devportal_bizcloud", nodeId) != null) {
            List<String> appIds = new ArrayList<>();
            for (DynamicObject app : appsOf(nodeId.toString())) {
                appIds.add(app.getString("id"));
            }
            evt.addQFilter(new QFilter(getBizAppId(), "in", appIds));
        } else {
            evt.addQFilter(new QFilter(getBizAppId(), "=", nodeId.toString()));
        }
    }

    /** 列表只列树上各应用（未停用的云）的数据。 */
    default void addFilter(SetFilterEvent evt) {
        List<String> appIds = new ArrayList<>();
        List<String> blackList = new ProductSettingService().getCloudIdBlackList();
        for (DynamicObject cloud : Store.get().query("bos_devportal_bizcloud", null, null, -1)) {
            if (!blackList.contains(cloud.getString("id"))) {
                for (DynamicObject app : appsOf(cloud.getString("id"))) {
                    appIds.add(app.getString("id"));
                }
            }
        }
        evt.getQFilters().add(new QFilter(getBizAppId(), "in", appIds));
    }

    private List<DynamicObject> appsOf(String cloudId) {
        return Store.get().query("bos_devportal_bizapp", new QFilter("bizcloud", "=", cloudId).toArray(), null, -1);
    }
}
