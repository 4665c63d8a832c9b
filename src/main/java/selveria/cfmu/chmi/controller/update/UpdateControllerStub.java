package selveria.cfmu.chmi.controller.update;

import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.update.DownloadUpdatesTask;
import selveria.cfmu.chmi.task.update.FileReconstructionTask;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;

import java.util.List;

/**
 * Stand-in for the client's update controller, which has no user interface here: it prints one
 * line for each event of the update tasks on standard output, and starts the next task.
 */
public class UpdateControllerStub {
    /**
     * How long a download started "later" (after a periodic fetch) waits, in ms.
     */
    private static final long LATER_DELAY = 60 * 1000L;

    private final UsageContext uc;

    public UpdateControllerStub(UsageContext uc) {
        this.uc = uc;
    }

    public void fetchUpdateListStarted() {
        System.out.println("Fetching the update list");
    }

    /**
     * Starts the download of the list, unless it is empty.
     */
    public void fetchUpdateListSucceeded(boolean periodic, List<IDownloadable> downloads, List<TEntityElement> entities) {
        if (downloads.isEmpty() && entities.isEmpty()) {
            System.out.println("Update list fetched: no updates");
            return;
        }
        System.out.println("Update list fetched: " + downloads.size() + " files to download, " + entities.size() + " to rebuild");
        new DownloadUpdatesTask(uc, downloads, entities, periodic, LATER_DELAY).start(this);
    }

    public void fetchUpdateListFailed(String message) {
        System.out.println("Fetching the update list failed: " + message);
    }

    public void downloadProgress(IDownloadable downloadable, int bytesDone) {
        System.out.println("Downloading " + downloadable.getName() + ": " + bytesDone + " of " + downloadable.getSize() + " bytes");
    }

    public void downloadPaused(IDownloadable downloadable, boolean paused) {
        System.out.println("Download " + (paused ? "paused" : "resumed") + " at " + downloadable.getName());
    }

    public void downloadFailed(IDownloadable downloadable, String message) {
        System.out.println("Download of " + downloadable.getName() + " failed: " + message);
    }

    public void downloadStopped(List<IDownloadable> notDownloaded, List<TEntityElement> entities) {
        System.out.println("Download stopped: " + notDownloaded.size() + " files left");
    }

    /**
     * Starts the rebuild of the entities whose parts were downloaded.
     */
    public void downloadCompleted(List<TEntityElement> entities) {
        System.out.println("Download completed: " + entities.size() + " files to rebuild");
        new FileReconstructionTask(uc, entities).start(this);
    }

    public void reconstructionProgress(TEntityElement entity, int bytesDone) {
        System.out.println("Rebuilding " + entity.getName() + ": " + bytesDone + " of " + entity.getSize() + " bytes");
    }

    public void reconstructionFailed(TEntityElement entity, String message) {
        System.out.println("Rebuilding " + entity.getName() + " failed: " + message);
    }

    public void reconstructionCompleted() {
        System.out.println("The updates are ready");
    }
}
