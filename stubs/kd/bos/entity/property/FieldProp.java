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

    /**
     * Keeps only the current-language text of the given LocaleString, unlike the platform, where
     * the display name stays a LocaleString with a text for each language.
     */
    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName == null ? null : displayName.getLocaleValue();
    }

    private boolean dbIgnore;
    private boolean fieldEnableNull;

    /** 不存库的字段：值只在界面模型里。 */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setEnableNull(boolean enableNull) {
        this.fieldEnableNull = enableNull;
    }

    private boolean sysField;

    /** 系统字段（不在字段选择里出现）。 */
    public boolean isSysField() {
        return sysField;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    private boolean mustInput;

    /** 是否必录（元数据 mustinput）。 */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
