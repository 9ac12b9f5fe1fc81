package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.List;

/**
 * The metadata of one unit, as the repository keeps it.
 */
public class Unit {

    public final long id;
    public final String name;
    public final String posterUrl;
    public final String type;
    public final String level;
    public final int unitSize;
    public final boolean free;
    public final int sortOrder;
    public final String stripImageUrl;
    public final List<Category> categories;

    public Unit(long id, String name, String posterUrl, String type, String level, int unitSize,
                boolean free, int sortOrder, String stripImageUrl, List<Category> categories) {
        this.id = id;
        this.name = name;
        this.posterUrl = posterUrl;
        this.type = type;
        this.level = level;
        this.unitSize = unitSize;
        this.free = free;
        this.sortOrder = sortOrder;
        this.stripImageUrl = stripImageUrl;
        this.categories = categories;
    }
}
