/*
 * Exercises downloading and rebuilding against real files, observing the tasks through a Recorder
 * controller whose events are taken one at a time in order. One test runs Main over a sample
 * mirror and polls for the rebuilt file; the others feed DownloadUpdatesTask or
 * FileReconstructionTask entities parsed from a small inline RCDF, covering CRC failures, pausing,
 * cancelling, delayed starts and the joining of parts.
 */
package selveria.cfmu.chmi.task.update;

import org.junit.Test;
import selveria.cfmu.chmi.Main;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TDocument;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DownloadAndRebuildTest extends UpdateTestBase {
    /**
     * Entity good is split into parts good.1 and good.2, whose contents go and od join back to
     * good.
     */
    private static final String GOOD = "<entity " + attributes("good", "good") + "><part " + attributes("good.1", "go") + "/>"
            + "<part " + attributes("good.2", "od") + "/></entity>";

    private static TEntityElement[] entities(String entities) throws Exception {
        // Wraps the fragment in a single install set of release R1 and returns that set's
        // entities.
        String rcdf = "<rcdf><set action=\"install\" " + DATES + ">" + entities + "</set></rcdf>";
        return TDocument.getInstance(new ByteArrayInputStream(rcdf.getBytes(StandardCharsets.UTF_8)), "R1")
                .getRcdfElement().getSetElements()[0].getEntityElements();
    }

    @Test
    public void theStartDownloadsAndRebuildsTheSampleRelease() throws Exception {
        // localdownload points the fetch at the sample mirror instead of the web service.
        System.setProperty("localdownload", SAMPLE_MIRROR);
        Main.main(new String[0]);
        File files = new File(home, "download/R1/files");
        File lastPart = new File(files, "docs/guide.txt.2");
        // Polls for up to 10 s until the rebuilt guide.txt exists and its last part is gone, since
        // Main returns before its task threads finish.
        for (long end = System.currentTimeMillis() + 10000; lastPart.exists() || !new File(files, "docs/guide.txt").exists(); ) {
            assertTrue("no rebuild", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        File sample = new File(SAMPLE_MIRROR, "R1/files");
        assertEquals(read(sample, "docs/guide.txt.1") + read(sample, "docs/guide.txt.2"), read(files, "docs/guide.txt"));
        assertFalse(new File(files, "docs/guide.txt.1").exists());
        assertEquals(read(sample, "notes.txt"), read(files, "notes.txt"));
        // The sample's preload of R2 is downloaded into its own release folder.
        assertTrue(new File(home, "download/R2/files/preload.txt").isFile());
    }

    @Test
    public void aDownloadWithAWrongCrcFailsAndItsEntityIsNotRebuilt() throws Exception {
        write(mirror, "R1/files/good.1", "go");
        write(mirror, "R1/files/good.2", "od");
        // The mirror's bad.1 content differs from what the RCDF declares for it, so its download
        // fails.
        write(mirror, "R1/files/bad.1", "baD");
        TEntityElement[] entities = entities(
                GOOD + "<entity " + attributes("bad", "bad") + "><part " + attributes("bad.1", "bad") + "/></entity>");
        List<IDownloadable> parts = Arrays.asList(entities[0].getPartElements()[0], entities[0].getPartElements()[1],
                entities[1].getPartElements()[0]);
        Recorder recorder = new Recorder();
        // Not periodic and with delay 0, so the download starts at once.
        new DownloadUpdatesTask(new UsageContext(), parts, Arrays.asList(entities), false, 0).start(recorder);
        assertEquals("failed bad.1", recorder.next());
        // Only the entity whose parts all arrived is handed on to the rebuild.
        assertEquals("completed rebuild [good]", recorder.next());
        assertEquals("od", read(home, "download/R1/files/good.2"));
    }

    @Test
    public void pauseHoldsTheDownloadUntilResumedCancelStopsItAndLaterWaitsItsDelayOnce() throws Exception {
        write(mirror, "R1/files/f", "f");
        List<IDownloadable> file = Arrays.<IDownloadable>asList(entities("<entity " + attributes("f", "f") + "/>"));
        Recorder recorder = new Recorder();
        DownloadUpdatesTask task = new DownloadUpdatesTask(new UsageContext(), file, List.of(), false, 100);
        // Paused before the start, so the first event is the pause and nothing is written yet.
        task.setPaused(true);
        task.start(recorder);
        assertEquals("paused f", recorder.next());
        // No event within 300 ms shows that the paused task is holding.
        assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(new File(home, "download/R1/files/f").exists());
        task.setPaused(false);
        assertEquals("completed rebuild []", recorder.next());
        assertEquals("f", read(home, "download/R1/files/f"));

        // A periodic download reports a pause and waits its delay, here 60 s, so the cancel lands
        // during that wait.
        DownloadUpdatesTask later = new DownloadUpdatesTask(new UsageContext(), file, List.of(), true, 60000);
        later.start(recorder);
        assertEquals("paused f", recorder.next());
        later.cancel();
        assertEquals("stopped [f]", recorder.next());
        // With a 100 ms delay the wait ends by itself and the download completes.
        new DownloadUpdatesTask(new UsageContext(), file, List.of(), true, 100).start(recorder);
        assertEquals("paused f", recorder.next());
        assertEquals("completed rebuild []", recorder.next());
    }

    @Test
    public void aRebuildJoinsThePartsInOrderAndDeletesThemOnlyWhenTheCrcMatches() throws Exception {
        File files = new File(home, "download/R1/files");
        write(files, "good.1", "go");
        write(files, "good.2", "od");
        write(files, "bad.1", "ba");
        write(files, "bad.2", "d!");
        // The bad parts join to something other than the declared content, so that rebuild fails
        // and its parts stay on disk.
        TEntityElement[] entities = entities(GOOD + "<entity " + attributes("bad", "bad") + "><part " + attributes("bad.1", "ba") + "/>"
                + "<part " + attributes("bad.2", "d") + "/></entity>");
        Recorder recorder = new Recorder();
        // join waits for the task's thread, so every event is recorded before the asserts.
        new FileReconstructionTask(new UsageContext(), Arrays.asList(entities)).start(recorder).join();
        assertEquals("rebuild failed bad", recorder.next());
        assertEquals("rebuilt", recorder.next());
        assertEquals("good", read(files, "good"));
        assertFalse(new File(files, "good.1").exists() || new File(files, "good.2").exists());
        assertTrue(new File(files, "bad.1").exists() && new File(files, "bad.2").exists());
    }
}
