/*
 * An area that is both read and written, also exposing each downloadable's File.
 */
package selveria.cfmu.chmiloader.io;

import selveria.cfmu.chmiloader.rcdf.IDownloadable;

import java.io.File;

public interface IMixedArea extends IInputArea, IOutputArea {
    File getDownloadableFile(IDownloadable downloadable);
}
