package app.backup4;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the elements of an XML file one by one, each into one object of the given class, so that a
 * large file is never held in memory as a whole. External entities are not resolved.
 *
 * @param <T> the class of the elements
 */
public class XmlStreamIterator<T> {

    private final @NotNull XMLStreamReader reader;
    private final @NotNull Unmarshaller unmarshaller;
    private final @NotNull Class<T> type;
    private final boolean skipRoot;
    private boolean rootSkipped = false;

    /**
     * @param inputStream the XML file
     * @param type        the class each element is read into
     * @param skipRoot    true when the elements are the children of the document's root element,
     *                    false when they stand at the top
     */
    public XmlStreamIterator(final @NotNull InputStream inputStream, final @NotNull Class<T> type, final boolean skipRoot)
            throws XMLStreamException, JAXBException {
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        this.reader = factory.createXMLStreamReader(inputStream);
        this.unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
        this.type = type;
        this.skipRoot = skipRoot;
    }

    /**
     * Moves to the start of the next element.
     *
     * @return false at the end of the file, or of the root element's children
     */
    public boolean hasNext() throws XMLStreamException {
        if (skipRoot && !rootSkipped) {
            if (!nextStartElement()) {
                return false;
            }
            rootSkipped = true;
            reader.next();
        }
        return reader.getEventType() == XMLStreamConstants.START_ELEMENT || nextStartElement();
    }

    /**
     * Reads the element the reader stands at.
     */
    public @NotNull T next() throws XMLStreamException, JAXBException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return unmarshaller.unmarshal(reader, type).getValue();
    }

    public void close() throws XMLStreamException {
        reader.close();
    }

    /**
     * Skips to the next start element; stops at the end of the document or, below the root, at
     * the root's end tag (each element before it was read as a whole).
     */
    private boolean nextStartElement() throws XMLStreamException {
        while (reader.hasNext()) {
            final int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                return true;
            }
            if (event == XMLStreamConstants.END_ELEMENT && rootSkipped) {
                return false;
            }
        }
        return false;
    }
}
