// Stand-in for the host platform: the text variables of one operation run.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /** The value of the variable, or null when it is absent. */
    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }
}
