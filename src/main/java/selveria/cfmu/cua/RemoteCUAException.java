package selveria.cfmu.cua;

/**
 * A request to the CUA web service failed.
 */
public class RemoteCUAException extends Exception {
    public RemoteCUAException(String message, Throwable cause) {
        super(message, cause);
    }
}
