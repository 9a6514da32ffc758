// Stand-in of the platform type: the ordered properties of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** 按名取属性放进 value，返回是否有该属性。 */
    public boolean tryGetValue(String name, kd.bos.dataentity.RefObject<IDataEntityProperty> value) {
        IDataEntityProperty p = get(name);
        value.setValue(p);
        return p != null;
    }
}
