package selveria.cfmu.chmiloader.rcdf;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.List;

/**
 * A file of a release; when it has parts, it is those parts joined in document order.
 */
public class TEntityElement extends TDownloadableElement {
    private final TPartElement[] partElements;

    TEntityElement(Element element, String release, Date earliest) throws DocumentException {
        super(element, release, earliest);
        List<Element> parts = TDocument.children(element, "part");
        partElements = new TPartElement[parts.size()];
        for (int i = 0; i < partElements.length; i++) {
            partElements[i] = new TPartElement(parts.get(i), this);
        }
    }

    /**
     * @return the parts, empty when the entity is downloaded whole
     */
    public TPartElement[] getPartElements() {
        return partElements;
    }
}
