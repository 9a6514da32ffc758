// Stand-in of the platform type: named options that travel with an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    /** 有该变量时把值放进 value 并返回 true。 */
    @SuppressWarnings("unchecked")
    public boolean tryGetVariableValue(String name, RefObject<?> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        ((RefObject<Object>) value).setValue(variables.get(name));
        return true;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
