/*
 * Simple XML mapping of a vocabulary word with required id and text attributes, an optional
 * picture, description and tip word, and optional inline lists of referred sentences, tips and
 * questions.
 */
package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "Word")
public class Word {
    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getPicture() {
        return picture;
    }

    @ElementList(required = false, inline = true)
    List<ReferredSentence> referredSentence;

    @Attribute(name = "id")
    private int id;
    /**
     * Returns a fresh empty list when none were parsed, so callers can iterate without a null
     * check; adding to that empty list does not change the word.
     */
    public List<ReferredSentence> getReferredSentences() {
        if(referredSentence == null)
            return new ArrayList<ReferredSentence>();
        else
            return referredSentence;
    }

    @Attribute(name = "text")
    private String text;

    public String getText() {
        return text;
    }

    @Attribute(name = "picture", required = false)
    private String picture;

    /**
     * Description and TipWord are child elements, not attributes, and stay null when absent.
     */
    @Element(name = "Description", required = false)
    private String description;

    @Element(name = "TipWord", required = false)
    private String tipWord;

    @ElementList(required = false, inline = true)
    private List<Tip> tips;

    @ElementList(required = false, inline = true)
    private List<Question> questions;
}
