package selveria.cfmu.chmiloader.io;

import selveria.cfmu.chmiloader.rcdf.IDownloadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a release is read from: its controls, its RCDF and its downloadables.
 */
public interface IInputArea {
    boolean canReadControl(String name);

    InputStream getRcdfInputStream() throws IOException;

    InputStream getDownloadableInputStream(IDownloadable downloadable) throws IOException;
}
