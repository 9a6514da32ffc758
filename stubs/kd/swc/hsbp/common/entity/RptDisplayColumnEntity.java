// Stand-in of the maker's shared library: one column (or column group) a report display scheme can show.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RptDisplayColumnEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 列的值（方案分录的 fieldvalue）。 */
    private String fieldValue;
    /** 列的名称。 */
    private String fieldName;
    private List<RptDisplayColumnEntity> children = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>(4);

    public RptDisplayColumnEntity(String fieldValue, String fieldName) {
        this.fieldValue = fieldValue;
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<RptDisplayColumnEntity> getChildren() {
        return children;
    }

    public void setChildren(List<RptDisplayColumnEntity> children) {
        this.children = children;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParamValue(String key) {
        return customParams.get(key);
    }
}
