package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.task.cua.CuaClientService;
import selveria.cfmu.cua.RemoteCUAException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Class that handles the CUA web service for support files
 * such as the rcdf.xml and the CRC files.
 */
class CuaServiceProvider {
    private CuaServiceProvider() {
        // no implementation required!
    }

    /**
     * Get an InputStream to read from in order to access a downloaded file (rcdf.xml or CRC file). This
     * is implemented in terms of CUA web resources!
     *
     * @param releaseUri code of the release (folder on the server)
     * @return an InputStream to read from, or <code>null</code> if the resource could not be fetched
     */
    static InputStream getInputStream(String releaseUri) {
        InputStream rv = null;
        try {
            byte[] ba = CuaClientService.connect().getWebResource(releaseUri);
            rv = new ByteArrayInputStream(ba);
        } catch (RemoteCUAException rce) {
            // ignored
        }
        return rv;
    }
}
