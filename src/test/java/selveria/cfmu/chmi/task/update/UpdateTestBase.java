/*
 * Gives each update-task test its own temporary home and mirror folders, published through the
 * chmi.home and localdownload system properties before each test and cleared afterwards. Helpers
 * write and read UTF-8 files, build name, size and crc32 attribute strings for file listings, and
 * render lists of downloadables as lists of names. Recorder turns each controller callback into a
 * short text event on a queue, which a test reads in arrival order with next().
 */
package selveria.cfmu.chmi.task.update;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import selveria.cfmu.chmi.controller.update.UpdateControllerStub;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import static org.junit.Assert.assertNotNull;

/**
 * Each test gets its own installation folder (chmi.home) and local mirror (localdownload).
 */
public abstract class UpdateTestBase {
    static final String SAMPLE_MIRROR = "stubs/cua/chmi_appsoft/chmi-reference-client/";
    /**
     * Attribute fragment for earliest and latest, for tests to paste into listing XML.
     */
    static final String DATES = "earliest=\"2026-01-01T00:00:00Z\" latest=\"2099-01-01T00:00:00Z\"";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File home;
    File mirror;

    @Before
    public void setUpFolders() throws IOException {
        home = tmp.newFolder("home");
        mirror = tmp.newFolder("mirror");
        System.setProperty("chmi.home", home.getPath());
        // The mirror path gets a trailing slash here; the home path does not.
        System.setProperty("localdownload", mirror.getPath() + "/");
    }

    @After
    public void clearSettings() {
        System.clearProperty("chmi.home");
        System.clearProperty("localdownload");
        // cua.url is never set in this class, but clearing it here stops a value set by one test
        // from leaking into the next.
        System.clearProperty("cua.url");
    }

    /**
     * Writes a file below the folder, making its folders.
     */
    static File write(File folder, String path, String content) throws IOException {
        File file = new File(folder, path);
        // Missing parent folders are created; existing ones are left as they are.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File folder, String path) throws IOException {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @return the name, size and crc32 attributes of a file with that content
     */
    static String attributes(String name, String content) {
        CRC32 crc = new CRC32();
        crc.update(content.getBytes(StandardCharsets.UTF_8));
        // Size counts chars, so it equals the written UTF-8 byte count only for ASCII content,
        // e.g. "abc" gives size="3". The crc is taken over the UTF-8 bytes and printed as an
        // unsigned decimal.
        return "name=\"" + name + "\" size=\"" + content.length() + "\" crc32=\"" + crc.getValue() + "\"";
    }

    static String names(List<? extends IDownloadable> downloadables) {
        // Uses List.toString, so two entries read "[a, b]" and an empty list reads "[]".
        return downloadables.stream().map(IDownloadable::getName).collect(Collectors.toList()).toString();
    }

    /**
     * Records the tasks' callbacks instead of printing them and starting the next task.
     */
    static class Recorder extends UpdateControllerStub {
        /**
         * Callbacks may arrive on task threads; the unbounded blocking queue lets them add without
         * blocking while the test thread waits.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Recorder() {
            super(new UsageContext());
        }

        String next() throws InterruptedException {
            // Returns null after ten seconds with no event, which fails the test with "no event".
            String event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event", event);
            return event;
        }

        @Override
        public void fetchUpdateListSucceeded(boolean periodic, List<IDownloadable> downloads, List<TEntityElement> entities) {
            // For example, one download "a" and no entities give "fetched [a] rebuild []".
            events.add("fetched " + names(downloads) + " rebuild " + names(entities));
        }

        @Override
        public void fetchUpdateListFailed(String message) {
            // Messages are dropped so tests compare fixed strings.
            events.add("fetch failed");
        }

        @Override
        public void downloadPaused(IDownloadable downloadable, boolean paused) {
            events.add("paused " + downloadable.getName());
        }

        @Override
        public void downloadFailed(IDownloadable downloadable, String message) {
            events.add("failed " + downloadable.getName());
        }

        @Override
        public void downloadStopped(List<IDownloadable> notDownloaded, List<TEntityElement> entities) {
            // Only the names not downloaded are recorded; entities are ignored.
            events.add("stopped " + names(notDownloaded));
        }

        @Override
        public void downloadCompleted(List<TEntityElement> entities) {
            events.add("completed rebuild " + names(entities));
        }

        @Override
        public void reconstructionFailed(TEntityElement entity, String message) {
            events.add("rebuild failed " + entity.getName());
        }

        @Override
        public void reconstructionCompleted() {
            events.add("rebuilt");
        }
    }
}
