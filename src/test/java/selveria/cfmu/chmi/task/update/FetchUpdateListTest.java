/*
 * Checks how the update list is fetched and planned: from a local mirror, from the CUA web service
 * behind a throwaway HTTP server, and from unreachable or malformed sources. Single fetches run
 * GetUpdateListTask and read its one recorded event; planning tests call RcdfDownloaderParserSaver
 * directly on an RCDF written into the mirror and compare the names queued for download or
 * rebuild. Tests set JVM-wide system properties such as localdownload and cua.url.
 */
package selveria.cfmu.chmi.task.update;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import selveria.cfmu.chmi.model.UsageContext;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FetchUpdateListTest extends UpdateTestBase {
    /**
     * The sample's four downloads in queue order, and the one entity rebuilt from its parts.
     */
    private static final String SAMPLE_LIST =
            "fetched [notes.txt, docs/guide.txt.1, docs/guide.txt.2, preload.txt] rebuild [docs/guide.txt]";
    private static final String EMPTY_LIST = "fetched [] rebuild []";

    private static String fetchOnce() throws InterruptedException {
        Recorder recorder = new Recorder();
        // Single execution plus join make the first recorded event the fetch's only outcome.
        new GetUpdateListTask(new UsageContext(), 0, GetUpdateListTask.PERIOD_SINGLE_EXECUTION).start(recorder).join();
        return recorder.next();
    }

    private RcdfDownloaderParserSaver plan(String rcdf) throws Exception {
        // Writes the RCDF where the mirror keeps R1's controls, then plans R1.
        write(mirror, "R1/controls/rcdf.xml", rcdf);
        return RcdfDownloaderParserSaver.getInstance("R1");
    }

    @Test
    public void fetchesTheSampleListFromALocalMirror() throws Exception {
        System.setProperty("localdownload", SAMPLE_MIRROR);
        assertEquals(SAMPLE_LIST, fetchOnce());
    }

    @Test
    public void fetchesTheSampleListFromTheCuaWebService() throws Exception {
        // Clearing localdownload sends the fetch to the web service at cua.url.
        System.clearProperty("localdownload");
        // Port 0 picks a free loopback port, read back below for cua.url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Serves files under stubs/cua by request path and answers 404 for anything else.
            File file = new File("stubs/cua" + exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("cua.url", "http://127.0.0.1:" + server.getAddress().getPort());
            assertEquals(SAMPLE_LIST, fetchOnce());
        } finally {
            // Stopped in finally, so a failed assert does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableCuaWebServiceGivesAnEmptyList() throws Exception {
        System.clearProperty("localdownload");
        // The socket closes when the try ends, leaving a port where a connection is expected to be
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("cua.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals(EMPTY_LIST, fetchOnce());
    }

    @Test
    public void anUnreadableRcdfGivesAnEmptyListAndAMalformedOneAFailure() throws Exception {
        // Before any rcdf.xml is written, the fetch yields an empty list.
        assertEquals(EMPTY_LIST, fetchOnce());
        // Truncated XML, a wrong root tag, an entity without crc32 and an earliest that is no
        // instant must each fail.
        for (String malformed : new String[]{
                "<rcdf><set",
                "<list/>",
                "<rcdf><set action=\"install\" " + DATES + "><entity name=\"x\" size=\"1\"/></set></rcdf>",
                "<rcdf><set action=\"install\" earliest=\"soon\" latest=\"2099-01-01T00:00:00Z\"/></rcdf>"}) {
            write(mirror, "R1/controls/rcdf.xml", malformed);
            assertEquals(malformed, "fetch failed", fetchOnce());
        }
    }

    @Test
    public void aPeriodicFetchRunsAgainUntilCancelled() throws Exception {
        Recorder recorder = new Recorder();
        // Period 50 ms makes the task fetch again after each result until it is cancelled.
        GetUpdateListTask task = new GetUpdateListTask(new UsageContext(), 0, 50);
        Thread thread = task.start(recorder);
        assertEquals(EMPTY_LIST, recorder.next());
        assertEquals(EMPTY_LIST, recorder.next());
        task.cancel();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void setsAreSkippedWhenNotEnabledOrTooLate() throws Exception {
        // An empty file named on makes that enabler readable; off has no file.
        write(mirror, "R1/controls/on", "");
        RcdfDownloaderParserSaver plan = plan("<rcdf>"
                + "<set action=\"install\" enabler=\"on\" " + DATES + "><entity " + attributes("a", "a") + "/></set>"
                + "<set action=\"install\" enabler=\"off\" " + DATES + "><entity " + attributes("b", "b") + "/></set>"
                + "<set action=\"install\" earliest=\"2020-01-01T00:00:00Z\" latest=\"2021-01-01T00:00:00Z\">"
                + "<entity " + attributes("c", "c") + "/></set>"
                + "<set action=\"install\" " + DATES + "><entity " + attributes("d", "d") + "/></set></rcdf>");
        // Set b is dropped for its unreadable enabler and set c because its latest is already
        // past.
        assertEquals("[a, d]", names(Arrays.asList(plan.getFilesToDownload())));
    }

    @Test
    public void filesAlreadyInstalledOrDownloadedAreSkipped() throws Exception {
        // The installed same matches while changed differs; in the download area fetched is intact
        // and broken differs from its declared content.
        write(home, "same", "same");
        write(home, "changed", "old");
        write(home, "download/R1/files/fetched", "fetched");
        write(home, "download/R1/files/broken", "brokeN");
        RcdfDownloaderParserSaver plan = plan("<rcdf><set action=\"upgrade\" " + DATES + ">"
                + "<entity " + attributes("same", "same") + "/><entity " + attributes("changed", "new") + "/>"
                + "<entity " + attributes("fetched", "fetched") + "/><entity " + attributes("broken", "broken") + "/>"
                + "</set></rcdf>");
        assertEquals("[changed, broken]", names(Arrays.asList(plan.getFilesToDownload())));
    }

    @Test
    public void partsAreQueuedByEarliestDateWithPreloadsAndEachRcdfIsCopied() throws Exception {
        String r1 = "<rcdf><set action=\"install\" earliest=\"2026-03-01T00:00:00Z\" latest=\"2099-01-01T00:00:00Z\">"
                + "<entity " + attributes("whole", "w") + "/></set>"
                + "<set action=\"install\" " + DATES + "><entity " + attributes("split", "ab") + ">"
                + "<part " + attributes("split.1", "a") + "/><part " + attributes("split.2", "b") + "/></entity></set>"
                + "<preload release=\"R2\"/></rcdf>";
        String r2 = "<rcdf><set action=\"install\" earliest=\"2026-02-01T00:00:00Z\" latest=\"2099-01-01T00:00:00Z\">"
                + "<entity " + attributes("pre", "p") + "/></set></rcdf>";
        write(mirror, "R2/controls/rcdf.xml", r2);
        RcdfDownloaderParserSaver plan = plan(r1);
        // The expected order follows the sets' earliest dates, with split's parts standing in for
        // it and R2's preloaded pre queued among them.
        assertEquals("[split.1, split.2, pre, whole]", names(Arrays.asList(plan.getFilesToDownload())));
        assertEquals("R2", plan.getFilesToDownload()[2].getRelease());
        // Only split, the entity with parts, is to be rebuilt.
        assertEquals("[split]", names(Arrays.asList(plan.getFilesToReconstruct())));
        // Both RCDFs are copied verbatim into their releases' download controls.
        assertEquals(r1, read(home, "download/R1/controls/rcdf.xml"));
        assertEquals(r2, read(home, "download/R2/controls/rcdf.xml"));
    }
}
