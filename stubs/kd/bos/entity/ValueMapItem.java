// Stand-in of the platform type: one item of a combo field: stored value and shown name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return value + "=" + name;
    }
}
