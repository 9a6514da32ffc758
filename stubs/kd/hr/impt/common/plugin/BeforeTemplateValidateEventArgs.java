// Stand-in of the maker's shared library: before the import template is checked; an error message stops the import.
package kd.hr.impt.common.plugin;

public class BeforeTemplateValidateEventArgs {
    private final String entityId;
    private String errorMsg;

    public BeforeTemplateValidateEventArgs(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
