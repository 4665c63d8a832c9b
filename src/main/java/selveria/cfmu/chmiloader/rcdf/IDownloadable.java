package selveria.cfmu.chmiloader.rcdf;

import java.util.Date;

/**
 * A file of a release that can be downloaded: a whole entity or a part of one.
 */
public interface IDownloadable {
    /**
     * @return the path below the release's files folder; it may hold '/'
     */
    String getName();

    String getRelease();

    long getSize();

    /**
     * @return the value of {@link java.util.zip.CRC32} over the file's bytes
     */
    long getCrc32();

    /**
     * @return the earliest date of the set that lists it
     */
    Date getEarliest();
}
