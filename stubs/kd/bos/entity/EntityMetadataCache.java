// Stand-in of the platform type: entity types by id, read from the metadata.
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.entityType(entityId);
    }

    /** 不经缓存的实体类型：可随意修改属性。 */
    public static MainEntityType getDataEntityTypeNoCache(String entityId) {
        return Meta.freshEntityType(entityId);
    }
}
