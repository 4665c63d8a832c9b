/*
 * Maps a release onto two folders, one for controls and the RCDF and one for downloadables
 * addressed by name, and both reads and writes them. The factories place a mirror release at
 * root/controls and root/files, a downloaded release under chmi.home/download/<release>, and the
 * installation with both folders at chmi.home itself. Integrity checks compare the length first,
 * then a CRC32 computed by streaming the whole file; writes create any missing parent folders
 * before opening.
 */
package selveria.cfmu.chmiloader.io;

import selveria.cfmu.chmiloader.rcdf.IDownloadable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * An area on disk: control files and the RCDF in one folder, downloadables under another.
 */
public class Area implements IMixedArea {
    private static final String RCDF = "rcdf.xml";

    private final File controls;
    private final File files;

    private Area(File controls, File files) {
        this.controls = controls;
        this.files = files;
    }

    /**
     * A release in a local mirror: root/controls and root/files.
     */
    public static Area createLocalArea(File root) {
        return new Area(new File(root, "controls"), new File(root, "files"));
    }

    /**
     * Where a release is downloaded to: &lt;chmi.home&gt;/download/&lt;release&gt;.
     */
    public static Area createDownloadArea(String release) {
        // A release R1 gives <home>/download/R1/controls and <home>/download/R1/files.
        return createLocalArea(new File(home(), "download/" + release));
    }

    /**
     * The installed files, which stand directly in &lt;chmi.home&gt;.
     */
    public static Area createInstallationArea() {
        // Controls and files share one folder here, so the RCDF and the downloadables all sit
        // directly in chmi.home.
        return new Area(home(), home());
    }

    private static File home() {
        // Read on each call, so a changed chmi.home only affects areas created afterwards.
        return new File(System.getProperty("chmi.home", "."));
    }

    @Override
    public boolean canReadControl(String name) {
        File control = new File(controls, name);
        return control.isFile() && control.canRead();
    }

    @Override
    public InputStream getRcdfInputStream() throws IOException {
        return new FileInputStream(new File(controls, RCDF));
    }

    @Override
    public InputStream getDownloadableInputStream(IDownloadable downloadable) throws IOException {
        return new FileInputStream(getDownloadableFile(downloadable));
    }

    @Override
    public File getDownloadableFile(IDownloadable downloadable) {
        // A name may hold '/', which places the downloadable in a subfolder of files.
        return new File(files, downloadable.getName());
    }

    @Override
    public boolean canCreateOrWriteRcdf() {
        return canCreateOrWrite(new File(controls, RCDF));
    }

    @Override
    public void copyRcdf(InputStream in) throws IOException {
        try (OutputStream out = openForWriting(new File(controls, RCDF))) {
            IoUtils.copy(in, out);
        }
    }

    @Override
    public boolean checkIntegrity(IDownloadable downloadable) {
        return checkIntegrity(downloadable.getName(), downloadable.getSize(), downloadable.getCrc32());
    }

    @Override
    public boolean checkIntegrity(String name, long size, long crc32) {
        File file = new File(files, name);
        // A missing file or a length mismatch fails at once, without reading any bytes.
        if (!file.isFile() || file.length() != size) {
            return false;
        }
        CRC32 crc = new CRC32();
        try (InputStream in = new CheckedInputStream(new FileInputStream(file), crc)) {
            // The CheckedInputStream updates crc as bytes pass; copying into a null stream just
            // drains the file.
            IoUtils.copy(in, OutputStream.nullOutputStream());
        } catch (IOException e) {
            // An unreadable file counts as not intact instead of raising an error.
            return false;
        }
        // crc.getValue() lies in 0 to 2^32-1, so the expected crc32 must be given unsigned to
        // match.
        return crc.getValue() == crc32;
    }

    @Override
    public boolean canCreateOrWriteDownloadable(IDownloadable downloadable) {
        return canCreateOrWrite(getDownloadableFile(downloadable));
    }

    @Override
    public OutputStream getDownloadableOutputStream(IDownloadable downloadable) throws IOException {
        return openForWriting(getDownloadableFile(downloadable));
    }

    /**
     * @return true when the file can be written, or does not exist yet and its nearest existing
     * folder can be written
     */
    private static boolean canCreateOrWrite(File file) {
        if (file.exists()) {
            return file.canWrite();
        }
        File folder = file.getAbsoluteFile().getParentFile();
        // Climbs to the nearest existing ancestor, since openForWriting creates every folder in
        // between.
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }
        // folder ends null only when no ancestor exists at all.
        return folder != null && folder.isDirectory() && folder.canWrite();
    }

    private static OutputStream openForWriting(File file) throws IOException {
        // Missing parents are created first because FileOutputStream throws for a missing folder;
        // an existing file is truncated.
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        return new FileOutputStream(file);
    }
}
