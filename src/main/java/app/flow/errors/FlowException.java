package app.flow.errors;

/**
 * Thrown when flow definitions cannot be read.
 */
public class FlowException extends RuntimeException {

    public FlowException(String message, Throwable cause) {
        super(message, cause);
    }
}
