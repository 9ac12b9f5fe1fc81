package org.tankus.flowengine.pojos;

import org.simpleframework.xml.Attribute;

import app.flow.extras.ExtraType;

/**
 * An intent extra a stage or transition puts: its key, its value as text ("@@name" refers to a
 * property of the definitions) and the type it is put as.
 */
public class Extra {

    @Attribute
    private String key;

    @Attribute
    private String value;

    @Attribute(required = false)
    private ExtraType type;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public ExtraType getType() {
        return type;
    }
}
