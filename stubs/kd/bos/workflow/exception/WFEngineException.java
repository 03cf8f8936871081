// Stand-in for the host platform: a workflow engine failure (unchecked).
package kd.bos.workflow.exception;

public class WFEngineException extends RuntimeException {

    public WFEngineException(String message) {
        super(message);
    }
}
