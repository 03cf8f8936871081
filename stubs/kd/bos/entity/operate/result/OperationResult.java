// Stand-in for the host platform: the outcome of one operation run.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;

    private String message;

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The live list of messages; callers may add to it. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The pks of the bills that went through the transaction. */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
