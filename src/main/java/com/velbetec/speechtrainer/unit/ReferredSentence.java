package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A sentence of a unit in which a vocabulary word is used.
 */
@Root(name = "ReferredSentence")
public class ReferredSentence {

    @Attribute(name = "unit", required = false)
    private long unitId;

    @Attribute(name = "sentenceStringId")
    private int stringId;
}
