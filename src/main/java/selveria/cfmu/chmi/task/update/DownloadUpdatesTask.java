/*
 * Downloads a list of update items one after another into their release's download area, copying
 * each stream in 32 KB chunks while computing a CRC32 and reporting progress to the responsible
 * controller. setPaused and attemptCancel, called from other threads, change shared flags under a
 * monitor and wake the worker waiting in pauseIfNecessary. Pause and cancel are checked before
 * each item, before the first read and after each chunk. A part that fails drops its entity from
 * toReconstruct, and the remaining entities go to downloadCompleted at the end.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.controller.update.UpdateControllerStub;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmiloader.Utils;
import selveria.cfmu.chmiloader.io.Area;
import selveria.cfmu.chmiloader.io.IInputArea;
import selveria.cfmu.chmiloader.io.IMixedArea;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;
import selveria.cfmu.chmiloader.rcdf.TPartElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * This class is responsible for downloading update files
 */
public class DownloadUpdatesTask extends AbstractTask<UpdateControllerStub> {

    /**
     * Entities to reassemble after the downloads; an entity is removed when one of its parts
     * fails, and what is left goes to downloadCompleted or, on cancellation, to downloadStopped.
     */
    private final List<TEntityElement> toReconstruct;
    /**
     * Each item is removed once handled, whether it succeeded or failed, unless the task was
     * cancelled, so after a cancel the list holds the current item and every later one.
     */
    private final List<IDownloadable> toDownload;
    private final long laterDelay;

    private boolean cancelled;
    private boolean paused; // if true, will create a barrier at the next possible point (between two updates).
    private boolean later; // if true, the first pause ends after laterDelay ms
    /**
     * Changes to paused and cancelled are made under this lock, and the worker waits on it;
     * setPaused and attemptCancel call notifyAll on it to end a wait early.
     */
    private final Object monitor;

    /**
     * Ctor.
     *
     * @param uc         the usage context
     * @param toDownload a list of downloadables
     * @param toReconstruct a list of IEntity elements the content of  which needs to be reconstructed after download
     * @param later      if <code>true</code> the task will not start automatically but instead will wait for delay
     *                   milliseconds and then execute
     * @param delay      delay (ms)
     */
    public DownloadUpdatesTask(UsageContext uc, List<IDownloadable> toDownload, List<TEntityElement> toReconstruct, boolean later, long delay) {
        super(uc, "Download Software Updates");
        if (delay < 0) {
            throw new IllegalArgumentException("Delay must be >= 0");
        }
        cancelled = false;
        // A later task begins paused, so the first pauseIfNecessary call holds it for the delay.
        paused = later;
        this.later = later;
        // Both lists are copied, so removals made while running don't touch the caller's lists.
        this.toReconstruct = new ArrayList<TEntityElement>(toReconstruct);
        this.toDownload = new ArrayList<IDownloadable>(toDownload);
        this.laterDelay = delay;
        monitor = new Object();
    }

