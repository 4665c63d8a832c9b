package selveria.cfmu.chmi.log;

import java.util.logging.Level;

/**
 * The client's log, written through java.util.logging; traces are at FINE and hidden by default.
 */
public class Logger {
    private final java.util.logging.Logger delegate = java.util.logging.Logger.getLogger("selveria.cfmu.chmi");

    public void trace(String message) {
        delegate.fine(message);
    }

    public void log(String message) {
        delegate.info(message);
    }

    public void log(Throwable throwable) {
        delegate.log(Level.WARNING, String.valueOf(throwable), throwable);
    }
}
