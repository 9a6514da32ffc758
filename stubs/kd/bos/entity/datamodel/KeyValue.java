// Stand-in of the platform type: a key and its value (an export column: field key and caption).
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