    /**
     * Pause/resume execution.
     *
     * @param yesNo if <code>true</code> will pause execution, otherwise it will put it back in running state
     */
    public void setPaused(boolean yesNo) {
        synchronized (monitor) {
            if (yesNo != paused) {
                paused = yesNo;
                monitor.notifyAll();
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    protected boolean attemptCancel() {
        synchronized (monitor) {
            // notifyAll wakes a worker blocked in pauseIfNecessary, even in an indefinite pause,
            // so it sees the flag and stops; the result is always true.
            cancelled = true;
            monitor.notifyAll();
        }
        return cancelled;
    }

    protected void doExecute() throws Throwable {

        // 32k
        byte[] buf = new byte[32 * 1024];

        LoggerAccess.getLogger().trace("Start FileDownloadThread (" + toDownload.size() + " files)");
        int counter = 0;

        for (Iterator<IDownloadable> it = toDownload.iterator(); it.hasNext();) {
            IDownloadable dfe = it.next();
            counter++;

            LoggerAccess.getLogger().trace("downloading file " + counter + " : " + dfe.getName() + "...");
            InputStream is = null;
            OutputStream os = null;
            // A cancel seen here ends the task before any stream is opened; the first call also
            // uses up a later task's delay.
            pauseIfNecessary(dfe);
            if (cancelled) {
                notifyOnCancellation();
                return;
            }
            try {
                getResponsibleController().downloadProgress(dfe, 0);

                // mechanism to do local downloads instead of remote ones.
                String localDownload = System.getProperty("localdownload");
                IInputArea inputArea = null;
                if (localDownload != null) {
                    LoggerAccess.getLogger().trace("Do local download from " + localDownload);
                    inputArea = Area.createLocalArea(new File(localDownload + dfe.getRelease()));
                } else {
                    LoggerAccess.getLogger().trace("Do remote download");
                    inputArea = new RemoteArea(dfe.getRelease());
                }

                IMixedArea outputArea = Area.createDownloadArea(dfe.getRelease());

                LoggerAccess.getLogger().trace("Do download from " + inputArea + " to " + outputArea);

                // get the streams...
                is = inputArea.getDownloadableInputStream(dfe);
                os = outputArea.getDownloadableOutputStream(dfe);

                // business as usual
                int downloaded = 0;
                int count;
                CRC32 crc = new CRC32();
                pauseIfNecessary(dfe);
                if (cancelled) {
                    notifyOnCancellation();
                    return;
                }
                // Each chunk is written, added to the CRC and counted before progress is reported;
                // e.g. a 70000-byte file read in full buffers reports 32768, 65536 and 70000.
                count = is.read(buf);
                while (count > -1) {
                    os.write(buf, 0, count);
                    crc.update(buf, 0, count);
                    downloaded += count;
                    getResponsibleController().downloadProgress(dfe, downloaded);
                    pauseIfNecessary(dfe);
                    if (cancelled) {
                        notifyOnCancellation();
                        return;
                    }
                    count = is.read(buf);
                }
                try {
                    os.flush();

                    // The CRC covers every byte written; only a match reports the full size as
                    // final progress, while a mismatch reports failure and drops the entity of a
                    // failed part.
                    if (dfe.getCrc32() == crc.getValue()) {
                        getResponsibleController().downloadProgress(dfe, (int) dfe.getSize());
                        // OK
                    } else {
                        String errMsg = "wrong CRC: " + Utils.formatNumber(crc.getValue()) + " should be " + Utils.formatNumber(dfe.getCrc32());
                        LoggerAccess.getLogger().log(errMsg);
                        getResponsibleController().downloadFailed(dfe, errMsg);
                        maybeRemoveEntity(dfe);
                    }
                } catch (IOException ioe) {
                    getResponsibleController().downloadFailed(dfe, ioe.getMessage());
                    maybeRemoveEntity(dfe);
                }
            } catch (IOException ioe) {
                LoggerAccess.getLogger().log(ioe);
                getResponsibleController().downloadFailed(dfe, ioe.getMessage());
                // don't reconstruct entity!!
                maybeRemoveEntity(dfe);
            } finally { // on downloadFailed too !
                if (!cancelled) {
                    it.remove();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException ioe) {
                    LoggerAccess.getLogger().log(ioe);
                }
            }
        }
        LoggerAccess.getLogger().trace("Finished downloading");
        LoggerAccess.getLogger().trace("Nr of files to reconstruct : " + toReconstruct.size());
        // we have ended some downloads !
        setStatusFinishedSuccess(null);
        getResponsibleController().downloadCompleted(toReconstruct);
        LoggerAccess.getLogger().trace("Stop FileDownloadThread");
    }

    private void maybeRemoveEntity(IDownloadable dfe) {
        // Only a part has an entity; for any other downloadable nothing is removed, and removing
        // an entity that is already gone changes nothing.
        if (dfe instanceof TPartElement) {
            TPartElement pe = (TPartElement) dfe;
            toReconstruct.remove(pe.getEntity());
        }
    }

    // blocks while paused, unless cancelled; the pause of a later task ends after laterDelay ms
    private void pauseIfNecessary(IDownloadable dfe) {
        boolean inPauseNotified = false;
        long until = System.currentTimeMillis() + laterDelay;
        synchronized (monitor) {
            for (long now = System.currentTimeMillis(); paused && !cancelled && (!later || until > now); now = System.currentTimeMillis()) {
                if (!inPauseNotified) {
                    getResponsibleController().downloadPaused(dfe, true);
                    inPauseNotified = true;
                }
                try {
                    // A timeout of 0 waits until notified, so a normal pause lasts until
                    // setPaused(false) or a cancel; a later pause waits at most the time left,
                    // e.g. a delay of 5000 with 1200 ms already waited gives 3800.
                    monitor.wait(later ? until - now : 0);
                } catch (InterruptedException ie) {
                    // ignored
                }
            }
            // Clearing both flags ends the delayed start for good, whether it ended by timeout,
            // setPaused(false) or cancel, so later calls pause only after setPaused(true).
            if (later) {
                later = false;
                paused = false;
            }
        }
    }

    private void notifyOnCancellation() {
        // Passes on what is still pending: the unfinished items and the entities not dropped.
        getResponsibleController().downloadStopped(toDownload, toReconstruct);
    }
}
