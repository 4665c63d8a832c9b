package selveria.cfmu.chmi.task;

import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.UsageContext;

/**
 * A job that runs on its own thread and reports to its responsible controller.
 *
 * @param <C> type of the responsible controller
 */
public abstract class AbstractTask<C> {
    private final String name;
    private volatile C responsibleController;
    private volatile String status = "not started";

    protected AbstractTask(UsageContext uc, String name) {
        this.name = name;
    }

    /**
     * Runs {@link #doExecute()} on a new thread named after the task.
     */
    public Thread start(C responsibleController) {
        this.responsibleController = responsibleController;
        status = "running";
        Thread thread = new Thread(this::run, name);
        thread.start();
        return thread;
    }

    private void run() {
        try {
            doExecute();
        } catch (Throwable t) {
            LoggerAccess.getLogger().log(t);
            status = "failed: " + t;
        }
    }

    public boolean cancel() {
        return attemptCancel();
    }

    protected boolean attemptCancel() {
        return false;
    }

    protected abstract void doExecute() throws Throwable;

    protected C getResponsibleController() {
        return responsibleController;
    }

    protected void setStatusFinishedSuccess(String message) {
        status = message == null ? "finished" : "finished: " + message;
    }

    public String getStatus() {
        return status;
    }
}
