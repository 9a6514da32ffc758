// Stand-in of the platform type: builds the query field tree of an entity from its type.
package kd.bos.designer.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Meta;

public final class QueryEntityParseHelper {
    private QueryEntityParseHelper() {
    }

    /**
     * 字段树：根节点 id 为实体标识，字段节点 id 为 实体.字段（基础资料再下一层为其字段），
     * 文本为显示名，数据为字段类型名（日期类为 DateTimeProp）；分录不列出。
     */
    public static TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean expand, String prefix) {
        DynamicObjectType type = parameter.getEntityType();
        TreeNode root = new TreeNode(null, type.getName(), Meta.formOrBare(type.getName()).caption());
        addFields(root, type, type.getName(), parameter.isIncludePKField(), 1);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String path, boolean includePK, int depth) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp || ("id".equals(prop.getName()) && !includePK)) {
                continue;
            }
            String id = path + "." + prop.getName();
            String text = prop instanceof FieldProp ? ((FieldProp) prop).getDisplayName().getLocaleValue() : prop.getName();
            TreeNode node = new TreeNode(parent.getId(), id, text);
            node.setData(prop instanceof DateTimeProp ? DateTimeProp.class.getSimpleName() : prop.getClass().getSimpleName());
            if (prop instanceof BasedataProp && depth < 2) {
                addFields(node, Meta.entityType(((BasedataProp) prop).getBaseEntityId()), id, true, depth + 1);
            }
            parent.addChild(node);
        }
    }
}
