package selveria.cfmu.chmiloader.rcdf;

/**
 * An RCDF could not be read or is malformed.
 */
public class DocumentException extends Exception {
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
