/*
 * Shows a field tree passed in as JSON and returns the node the user picks to the calling form.
 * The chosen node id is held in the page cache under "nodeids": a node click writes the id, a
 * check event writes the checked nodes as JSON, and pre-checked ids from the caller are seeded
 * there when the tree is filled. On "btnok" the tree is rebuilt from the same JSON, the cached id
 * is looked up, and the node is returned only if its data is non-empty and matches the optional
 * "type" parameter. Multi-select is switched on only when the "ismulti" parameter says so.
 */
package kd.swc.hsas.formplugin.web.calstep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalStepFieldTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener  {
    
    private static final Log log = LogFactory.getLog(CalStepFieldTreePlugin.class);
    
    @Override
    public void initialize() {
        super.initialize();
        // Both buttons share click, which closes the form in every case except a failed
        // validation.
        this.addClickListeners(new String[] { "btnok", "btncancel" });
        TreeView tv = (TreeView)this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
        // Single selection is forced here, before any nodes are added; fillTreeNodes turns
        // multi-select on later when it is allowed.
        if(!isMultiSelected()){
            tv.setMulti(false);
        }
    }
    
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            String currNodeId = getPageCache().get("nodeids");
            String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
            String json = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
            // The tree is deserialized again from the show parameter instead of being read from
            // the control, so the lookup depends only on the original JSON and the cached id.
            TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
            TreeNode currNode = rootNode.getTreeNode(currNodeId);
            if (currNode != null) {
                String data = (String)currNode.getData();
                // A node with empty data is rejected and the form stays open; this covers nodes
                // that are not queryable fields.
                if(SWCStringUtils.isEmpty(data)){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("不能把“{0}”作为查询字段。", "CalStepFieldTreePlugin_0", "swc-hsas-formplugin", new Object[] { currNode.getText() }));
                    return;
                }else if(SWCStringUtils.isNotEmpty(type) && !SWCStringUtils.equals(type, data)){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("字段类型不一致，不能选择”{0}“作为查询字段。", "CalStepFieldTreePlugin_1", "swc-hsas-formplugin", new Object[] { currNode.getText() }));
                    return;
                }
                // A found node whose id is blank is treated like no selection, and null is
                // returned.
                if (StringUtils.isNotBlank(currNodeId)) {
                    this.getView().returnDataToParent(currNode);
                } else {
                    this.getView().returnDataToParent(null);
                }
            } else {
                this.getView().returnDataToParent(null);
            }

        }
        // Also reached for "btncancel", which closes the form without returning data.
        this.getView().close();
    }
    
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String json = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(json)) {
            this.fillTreeNodes(json);
        }
    }
    
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // If serialization fails, the error is logged and an empty string is cached, so the
        // earlier selection is cleared.
        String cacheNodes = "";
        TreeView tree = (TreeView)event.getSource();
        List<Map<String, Object>> checkedNodeMap = tree.getTreeState().getSelectedNodes();
        try {
            cacheNodes = SWCJSONUtils.toString(checkedNodeMap);
        } catch (IOException e1) {
            log.error(e1);
        }
        getPageCache().put("nodeids", cacheNodes);
    }
    
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        // Clicks that carry no node id leave the cached selection unchanged.
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        this.getPageCache().put("nodeids", nodeId);
    }
    
    private void fillTreeNodes(String strJson) {
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl("tv_fields");
        tree.addNode(rootNode);
        // In multi mode, the comma-separated "nodeids" parameter is cached first so that pressing
        // OK without touching the tree still has a value, then each id is looked up and checked.
        // Ids not found in the tree are skipped.
        if(isMultiSelected()){
            tree.setMulti(true);
            String cacheNodeIds = (String)this.getView().getFormShowParameter().getCustomParam("nodeids");
            if(SWCStringUtils.isNotEmpty(cacheNodeIds)){
                this.getPageCache().put("nodeids", cacheNodeIds);
                String[] arr = SWCStringUtils.split(cacheNodeIds, ",");
                List<TreeNode> selectedNodes = new ArrayList<>();
                for (String nodeId : arr) {
                    TreeNode node = rootNode.getTreeNode(nodeId, 5);
                    if(node != null){
                        selectedNodes.add(node);
                    }
                }
                // checkNodes is called only when at least one id resolved.
                if(selectedNodes.size() > 0){
                    tree.checkNodes(selectedNodes);
                }
            }
        }
        
    }

    private boolean isMultiSelected(){
        String isMulti = (String)this.getView().getFormShowParameter().getCustomParam("ismulti");
        if(SWCStringUtils.isEmpty(isMulti)){
            return false;
        }else{
            // Only "true" or "1", in any letter case, enable multi-select; any other non-empty
            // value disables it.
            return isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1");
        }
    }
}
