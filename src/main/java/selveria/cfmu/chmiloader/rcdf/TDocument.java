/*
 * Parses an RCDF with the DOM parser and builds its whole element tree at once, so a missing or
 * malformed required attribute surfaces as a DocumentException at load time. getInstance checks
 * the root tag and passes the release down the tree; the static helpers let the element classes
 * read direct children and required attributes.
 */
package selveria.cfmu.chmiloader.rcdf;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A parsed RCDF, the update list of one release.
 */
public class TDocument {
    private final TRcdfElement rcdfElement;

    private TDocument(TRcdfElement rcdfElement) {
        this.rcdfElement = rcdfElement;
    }

    /**
     * @param release the release that the RCDF belongs to; its entities and parts take it
     */
    public static TDocument getInstance(InputStream in, String release) throws DocumentException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parser, I/O and configuration failures alike become one DocumentException, with the
            // cause kept.
            throw new DocumentException("Unreadable RCDF: " + e.getMessage(), e);
        }
        // A well-formed file whose root is something else, such as <list/>, is rejected here.
        if (!"rcdf".equals(root.getTagName())) {
            throw new DocumentException("Not an RCDF: <" + root.getTagName() + ">", null);
        }
        return new TDocument(new TRcdfElement(root, release));
    }

    public TRcdfElement getRcdfElement() {
        return rcdfElement;
    }

    /**
     * @return the child elements of the element with that tag, in document order
     */
    static List<Element> children(Element element, String tag) {
        List<Element> children = new ArrayList<>();
        // Only direct children are scanned, so a deeper nested element is not seen; text and
        // comment nodes are skipped.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    static String attribute(Element element, String name) throws DocumentException {
        // Makes every attribute read through here required.
        if (!element.hasAttribute(name)) {
            throw new DocumentException("<" + element.getTagName() + "> has no " + name, null);
        }
        return element.getAttribute(name);
    }

    static long number(Element element, String name) throws DocumentException {
        try {
            // Parsed as a signed decimal long, so size="12" gives 12, while text or a value past
            // the long range throws.
            return Long.parseLong(attribute(element, name));
        } catch (NumberFormatException e) {
            throw new DocumentException("<" + element.getTagName() + "> " + name + " is no number", e);
        }
    }

    static Date date(Element element, String name) throws DocumentException {
        try {
            // Instant.parse wants a UTC instant ending in Z, so earliest="soon" fails; its parse
            // error and Date.from's overflow error are both RuntimeExceptions caught below.
            return Date.from(Instant.parse(attribute(element, name)));
        } catch (RuntimeException e) {
            throw new DocumentException("<" + element.getTagName() + "> " + name + " is no ISO-8601 instant", e);
        }
    }
}
