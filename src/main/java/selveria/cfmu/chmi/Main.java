package selveria.cfmu.chmi;

import selveria.cfmu.chmi.controller.update.UpdateControllerStub;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.update.GetUpdateListTask;

/**
 * Runs one update cycle of the running release: fetch the update list, download, rebuild. The
 * program ends when the last task ends.
 */
public class Main {
    public static void main(String[] args) {
        UsageContext uc = new UsageContext();
        new GetUpdateListTask(uc, 0, GetUpdateListTask.PERIOD_SINGLE_EXECUTION).start(new UpdateControllerStub(uc));
    }
}
