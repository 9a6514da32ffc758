// Stand-in of the platform type: how a query field tree of an entity is built.
package kd.bos.designer.query;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField;
    private boolean onlyPhysicsField;

    public QueryEntityTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
