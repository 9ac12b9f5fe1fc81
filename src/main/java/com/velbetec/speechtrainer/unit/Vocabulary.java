/*
 * Simple XML mapping of a Vocabulary element to its inline Word list, which stays null when there
 * are no words.
 */
package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "Vocabulary")
public class Vocabulary {
    @ElementList(required = false, inline = true)
    private List<Word> words;

    public List<Word> getWords() {
        return words;
    }
}
