/*
 * Copies all remaining bytes from in to out, leaving both streams open for the caller.
 */
package selveria.cfmu.chmiloader.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {
    private IoUtils() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
