/*
 * Tree list for registered step pages, grouped by cloud application through the
 * IHRF7CloudAppTreeListPlugin defaults. The tree is built by initCloudAppTree, and both tree and
 * list filters go through the interface helpers on the "entity.bizappid" field. The new, edit and
 * delete buttons of the tree toolbar are hidden so the tree stays read-only.
 */
package kd.swc.hsas.formplugin.web.calstep;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.hr.hbp.formplugin.web.template.IHRF7CloudAppTreeListPlugin;

/**
 * 无代码页面注册列表插件
 */
public class StepRegistryTreeList extends AbstractTreeListPlugin implements IHRF7CloudAppTreeListPlugin {

    @Override
    public void initializeTree(EventObject evt) {
        //初始化云应用树
        initCloudAppTree();
    }
    public void initTreeToolbar(EventObject evt){
        // The base toolbar is built first, so the three buttons exist before they are hidden.
        super.initTreeToolbar(evt);
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }
    @Override
    public ITreeModel getTreeModel() {

        return super.getTreeModel();
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        buildCloudAppTreeListFilter(evt);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        addFilter(evt);
    }

    //获取云过滤字段名称
    @Override
    public String getBizAppId() {
        // Field path that the cloud-app filters match the selected tree node against.
        return "entity.bizappid";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

}
