package com.hivemq.backup.imports.entity;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A user property of a message in a backup file; name and value are Base64 encoded there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserPropertyFromXML {

    @XmlElement(name = "name")
    private @Nullable String name;

    @XmlElement(name = "value")
    private @Nullable String value;

    UserPropertyFromXML() {
    }

    public UserPropertyFromXML(final @Nullable String name, final @Nullable String value) {
        this.name = name;
        this.value = value;
    }

    public @Nullable String getNameDecoded() {
        return Base64Text.text(name);
    }

    public @Nullable String getValueDecoded() {
        return Base64Text.text(value);
    }
}
