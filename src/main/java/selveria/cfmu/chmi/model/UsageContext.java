package selveria.cfmu.chmi.model;

/**
 * The context every task is made with. The update code reads nothing from it.
 */
public class UsageContext {
}
