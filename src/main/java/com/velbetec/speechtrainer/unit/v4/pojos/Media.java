package com.velbetec.speechtrainer.unit.v4.pojos;

import com.velbetec.speechtrainer.unit.media.MediaType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A media file of a unit, by its path in the unit's folder; its role tells where a dialog uses it,
 * and a reference medium is shown beside the questions.
 */
@Root(name = "Media")
public class Media implements Serializable {

    @Attribute(name = "type")
    private MediaType type;

    @Attribute(name = "src")
    private String source;

    @Attribute(name = "role", required = false)
    private String role;

    @Attribute(name = "reference", required = false)
    private boolean reference;

    public MediaType getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getRole() {
        return role;
    }

    public boolean isImage() {
        return type == MediaType.IMAGE;
    }

    public boolean hasReferenceProperty() {
        return reference;
    }
}
