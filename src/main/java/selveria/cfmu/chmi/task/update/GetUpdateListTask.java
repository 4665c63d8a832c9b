/*
 * Fetches the list of items to download and entities to reconstruct for the current release after
 * an initial delay, then either stops or repeats at a fixed period until cancelled. Each round
 * waits on a monitor that attemptCancel notifies, calls fetchUpdateListStarted, and then reports
 * to the controller either success with both lists or failure.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.controller.update.UpdateControllerStub;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.model.update.DownloaderException;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmiloader.IConstants;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetUpdateListTask extends AbstractTask<UpdateControllerStub> {

    /**
     * Sentinel period meaning run once; it makes the repeating flag given to the controller false.
     */
    public final static long PERIOD_SINGLE_EXECUTION = Long.MAX_VALUE;
    /**
     * Initial delay in millis
     */
    private final long initialDelay;
    /**
     * Re-execution period, {@link #PERIOD_SINGLE_EXECUTION} to indicate single execution
     */
    private final long period;
    /**
     * Monitor
     */
    private final Object monitor;
    private long nextExecution;
    private boolean cancelled;

    public GetUpdateListTask(UsageContext uc, long delay, long period) {
        super(uc, "Get Software Update list");
        if (delay < 0 || period <= 0) {
            throw new IllegalArgumentException("Delay must be >= 0 and period must be > 0");
        }
        this.period = period;
        initialDelay = delay;
        cancelled = false;
        monitor = new Object();
    }

    protected boolean attemptCancel() {
        synchronized (monitor) {
            cancelled = true;
            // Wakes a doExecute that is waiting for its next run, so a cancel doesn't have to wait
            // out the period.
            monitor.notifyAll();
        }
        return cancelled;
    }

    protected void doExecute() throws Throwable {
        nextExecution = System.currentTimeMillis() + initialDelay;
        while (!cancelled) {
            synchronized (monitor) {
                // The clock is read again after each wake-up, so an early or spurious return waits
                // again for the time that is left.
                for (long now = System.currentTimeMillis(); !cancelled && nextExecution > now; now = System.currentTimeMillis()) {
                    try {
                        monitor.wait(nextExecution - now);
                    } catch (InterruptedException ie) {
                        // ignored
                    }
                }
            }
            if (cancelled) {
                return;
            }
            getResponsibleController().fetchUpdateListStarted();

            try {
                RcdfDownloaderParserSaver rcdfDownloaderParserSaver = RcdfDownloaderParserSaver.getInstance(IConstants.CHMI_RELEASE);
                List<IDownloadable> downloadableList = Arrays.asList(rcdfDownloaderParserSaver.getFilesToDownload());
                List<TEntityElement> entityList = Arrays.asList(rcdfDownloaderParserSaver.getFilesToReconstruct());
                getResponsibleController().fetchUpdateListSucceeded(
                        period != PERIOD_SINGLE_EXECUTION, downloadableList, entityList);
            } catch (DownloaderException rdpe) {
                // A non-critical error is reported as success with empty lists, so the controller
                // sees nothing to do rather than a failure; any other exception type leaves
                // doExecute and ends the schedule.
                if (rdpe.isCritical()) {
                    getResponsibleController().fetchUpdateListFailed(rdpe.getMessage());
                } else {
                    getResponsibleController().fetchUpdateListSucceeded(
                            period != PERIOD_SINGLE_EXECUTION, new ArrayList<IDownloadable>(), new ArrayList<TEntityElement>());
                }
            }
            // Breaking before the next line keeps Long.MAX_VALUE from being added to the clock.
            if (period == PERIOD_SINGLE_EXECUTION) {
                break;
            }
            // The period counts from the end of a fetch, e.g. a period of 60000 ms and a fetch of
            // 2000 ms start rounds 62000 ms apart.
            nextExecution = System.currentTimeMillis() + period;
        }
    }
}
