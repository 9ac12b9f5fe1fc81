package com.velbetec.speechtrainer.unit.v4.pojos;

import org.simpleframework.xml.Attribute;

import java.io.Serializable;

/**
 * One step of an activity task: a resource page, a listening, a quiz or a completion exercise.
 */
public abstract class Element implements Serializable {

    @Attribute(name = "id", required = false)
    private int id;

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }
}
