package selveria.cfmu.chmiloader;

public interface IConstants {
    /**
     * Release of the running client.
     */
    String CHMI_RELEASE = "R1";
}
