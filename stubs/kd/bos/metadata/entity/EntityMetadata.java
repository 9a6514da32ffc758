// Stand-in of the platform type: the runtime metadata of an entity; field ids are read from the form metadata ("fieldids").
package kd.bos.metadata.entity;

import java.util.Map;

public class EntityMetadata {
    private final String number;
    private final Map<String, String> fieldIds;

    public EntityMetadata(String number, Map<String, String> fieldIds) {
        this.number = number;
        this.fieldIds = fieldIds;
    }

    public String getNumber() {
        return number;
    }

    /** 字段标识对应的字段 id；未声明时为该标识本身。 */
    public String getFieldId(String fieldKey) {
        for (Map.Entry<String, String> e : fieldIds.entrySet()) {
            if (e.getValue().equals(fieldKey)) {
                return e.getKey();
            }
        }
        return fieldKey;
    }

    /** 字段 id 对应的字段标识；未声明时为该 id 本身。 */
    public String getFieldKey(String fieldId) {
        return fieldIds.getOrDefault(fieldId, fieldId);
    }
}
