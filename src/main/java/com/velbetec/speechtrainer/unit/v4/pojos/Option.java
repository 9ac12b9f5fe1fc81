package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.io.Serializable;

/**
 * The answers offered for the placeholder "_id" of a template or a section, as comma-separated
 * text; the first value is the correct one.
 */
@Root(name = "Option")
public class Option implements Serializable {

    @Attribute(name = "id")
    private int id;

    @Text
    private String text;

    private String correctOption;

    public int getId() {
        return id;
    }

    public String[] getValues() {
        String[] values = text.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    public void initOptions() {
        if (correctOption == null) {
            correctOption = getValues()[0];
        }
    }

    public String getCorrectOption() {
        return correctOption;
    }
}
