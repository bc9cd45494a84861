/*
 * Static helpers that write values as single XML elements to an XMLStreamWriter. Each element sits
 * on its own line, starts with four spaces per indent level and ends with a newline. Null values
 * produce no output at all, so optional fields simply disappear. Strings can be written either as
 * plain text or Base64-encoded from UTF-8, and byte arrays are always Base64-encoded. User
 * properties and subscription identifiers are wrapped in container elements, with their children
 * written one level deeper. The writer must already be positioned inside an open document.
 */
package backup2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;

import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper methods to write mqtt elements to xml events
 */
public class XmlWriters {

    private XmlWriters() {
        //prevent instantiation
    }

    /**
     * Standard Base64 alphabet with padding; writeEncodedElement and writeBytesElement both use
     * it.
     */
    public static final BaseEncoding BASE64 = BaseEncoding.base64();
    /**
     * The only characters hasInvalidChars accepts; any character outside this string counts as
     * invalid.
     */
    public static final String ALPHABET = "01234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_=!/\\'.,?()[]{}%$§*+\"'#@€`´";

    /**
     * Returns before writing indentation when the value is null, so nothing is left behind; an
     * empty string still produces an empty element. writeCharacters escapes markup characters such
     * as < and &.
     */
    public static void writeStringElement(final @NotNull XMLStreamWriter writer, final @Nullable String value, final @NotNull String name, int indent) throws XMLStreamException {
        if (value == null) {
            return;
        }
        writeIndent(writer, indent);
        writer.writeStartElement(name);
        writer.writeCharacters(value);
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * Encodes the UTF-8 bytes of the value as Base64, so the element text contains only Base64
     * characters whatever the input; for example "ab" is written as YWI=.
     */
    public static void writeEncodedElement(
            final @NotNull XMLStreamWriter writer,
            final @Nullable String value,
            final @NotNull String name, int indent) throws XMLStreamException {
        if (value == null) {
            return;
        }
        writeIndent(writer, indent);
        writer.writeStartElement(name);
        writer.writeCharacters(BASE64.encode(value.getBytes(StandardCharsets.UTF_8)));
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * The text is the number's toString, so Integer 5 becomes 5 and Double 1.5 becomes 1.5.
     */
    public static void writeNumberElement(
            final @NotNull XMLStreamWriter writer,
            final @Nullable Number value, final @NotNull String name, int indent) throws XMLStreamException {
        if (value == null) {
            return;
        }
        writeIndent(writer, indent);
        writer.writeStartElement(name);
        writer.writeCharacters(String.valueOf(value));
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * Has no null check because the value is primitive; the element always contains true or false.
     */
    public static void writeBooleanElement(final @NotNull XMLStreamWriter writer, final boolean value, final @NotNull String name, int indent) throws XMLStreamException {
        writeIndent(writer, indent);
        writer.writeStartElement(name);
        writer.writeCharacters(String.valueOf(value));
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * An empty array still writes an empty element, because the Base64 encoding of zero bytes is
     * an empty string.
     */
    public static void writeBytesElement(final @NotNull XMLStreamWriter writer, final @Nullable byte[] value, final @NotNull String name, int indent) throws XMLStreamException {
        if (value == null) {
            return;
        }
        writeIndent(writer, indent);
        writer.writeStartElement(name);
        writer.writeCharacters(BASE64.encode(value));
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * Writes nothing for an empty property list. For example, with indent 1 the container starts
     * with 4 spaces, each user-property with 8, and its name and value children with 12. A
     * property with a null name or value omits only that child.
     */
    public static void writeUserProperties(final @NotNull XMLStreamWriter writer, final @NotNull UserProperties2 userProperties, int indent) throws XMLStreamException {
        if (userProperties.getProperties().size() <= 0) {
            return;
        }
        writeIndent(writer, indent);
        writer.writeStartElement("user-properties");
        writer.writeCharacters("\n");

        for (final UserProperty property : userProperties.getProperties()) {
            writeIndent(writer, indent + 1);
            writer.writeStartElement("user-property");
            writer.writeCharacters("\n");
            writeEncodedElement(writer, property.getName(), "name", indent + 2);
            writeEncodedElement(writer, property.getValue(), "value", indent + 2);
            // The children above each end with a newline, so the closing tag needs its own
            // indentation to line up with its opening tag.
            writeIndent(writer, indent + 1);
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }

        writeIndent(writer, indent);
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * Skips both a null array and an empty one; otherwise each identifier becomes a number element
     * one level deeper, so [3, 7] yields two subscription-identifier elements.
     */
    public static void writeSubscriptionIdentifiers(final @NotNull XMLStreamWriter writer, final @Nullable ImmutableIntArray subscriptionIdentifiers, int indent) throws XMLStreamException {
        if (subscriptionIdentifiers == null || subscriptionIdentifiers.length() <= 0) {
            return;
        }
        writeIndent(writer, indent);
        writer.writeStartElement("subscription-identifiers");
        writer.writeCharacters("\n");

        for (int i = 0; i < subscriptionIdentifiers.length(); i++) {
            writeNumberElement(writer, subscriptionIdentifiers.get(i), "subscription-identifier", indent + 1);
        }

        writeIndent(writer, indent);
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }

    /**
     * An indent of zero or less writes nothing.
     */
    public static void writeIndent(final @NotNull XMLStreamWriter writer, int indent) throws XMLStreamException {
        for (int i = 0; i < indent; i++) {
            writer.writeCharacters("    ");
        }
    }

    /**
     * Returns true when at least one character lies outside ALPHABET; an empty string has no such
     * character, so it returns false.
     */
    @VisibleForTesting
    public static boolean hasInvalidChars(final @NotNull String input) {
        return !StringUtils.containsOnly(input, ALPHABET);
    }
}
