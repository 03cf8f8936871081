// Stand-in for the host platform: one message of an operation result, against a bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    public static final String ERROR = "Error";

    public static final String FATAL = "FatalError";

    private final Object pkValue;

    private final String level;

    private final String message;

    public OperateErrorInfo(Object pkValue, String level, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "bill " + pkValue + " " + level + ": " + message;
    }
}
