/*
 * Simple XML mapping of one quiz answer with an optional image and an optional answer text ID.
 */
package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Answer")
public class Answer {
    @Attribute(name = "image", required = false)
    private String image;

    @Attribute(name = "answerTextId", required = false)
    private Integer textId;

    public String getImage() {
        return image;
    }

    public Integer getTextId() {
        return textId;
    }

    /**
     * Compares only the fields set on this answer. With image "a.png" and a null text ID, any
     * Answer with that image is equal whatever its text ID; with both fields null, every Answer is
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retVal = false;
        if(obj instanceof Answer)
        {
            Answer o = (Answer)obj;

            retVal = true;

            if (getImage() != null) {
                retVal = retVal && getImage().equals(o.getImage());
            }
            if(getTextId() != null)
            {
                retVal = retVal && getTextId().equals(o.getTextId());
            }
        }
        return retVal;
    }
}
