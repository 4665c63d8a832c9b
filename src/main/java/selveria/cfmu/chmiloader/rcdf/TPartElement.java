package selveria.cfmu.chmiloader.rcdf;

import org.w3c.dom.Element;

/**
 * One part of an entity that is split for download.
 */
public class TPartElement extends TDownloadableElement {
    private final TEntityElement entity;

    TPartElement(Element element, TEntityElement entity) throws DocumentException {
        super(element, entity.getRelease(), entity.getEarliest());
        this.entity = entity;
    }

    public TEntityElement getEntity() {
        return entity;
    }
}
