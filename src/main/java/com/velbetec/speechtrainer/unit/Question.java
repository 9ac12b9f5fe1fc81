/*
 * Simple XML mapping of a quiz question, with its inline answers and optional image, ID, sentence
 * reference and string ID.
 */
package com.velbetec.speechtrainer.unit;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Root(name = "Question")
public class Question {
    @ElementList(required = false, inline = true)
    private List<Answer> answers;
    @Attribute(name = "image", required = false)
    private String image;
    /**
     * Optional int attributes stay 0 when absent.
     */
    @Attribute(name = "questionId", required = false)
    private int id;
    @Attribute(name = "aboutSentenceId", required = false)
    private int aboutSentenceId;
    @Attribute(name = "questionStringId", required = false)
    private int stringId;

    public List<Answer> getAnswers() {
        return answers;
    }

    public int getStringId()
    {
        return stringId;
    }
    /**
     * Returns a new shuffled copy, so the stored order is untouched. A missing answer list gives
     * an empty list here, while getAnswers returns null.
     */
    public List<Answer> getShuffledAnswers(){
        List<Answer> answerList = new ArrayList<Answer>();
        if(answers == null)
            return answerList;
        for(Answer answer : answers)
            answerList.add(answer);

        Collections.shuffle(answerList);
        return answerList;
    }
}
