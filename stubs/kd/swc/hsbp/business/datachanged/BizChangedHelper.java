// Stand-in of the maker's shared library: the set of fields whose change marks a form shows.
package kd.swc.hsbp.business.datachanged;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class BizChangedHelper {
    public enum OperateEnum {
        ADD, REMOVE, RETAIN, DELETE
    }

    private BizChangedHelper() {
    }

    /** 对数据的变更标记字段集（模型在用户改值时记下的）：加入、移除或只保留这些字段。 */
    public static void operateBizChangedSet(DynamicObject dataEntity, Collection<String> fields, OperateEnum operate) {
        Set<String> set = dataEntity.getDataEntityState().getBizChangedFields();
        switch (operate) {
            case ADD:
                set.addAll(fields);
                break;
            case REMOVE:
            case DELETE:
                set.removeAll(fields);
                break;
            default:
                set.retainAll(fields);
                break;
        }
    }

    /** 数据当前的变更标记字段。 */
    public static Set<String> getBizChangedSet(DynamicObject dataEntity) {
        return dataEntity.getDataEntityState().getBizChangedFields();
    }
}
