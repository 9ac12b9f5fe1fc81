/*
 * Holds one category's descriptive fields, set one at a time through setters, and a list of units
 * that callers fill through the live list getUnits returns. The position lookups and getLevel all
 * read that list, so their answers follow its current order. Equality and hash code use only the
 * id, so two instances with the same id but different names or units are equal and collide in sets
 * and maps.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.Unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of units, as the units metadata and the repository describe it. UnitManager fills its
 * units, in their sort order.
 */
public class Category implements Serializable {

    /**
     * Must not be null when the category is compared or hashed, because equals and hashCode call
     * methods on it.
     */
    private final Long id;
    private String tabName;
    private String name;
    private String description;
    private String imageUrl;
    private String imageUrlV4;
    private String imageUrlV4Small;
    private int minLevel;
    private int maxLevel;
    private int unlockedUnits;
    private int freeUnitCount;
    private String color;
    private int orderIndex;
    /**
     * Starts empty and is handed out live by getUnits, so callers add units here directly. Until
     * then getLevel returns null and both index lookups return -1.
     */
    private final List<Unit> units = new ArrayList<>();

    public Category(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public List<Unit> getUnits() {
        return units;
    }

    /** The position of the unit in this category, or -1. */
    public int indexOf(Unit unit) {
        return units.indexOf(unit);
    }

    /**
     * Scans from the front and returns the first position whose unit id matches, or -1 when none
     * does. It matches by id, while indexOf uses the list's equals-based search.
     */
    public int indexOfUnit(long unitId) {
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).id == unitId) {
                return i;
            }
        }
        return -1;
    }

    /** The level of the category's first unit, such as "Beginner". */
    public String getLevel() {
        // Returns null rather than throwing when no units have been added yet.
        return units.isEmpty() ? null : units.get(0).level;
    }

    public String getTabName() { return tabName; }
    public void setTabName(String tabName) { this.tabName = tabName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getImageUrlV4() { return imageUrlV4; }
    public void setImageUrlV4(String imageUrlV4) { this.imageUrlV4 = imageUrlV4; }
    public String getImageUrlV4Small() { return imageUrlV4Small; }
    public void setImageUrlV4Small(String imageUrlV4Small) { this.imageUrlV4Small = imageUrlV4Small; }
    public int getMinLevel() { return minLevel; }
    public void setMinLevel(int minLevel) { this.minLevel = minLevel; }
    public int getMaxLevel() { return maxLevel; }
    /**
     * The difficulty getters return the same two fields as the level range; there is no separate
     * difficulty value.
     */
    public int getMinDifficulty() { return minLevel; }
    public int getMaxDifficulty() { return maxLevel; }
    public void setMaxLevel(int maxLevel) { this.maxLevel = maxLevel; }
    public int getUnlockedUnits() { return unlockedUnits; }
    public void setUnlockedUnits(int unlockedUnits) { this.unlockedUnits = unlockedUnits; }
    public int getFreeUnitCount() { return freeUnitCount; }
    public void setFreeUnitCount(int freeUnitCount) { this.freeUnitCount = freeUnitCount; }
    /** A hex colour without '#'. */
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getOrderIndex() { return orderIndex; }
    public void setOrderIndex(int orderIndex) { this.orderIndex = orderIndex; }

    @Override
    public boolean equals(Object o) {
        // A null or foreign object fails the instanceof test and gives false. Every field but the
        // id is ignored.
        return o instanceof Category && id.equals(((Category) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
