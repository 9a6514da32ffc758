// Stand-in of the platform type: a plug-in may give the form another entity type before data loads.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(Object source, MainEntityType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
