package selveria.cfmu.chmiloader;

public final class Utils {
    private Utils() {
    }

    /**
     * @return the number as text for messages
     */
    public static String formatNumber(long number) {
        return Long.toString(number);
    }
}
