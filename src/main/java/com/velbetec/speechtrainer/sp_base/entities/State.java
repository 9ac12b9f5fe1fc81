package com.velbetec.speechtrainer.sp_base.entities;

/**
 * What a banner shows in one of its states: a title over a background image, with an icon
 * (JSON: {"title": "...", "backgroundImageUrl": "...", "iconImageUrl": "..."}).
 */
public class State {

    private String title;
    private String backgroundImageUrl;
    private String iconImageUrl;

    public String getTitle() {
        return title;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }
}
