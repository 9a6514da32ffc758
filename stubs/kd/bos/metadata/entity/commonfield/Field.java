// Stand-in of the platform type: the design-time description of an entity field.
package kd.bos.metadata.entity.commonfield;

public abstract class Field<T> {
    private String key;
    private boolean zeroShow;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    /** 字段类型与主要设置，供界面元数据使用。 */
    public String describe() {
        return getClass().getSimpleName();
    }
}
