/*
 * Reassembles each entity by concatenating its downloaded part files, in the order getPartElements
 * returns them, into the entity's file in the release's download area. A CRC32 is computed over
 * the joined bytes, and progress goes to the controller. An entity whose CRC matches has its part
 * files deleted and is removed from the working list. A mismatch or IOException is reported for
 * that entity alone, its parts are kept, and the loop moves on. When the loop ends, the task
 * reports success status and reconstructionCompleted whatever failed.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.controller.update.UpdateControllerStub;
import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmiloader.Utils;
import selveria.cfmu.chmiloader.io.Area;
import selveria.cfmu.chmiloader.io.IMixedArea;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;
import selveria.cfmu.chmiloader.rcdf.TPartElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Reconstructs downloaded entities from their part files.
 */
public class FileReconstructionTask extends AbstractTask<UpdateControllerStub> {

    private final List<TEntityElement> toReconstruct;

    public FileReconstructionTask(UsageContext uc, List<TEntityElement> toReconstruct) {
        super(uc, "Software Updates Reconstruction");
        // Copied so that removing finished entities doesn't change the caller's list.
        this.toReconstruct = new ArrayList<TEntityElement>(toReconstruct);
    }

    protected void doExecute() throws Throwable {

        byte[] buf = new byte[32 * 1024];
        LoggerAccess.getLogger().trace("Start FileReconstructorThread");

        for (Iterator<TEntityElement> it = toReconstruct.iterator(); it.hasNext();) {
            TEntityElement ie = it.next();
            // Files of the parts read so far for this entity; they are deleted only after the CRC
            // of the whole entity matches.
            List<File> partFiles = new ArrayList<File>();
            InputStream is = null;
            OutputStream os = null;
            try {
                getResponsibleController().reconstructionProgress(ie, 0);
                // The output is opened before any part is read and is the entity's own file in the
                // same release area the parts come from.
                os = Area.createDownloadArea(ie.getRelease()).getDownloadableOutputStream(ie);

                int count;
                int reconstructed = 0;
                CRC32 crc = new CRC32();
                TPartElement[] part = ie.getPartElements();
                
                IMixedArea area = Area.createDownloadArea(ie.getRelease());

                for (int i = 0; i < part.length; i++) {

                    is = area.getDownloadableInputStream(part[i]);


                    partFiles.add(area.getDownloadableFile(part[i]));

                    count = is.read(buf);
                    while (count > -1) {
                        os.write(buf, 0, count);
                        crc.update(buf, 0, count);
                        reconstructed += count;
                        // Progress is cumulative across parts, e.g. parts of 40000 and 10000 bytes
                        // read in full buffers report 32768, 40000 and 50000.
                        getResponsibleController().reconstructionProgress(ie, reconstructed);
                        count = is.read(buf);
                    }
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        LoggerAccess.getLogger().log(ioe);
                    }
                }

                try {
                    os.flush();

                    // Checked once for the whole entity, which is why one CRC object runs across
                    // all parts without being reset.
                    if (ie.getCrc32() == crc.getValue()) {
                        getResponsibleController().reconstructionProgress(ie, (int) ie.getSize());
                        // OK - delete the files!
                        for (Iterator<File> itt = partFiles.iterator(); itt.hasNext();) {
                            File f = itt.next();
                            if (!f.delete()) {
                                LoggerAccess.getLogger().log("Could not delete " + f);
                            }
                        }
                        // Only a verified entity leaves the working list.
                        it.remove();
                    } else {
                        getResponsibleController().reconstructionFailed(
                                ie, "wrong CRC: " + Utils.formatNumber(crc.getValue()) + " should be " + Utils.formatNumber(ie.getCrc32()));
                    }

                } catch (IOException ioe) {
                    LoggerAccess.getLogger().log(ioe);
                    getResponsibleController().reconstructionFailed(ie, ioe.getMessage());
                }
            } catch (IOException ioe) {
                LoggerAccess.getLogger().log(ioe);
                getResponsibleController().reconstructionFailed(ie, ioe.getMessage());
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ioe) {
                    LoggerAccess.getLogger().log(ioe);
                }
            }

        }
        setStatusFinishedSuccess(null);
        getResponsibleController().reconstructionCompleted();
    }
}
