package selveria.cfmu.chmiloader.io;

import selveria.cfmu.chmiloader.rcdf.IDownloadable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where a release is checked and written: its RCDF and its downloadables.
 */
public interface IOutputArea {
    boolean canCreateOrWriteRcdf();

    void copyRcdf(InputStream in) throws IOException;

    /**
     * @return true when the downloadable's file exists with its size and CRC32
     */
    boolean checkIntegrity(IDownloadable downloadable);

    boolean checkIntegrity(String name, long size, long crc32);

    boolean canCreateOrWriteDownloadable(IDownloadable downloadable);

    OutputStream getDownloadableOutputStream(IDownloadable downloadable) throws IOException;
}
