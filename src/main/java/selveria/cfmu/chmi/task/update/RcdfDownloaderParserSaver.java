/*
 * Reads a release's RCDF control document from an input area, works out which files or file parts
 * still need downloading, and writes the document into that release's download area. The input
 * area is a local directory when the localdownload system property is set and a RemoteArea
 * otherwise. Each preload element recurses: a nested instance for the preloaded release shares the
 * same date-keyed map and reconstruction set, so every release feeds one result. When the walk
 * ends, the public constructor flattens the map in ascending earliest-date order into the download
 * array and copies the set of split entities into the reconstruct array.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmi.log.LoggerAccess;
import selveria.cfmu.chmi.model.update.DownloaderException;
import selveria.cfmu.chmiloader.io.Area;
import selveria.cfmu.chmiloader.io.IInputArea;
import selveria.cfmu.chmiloader.io.IOutputArea;
import selveria.cfmu.chmiloader.io.IoUtils;
import selveria.cfmu.chmiloader.rcdf.DocumentException;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;
import selveria.cfmu.chmiloader.rcdf.TDocument;
import selveria.cfmu.chmiloader.rcdf.TEntityElement;
import selveria.cfmu.chmiloader.rcdf.TPartElement;
import selveria.cfmu.chmiloader.rcdf.TPreloadElement;
import selveria.cfmu.chmiloader.rcdf.TRcdfElement;
import selveria.cfmu.chmiloader.rcdf.TSetElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class RcdfDownloaderParserSaver {
    public static RcdfDownloaderParserSaver getInstance(String pStartUpRelease) throws DownloaderException {
        return new RcdfDownloaderParserSaver(pStartUpRelease);
    }

    public IDownloadable[] getFilesToDownload() {
        return toDownload;
    }

    public TEntityElement[] getFilesToReconstruct() {
        return toReconstruct;
    }

    private RcdfDownloaderParserSaver(String pStartUpRelease) throws DownloaderException {
        // Chains to the field-setting constructor with a fresh TreeMap, which keeps downloads
        // keyed and sorted by earliest date, and an empty set for split entities.
        this(pStartUpRelease, new TreeMap<Date, List<IDownloadable>>(), new HashSet<TEntityElement>());
        this.doDocument();
        List<IDownloadable> downloadables = new ArrayList<>();
        // TreeMap keys iterate in ascending order, so items with a sooner earliest date come
        // first, and items sharing a date keep the order they were added in.
        for (Date date : map.keySet()) downloadables.addAll(map.get(date));
        this.toDownload = downloadables.toArray(new IDownloadable[downloadables.size()]);
        for (int i = 0; i < toDownload.length; i++) {
            LoggerAccess.getLogger().trace("Download " + i + " : " + toDownload[i]);
        }
        this.toReconstruct = set.toArray(new TEntityElement[set.size()]);
    }

    private RcdfDownloaderParserSaver(String pRelease, Map<Date, List<IDownloadable>> pMap, Set<TEntityElement> pSet) {

        // The release is appended to the property value with no separator, so for example
        // "/tmp/dl/" and release "R2" give the directory "/tmp/dl/R2".
        final String localDownloadDir = System.getProperty("localdownload");
        if (localDownloadDir != null) {
            LoggerAccess.getLogger().trace("Do local download at " + localDownloadDir);
            this.inputArea = Area.createLocalArea(new File(localDownloadDir + pRelease));
        } else this.inputArea = new RemoteArea(pRelease);

        this.downloadArea = Area.createDownloadArea(pRelease);
        this.installationArea = Area.createInstallationArea();
        this.release = pRelease;
        // When called from doPreload these are the parent's map and set, so anything added here
        // lands in the outermost instance's result.
        this.map = pMap;
        this.set = pSet;
        LoggerAccess.getLogger().trace("Release: " + pRelease + " - inputArea: " + inputArea + " - downloadArea : " + downloadArea);
    }

    private void doDocument()
            throws DownloaderException {
        // The RCDF is buffered in memory once, so the same bytes can be parsed and later copied to
        // the download area without reading the input twice.
        byte[] rcdfAsByteArray = null;
        // Write permission is checked before anything is read; without it the whole update fails,
        // including any preload that reaches this point.
        if (this.downloadArea.canCreateOrWriteRcdf()) {
            TDocument rcdfDocument = null;
            try (InputStream rcdfInputStream = inputArea.getRcdfInputStream()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                IoUtils.copy(rcdfInputStream, os);
                rcdfAsByteArray = os.toByteArray();
            } catch (IOException ioException) {
                throw new DownloaderException("Unable to read RCDF from input area", false);
            }

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(rcdfAsByteArray);
                rcdfDocument = TDocument.getInstance(bais, release);
            } catch (DocumentException documentException) {
                throw new DownloaderException("Unable to parse RCDF");
            }

            TRcdfElement rcdfElement = rcdfDocument.getRcdfElement();

            TSetElement[] setElements = rcdfElement.getSetElements();
            LoggerAccess.getLogger().trace("setElements count : " + setElements.length);
            // Sets are handled before preloads, so within one date list this release's
            // downloadables come before those of preloaded releases.
            for (int i = 0; i < setElements.length; i++) this.doSet(setElements[i]);

            TPreloadElement[] preloadElements = rcdfElement.getPreloadElements();
            LoggerAccess.getLogger().trace("preloadElements count : " + preloadElements.length);
            for (int i = 0; i < preloadElements.length; i++) this.doPreload(preloadElements[i]);

            // now copy the document to the download area
            try {
                // The copy happens only after parsing and every set and preload have succeeded, so
                // any earlier exception leaves the RCDF unwritten in the download area.
                ByteArrayInputStream bais = new ByteArrayInputStream(rcdfAsByteArray);
                this.downloadArea.copyRcdf(bais);
            } catch (IOException ioException) {
                throw new DownloaderException("Unable to write RCDF in download area");
            }

        } else throw new DownloaderException("No permission to write RCDF in download area");
    }

    /**
     * The nested instance runs only doDocument, so its own arrays stay null; an exception in the
     * preloaded release propagates and aborts the caller's constructor.
     */
    private void doPreload(TPreloadElement pPreloadElement)
            throws DownloaderException {
        RcdfDownloaderParserSaver rcdfDownloaderParserSaver =
                new RcdfDownloaderParserSaver(pPreloadElement.getRelease(), this.map, this.set);
        rcdfDownloaderParserSaver.doDocument();
    }

    private void doSet(TSetElement pSetElement) {
        LoggerAccess.getLogger().trace("doSet :" + pSetElement);
        // A set contributes nothing when its enabler control cannot be read or its latest date has
        // passed.
        if (!this.enabled(pSetElement)) return;
        if (tooLate(pSetElement)) return;
        // let's iterate in the set for each entity
        TEntityElement[] entityElements = pSetElement.getEntityElements();
        for (int i = 0; i < entityElements.length; i++) this.doEntity(entityElements[i], pSetElement);
    }

    private void doEntity(TEntityElement pEntityElement, TSetElement pSetElement) {
        LoggerAccess.getLogger().trace("doEntity() - entity: " + pEntityElement);
        // For "upgrade" sets an entity already intact in the installation area is skipped; for
        // other actions it is skipped when the download area's name-based check with two zero
        // arguments passes.
        if (pSetElement.getAction().equals("upgrade")) {
            if (this.installationArea.checkIntegrity(pEntityElement)) {
                LoggerAccess.getLogger().trace("Identical to previous patch jar, don't add to/show in downloader UI");
                return;
            }
        } else if (this.downloadArea.checkIntegrity(pEntityElement.getName(), 0L, 0L)) return;
        if (this.downloadArea.checkIntegrity(pEntityElement)) {
            LoggerAccess.getLogger().trace("File was already downloaded and has OK checksum");
            return;
        }
        TPartElement[] partElements = pEntityElement.getPartElements();
        // An entity without parts is queued whole; a split entity queues each missing part and is
        // recorded for reconstruction even when every part is already present.
        if (partElements.length == 0) {
            if (!this.downloadArea.canCreateOrWriteDownloadable(pEntityElement)) {
                LoggerAccess.getLogger().log("Entity cannot be written");
                return;
            }
            this.add(pEntityElement);
        } else {
            for (int i = 0; i < partElements.length; i++) this.doPart(partElements[i], pEntityElement, pSetElement);
            // save the entity that is split into parts for later reconstruction
            this.set.add(pEntityElement);
        }
    }

    private void doPart(TPartElement pPartElement, TEntityElement pEntityElement, TSetElement pSetElement) {
        LoggerAccess.getLogger().trace("doPart() - " + pEntityElement);
        // Parts that already pass the integrity check or cannot be written are skipped without
        // logging.
        if (this.downloadArea.checkIntegrity(pPartElement))
            return;
        if (!this.downloadArea.canCreateOrWriteDownloadable(pPartElement))
            return;
        this.add(pPartElement);
    }

    private void add(IDownloadable pDownloadable) {
        // Groups downloadables by earliest date and creates a list on first use of a date, so two
        // parts with the same earliest date end up in one list in call order.
        synchronized (this.map) {
            LoggerAccess.getLogger().trace("Add download element : " + pDownloadable);
            Date date = pDownloadable.getEarliest();
            List<IDownloadable> downloadables = this.map.get(date);
            if (downloadables == null) {
                downloadables = new ArrayList<>();
                this.map.put(date, downloadables);
            }
            downloadables.add(pDownloadable);
        }
    }

    private boolean enabled(TSetElement pSetElement) {
        String name = pSetElement.getEnabler();
        // A null enabler means the set is always enabled.
        return name == null || this.inputArea.canReadControl(name);
    }

    private static boolean tooLate(TSetElement pSetElement) {
        Date latest = pSetElement.getLatest();
        // The comparison is strict, so a set only becomes too late once the current time is past
        // its latest date.
        return latest.getTime() < System.currentTimeMillis();
    }

    private IDownloadable[] toDownload = null;
    private TEntityElement[] toReconstruct = null;

    private IInputArea inputArea = null;
    private IOutputArea downloadArea = null;
    private IOutputArea installationArea = null;
    private Map<Date, List<IDownloadable>> map = null;
    private String release = null;
    private Set<TEntityElement> set = null;
}
