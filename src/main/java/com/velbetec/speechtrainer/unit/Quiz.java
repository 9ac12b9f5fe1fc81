/*
 * Simple XML mapping of a Quiz element to its inline Question list, which stays null when no
 * questions are present.
 */
package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

@Root(name = "Quiz")
public class Quiz {
    @ElementList(required = false, inline = true)
    private List<Question> questions;

    public List<Question> getQuestions() {
        return questions;
    }
}
