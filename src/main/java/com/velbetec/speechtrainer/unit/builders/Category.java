package com.velbetec.speechtrainer.unit.builders;

/**
 * A category of units, as the repository keeps it.
 */
public class Category {

    private final Long id;
    private String tabName;
    private String displayName;
    private String description;
    private String imageUrl;
    private String imageUrlV4;
    private String imageUrlV4Small;
    private int startLevel;
    private int endLevel;
    private int unlockedUnits;
    private int freeUnits;
    private String color;
    private int orderIndex;

    public Category(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrlV4() {
        return imageUrlV4;
    }

    public void setImageUrlV4(String imageUrlV4) {
        this.imageUrlV4 = imageUrlV4;
    }

    public String getImageUrlV4Small() {
        return imageUrlV4Small;
    }

    public void setImageUrlV4Small(String imageUrlV4Small) {
        this.imageUrlV4Small = imageUrlV4Small;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public void setEndLevel(int endLevel) {
        this.endLevel = endLevel;
    }

    public int getUnlockedUnits() {
        return unlockedUnits;
    }

    public void setUnlockedUnits(int unlockedUnits) {
        this.unlockedUnits = unlockedUnits;
    }

    public int getFreeUnits() {
        return freeUnits;
    }

    public void setFreeUnits(int freeUnits) {
        this.freeUnits = freeUnits;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }
}
