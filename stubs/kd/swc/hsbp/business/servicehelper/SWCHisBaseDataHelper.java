// Stand-in of the maker's shared library: helpers for history-versioned base data.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;

public final class SWCHisBaseDataHelper {
    private SWCHisBaseDataHelper() {
    }

    /** 该实体全部字段（分录字段为 分录.字段）的选择串，以逗号分隔。 */
    public static String getSelectProperties(String formId) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty prop : Meta.entityType(formId).getProperties()) {
            if (prop instanceof EntryProp) {
                for (IDataEntityProperty sub : ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties()) {
                    names.add(prop.getName() + "." + sub.getName());
                }
            } else {
                names.add(prop.getName());
            }
        }
        return String.join(",", names);
    }
}
