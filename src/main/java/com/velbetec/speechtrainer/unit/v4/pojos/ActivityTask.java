package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * One task of a unit's menu: its elements, done in order and numbered from 1.
 */
@Root(name = "ActivityTask")
public class ActivityTask {

    @Attribute(name = "id")
    private int id;

    @Attribute(name = "title", required = false)
    private String title;

    @ElementListUnion({
            @ElementList(entry = "Resource", inline = true, type = ResourceElement.class),
            @ElementList(entry = "Listen", inline = true, type = ListenElement.class),
            @ElementList(entry = "Quiz", inline = true, type = QuizElement.class),
            @ElementList(entry = "CompleteLetters", inline = true, type = CompleteLetters.class),
            @ElementList(entry = "CompleteWords", inline = true, type = CompleteWords.class)
    })
    private List<Element> elements;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Numbers the elements 1, 2, ... in the order the task lists them. */
    public void normalizeActivityTask() {
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).setId(i + 1);
        }
    }

    /** The element with that number, or null past the last. */
    public Element getElement(int id) {
        return id >= 1 && id <= elements.size() ? elements.get(id - 1) : null;
    }
}
