/*
 * Holds what every entity and part share: name, size and crc32 read from the element's required
 * attributes, plus the release and earliest date handed down from the document and set. The
 * constructor throws DocumentException when any of the three attributes is absent or a number does
 * not parse.
 */
package selveria.cfmu.chmiloader.rcdf;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * What entities and parts share: name, size and CRC32 from the element, release and earliest
 * date from the document and set.
 */
abstract class TDownloadableElement implements IDownloadable {
    private final String name;
    private final long size;
    private final long crc32;
    private final String release;
    private final Date earliest;

    TDownloadableElement(Element element, String release, Date earliest) throws DocumentException {
        name = TDocument.attribute(element, "name");
        size = TDocument.number(element, "size");
        crc32 = TDocument.number(element, "crc32");
        this.release = release;
        this.earliest = earliest;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRelease() {
        return release;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getCrc32() {
        return crc32;
    }

    @Override
    public Date getEarliest() {
        return earliest;
    }

    @Override
    public String toString() {
        // Printed as release/name, for example R1/docs/guide.txt.
        return release + "/" + name;
    }
}
