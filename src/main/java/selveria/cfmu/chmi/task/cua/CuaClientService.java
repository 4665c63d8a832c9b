/*
 * Fetches resources from the CUA web service with plain HTTP GET requests, using a base URL read
 * once from cua.url when connect is called. getWebResource returns the whole response body and
 * turns a non-200 status or any I/O failure into a RemoteCUAException.
 */
package selveria.cfmu.chmi.task.cua;

import selveria.cfmu.cua.RemoteCUAException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the CUA web service at the system property cua.url (default http://localhost:8080).
 */
public class CuaClientService {
    private final String baseUrl;

    private CuaClientService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static CuaClientService connect() {
        return new CuaClientService(System.getProperty("cua.url", "http://localhost:8080"));
    }

    /**
     * @return the body of GET &lt;cua.url&gt;&lt;path&gt;
     */
    public byte[] getWebResource(String path) throws RemoteCUAException {
        try {
            // The path is joined to the base by plain concatenation, so it needs its own leading
            // slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Thrown inside the try but not an IOException, so it passes the catch below
                    // unwrapped, after the finally has disconnected.
                    throw new RemoteCUAException("GET " + path + ": HTTP " + code, null);
                }
                try (InputStream in = connection.getInputStream()) {
                    return in.readAllBytes();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new RemoteCUAException("GET " + path + ": " + e, e);
        }
    }
}
