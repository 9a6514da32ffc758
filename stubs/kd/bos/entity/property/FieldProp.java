// Stand-in of the platform type: a field property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private String displayName;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type);
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName == null ? null : displayName.getLocaleValue();
    }
}
