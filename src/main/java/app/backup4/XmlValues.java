/*
 * Static helpers that read one scalar value from a StAX reader positioned just before an element's
 * content. Each content read advances the reader by exactly one event through isEmptyElement. If
 * that event is not CHARACTERS, the element counts as empty; otherwise only that event's text is
 * used and the reader is left on it. Text that fails to parse becomes null rather than an
 * exception, so only XMLStreamException from advancing escapes.
 */
package app.backup4;

import backup2.XmlWriters;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlValues {
    private static final Logger log = LoggerFactory.getLogger(XmlValues.class);

    public static @Nullable Boolean readBoolean(final @NotNull XMLStreamReader reader) throws XMLStreamException {
        if (isEmptyElement(reader)) {
            return null;
        }

        final String text = reader.getText();
        // Case-insensitive exact match: TRUE parses to true, but text with surrounding spaces or a
        // word such as yes gives null.
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }

        return null;
    }

    public static @Nullable String readText(final @NotNull XMLStreamReader reader) throws XMLStreamException {
        return readTextOrDefault(reader, null);
    }

    /**
     * The default is returned only for an empty element; present text, even whitespace, is
     * returned as is.
     */
    public static @Nullable String readTextOrDefault(final @NotNull XMLStreamReader reader, final @Nullable String defaultValue) throws XMLStreamException {
        if (isEmptyElement(reader)) {
            return defaultValue;
        }
        return reader.getText();
    }

    public static @Nullable Integer readInteger(final @NotNull XMLStreamReader reader) throws XMLStreamException {
        if (isEmptyElement(reader)) {
            return null;
        }
        try {
            // Out-of-range text such as 3000000000 also throws NumberFormatException and so yields
            // null.
            return Integer.parseInt(reader.getText());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public static @Nullable Long readLong(final @NotNull XMLStreamReader reader) throws XMLStreamException {
        if (isEmptyElement(reader)) {
            return null;
        }
        try {
            return Long.parseLong(reader.getText());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    public static byte @Nullable [] readBase64(final @NotNull XMLStreamReader reader) throws XMLStreamException {
        if (isEmptyElement(reader)) {
            return null;
        }
        try {
            return XmlWriters.BASE64.decode(reader.getText());
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Differs from readBase64 only on an empty element, which yields a zero-length array;
     * undecodable text still yields null.
     */
    public static byte @Nullable [] readBase64OrEmpty(final @NotNull XMLStreamReader reader) throws XMLStreamException {
        if (isEmptyElement(reader)) {
            return new byte[0];
        }
        try {
            return XmlWriters.BASE64.decode(reader.getText());
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Reads the attribute without a namespace and without advancing the reader; missing or
     * non-numeric values give null, and the latter is logged at debug level.
     */
    public static @Nullable Long readLongAttribute(final @NotNull XMLStreamReader reader, final @NotNull String attributeName) {
        final String attributeString = reader.getAttributeValue(null, attributeName);
        if (attributeString != null) {
            try {
                return Long.parseLong(attributeString);
            } catch (final NumberFormatException e) {
                log.debug("Could not parse '{}' attribute since it is no number: {}", attributeName, attributeString);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A missing attribute gives null, but a present unparsable one gives Long.MAX_VALUE, so abc
     * reads as Long.MAX_VALUE.
     */
    public static @Nullable Long readLongAttributeOrMax(final @NotNull XMLStreamReader reader, final @NotNull String attributeName) {
        final String attributeString = reader.getAttributeValue(null, attributeName);
        if (attributeString != null) {
            try {
                return Long.parseLong(attributeString);
            } catch (final NumberFormatException e) {
                log.debug("Could not parse '{}' attribute since it is no number: {}", attributeName, attributeString);
                return Long.MAX_VALUE;
            }
        } else {
            return null;
        }
    }

    /**
     * With no events left, the element is treated as empty. Example: for <a/> or <a></a> the next
     * event is END_ELEMENT, so callers get their empty-case result.
     */
    private static boolean isEmptyElement(final @NotNull XMLStreamReader reader) throws XMLStreamException {
        if (!reader.hasNext()) {
            return true;
        }
        reader.next();

        return reader.getEventType() != XMLStreamConstants.CHARACTERS;
    }
}
