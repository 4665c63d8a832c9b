package selveria.cfmu.chmiloader.rcdf;

import org.w3c.dom.Element;

/**
 * Another release whose files are to be downloaded ahead of time.
 */
public class TPreloadElement {
    private final String release;

    TPreloadElement(Element element) throws DocumentException {
        release = TDocument.attribute(element, "release");
    }

    public String getRelease() {
        return release;
    }
}
