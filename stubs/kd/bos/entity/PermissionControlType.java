// Stand-in of the platform type: how an entity's permissions are controlled, with the apps that publish it.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class PermissionControlType {
    private final List<String> publishApps;

    public PermissionControlType(List<String> publishApps) {
        this.publishApps = publishApps == null ? new ArrayList<>() : publishApps;
    }

    /** 发布该实体的应用（应用 id）。 */
    public List<String> getPublishApps() {
        return publishApps;
    }
}
