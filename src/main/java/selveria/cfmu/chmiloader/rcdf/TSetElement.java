package selveria.cfmu.chmiloader.rcdf;

import org.w3c.dom.Element;

import java.util.Date;
import java.util.List;

/**
 * A set of entities with its action, its optional enabler control and its dates.
 */
public class TSetElement {
    private final String action;
    private final String enabler;
    private final Date latest;
    private final TEntityElement[] entityElements;

    TSetElement(Element element, String release) throws DocumentException {
        action = TDocument.attribute(element, "action");
        enabler = element.hasAttribute("enabler") ? element.getAttribute("enabler") : null;
        Date earliest = TDocument.date(element, "earliest");
        latest = TDocument.date(element, "latest");
        List<Element> entities = TDocument.children(element, "entity");
        entityElements = new TEntityElement[entities.size()];
        for (int i = 0; i < entityElements.length; i++) {
            entityElements[i] = new TEntityElement(entities.get(i), release, earliest);
        }
    }

    public String getAction() {
        return action;
    }

    /**
     * @return the name of the enabler control, or null when the set has none
     */
    public String getEnabler() {
        return enabler;
    }

    public Date getLatest() {
        return latest;
    }

    public TEntityElement[] getEntityElements() {
        return entityElements;
    }
}
