/*
 * Maps an XML exercise of sections, each with a word to be completed letter by letter, plus an
 * optional time limit. The per-section answers the user gives are kept in a transient map that is
 * not read from XML and is created on first use.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sections whose missing word is built letter by letter.
 */
@Root(name = "CompleteLetters")
public class CompleteLetters extends Element {

    /**
     * Left null when the attribute is absent, which isTimed reports as untimed and getTime as -1.
     */
    @Attribute(name = "timed", required = false)
    private Integer time;

    @ElementList(inline = true)
    private List<Section> sections;

    /**
     * Transient, so it is null until the first addResult creates it. A second result for the same
     * section replaces the first.
     */
    private transient Map<Integer, SectionResult> results;

    public List<Section> getSections() {
        return sections;
    }

    public boolean isTimed() {
        return time != null;
    }

    public int getTime() {
        return time != null ? time : -1;
    }

    /**
     * Linear search by section id that returns the first match or null.
     */
    public Section getSectionById(int id) {
        for (Section section : sections) {
            if (section.getId() == id) {
                return section;
            }
        }
        return null;
    }

    public void addResult(int sectionId, String correctWord, String typed) {
        if (results == null) {
            results = new HashMap<>();
        }
        results.put(sectionId, new SectionResult(correctWord, typed));
    }

    public SectionResult getResult(int sectionId) {
        return results == null ? null : results.get(sectionId);
    }
}
