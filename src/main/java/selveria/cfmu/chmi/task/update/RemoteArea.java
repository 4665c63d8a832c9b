/*
 * Input area that maps a release to a controls path and a files path under one fixed root and
 * opens them through CuaServiceProvider.
 */
package selveria.cfmu.chmi.task.update;

import selveria.cfmu.chmiloader.io.IInputArea;
import selveria.cfmu.chmiloader.rcdf.IDownloadable;

import java.io.IOException;
import java.io.InputStream;

class RemoteArea implements IInputArea {
    @Override
	public boolean canReadControl(String pName) {
        // Every control counts as readable, so no set is ever skipped for its enabler.
        return true;
    }

    public InputStream getControlInputStream(String pName) {
        return CuaServiceProvider.getInputStream(this.controlsRoot + "/" + pName);
    }

    @Override
	public InputStream getDownloadableInputStream(IDownloadable pDownloadable) {
        return this.getFileInputStream(pDownloadable.getName());
    }

    public InputStream getFileInputStream(String pName) {
        return CuaServiceProvider.getInputStream(this.filesRoot + "/" + pName);
    }

    @Override
	public InputStream getRcdfInputStream()
            throws IOException {
        // The RCDF is the control named rcdf.xml; a null stream becomes an IOException, which the
        // caller turns into a DownloaderException.
        InputStream rcdfInputStream = this.getControlInputStream("rcdf.xml");
        if (rcdfInputStream == null)
            throw new IOException();
        return rcdfInputStream;
    }

    RemoteArea(String pRelease) {
        final String root = "/chmi_appsoft/chmi-reference-client/" + pRelease;
        this.controlsRoot = root + "/controls";
        this.filesRoot = root + "/files";
    }

    private String controlsRoot = null;
    private String filesRoot = null;
}
