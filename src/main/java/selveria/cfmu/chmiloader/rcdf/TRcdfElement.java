/*
 * Builds the RCDF root's set and preload arrays from its direct children in document order; a bad
 * child aborts the whole parse with a DocumentException.
 */
package selveria.cfmu.chmiloader.rcdf;

import org.w3c.dom.Element;

import java.util.List;

/**
 * The root of an RCDF: its sets and its preloads, in document order.
 */
public class TRcdfElement {
    private final TSetElement[] setElements;
    private final TPreloadElement[] preloadElements;

    TRcdfElement(Element element, String release) throws DocumentException {
        List<Element> sets = TDocument.children(element, "set");
        setElements = new TSetElement[sets.size()];
        for (int i = 0; i < setElements.length; i++) {
            // Each set receives the document's release, which it passes on to its entities.
            setElements[i] = new TSetElement(sets.get(i), release);
        }
        List<Element> preloads = TDocument.children(element, "preload");
        preloadElements = new TPreloadElement[preloads.size()];
        for (int i = 0; i < preloadElements.length; i++) {
            // A preload carries its own release attribute and nothing from this document.
            preloadElements[i] = new TPreloadElement(preloads.get(i));
        }
    }

    public TSetElement[] getSetElements() {
        return setElements;
    }

    public TPreloadElement[] getPreloadElements() {
        return preloadElements;
    }
}
