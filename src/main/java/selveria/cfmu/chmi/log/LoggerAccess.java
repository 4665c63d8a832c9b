/*
 * Holds a single Logger instance that getLogger returns on every call.
 */
package selveria.cfmu.chmi.log;

public final class LoggerAccess {
    private static final Logger LOGGER = new Logger();

    private LoggerAccess() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
