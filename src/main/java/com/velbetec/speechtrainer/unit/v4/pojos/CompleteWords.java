/*
 * Maps a fill-in exercise of templates whose placeholders take values from a shared option list,
 * with an optional time limit, submit flag and media. init passes the options to every template.
 * The question count and the dialog check are derived from the templates.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Templates (pages, or the turns of a dialog when they name roles) whose placeholders are filled
 * from the options.
 */
@Root(name = "CompleteWords")
public class CompleteWords extends Element {

    @Attribute(name = "timed", required = false)
    private Integer time;

    /**
     * A missing attribute leaves this false.
     */
    @Attribute(name = "submit", required = false)
    private boolean submit;

    @ElementList(inline = true)
    private List<Template> templates;

    @ElementList(inline = true)
    private List<Option> options;

    @ElementList(required = false, inline = true)
    private List<Media> media;

    /**
     * Each template receives the same options list.
     */
    public void init() {
        for (Template template : templates) {
            template.init(options);
        }
    }

    /**
     * Sums the count each template reports; for example, templates with 3 and 2 questions give 5.
     */
    public int getQuestionsNumberInQuiz() {
        int count = 0;
        for (Template template : templates) {
            count += template.getQuestionsInTemplate();
        }
        return count;
    }

    public boolean isTimed() {
        return time != null;
    }

    public int getTime() {
        return time != null ? time : -1;
    }

    public boolean isSubmit() {
        return submit;
    }

    /** A dialog: its templates are the turns of named roles. */
    public boolean isDialogType() {
        // Decided by the first template alone. An empty template list would throw
        // IndexOutOfBoundsException here.
        return templates.get(0).getRole() != null;
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public List<Option> getOptions() {
        return options;
    }

    public List<Media> getMedia() {
        return media;
    }
}
