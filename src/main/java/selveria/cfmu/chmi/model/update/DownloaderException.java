package selveria.cfmu.chmi.model.update;

/**
 * A failure while building or running the download plan; a non-critical one is reported as an
 * empty plan.
 */
public class DownloaderException extends Exception {
    private final boolean critical;

    public DownloaderException(String message) {
        this(message, true);
    }

    public DownloaderException(String message, boolean critical) {
        super(message);
        this.critical = critical;
    }

    public boolean isCritical() {
        return critical;
    }
}
