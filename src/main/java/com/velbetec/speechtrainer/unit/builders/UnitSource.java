package com.velbetec.speechtrainer.unit.builders;

/**
 * One file of a unit's folder that a loader reads, by its name.
 */
public abstract class UnitSource {

    private final String name;
    private String data;

    public UnitSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The path of the file, once the loader has placed the source in the unit's folder. */
    public String getData() {
        return data;
    }

    void setData(String data) {
        this.data = data;
    }
}
