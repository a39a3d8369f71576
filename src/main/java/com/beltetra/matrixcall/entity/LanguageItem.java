/*
 * Mutable row model for the language list: a display name plus a selected flag, with no behaviour
 * of its own.
 */
package com.beltetra.matrixcall.entity;

/**
 * One row of the language list.
 */
public class LanguageItem {
    private String language_name;
    private boolean selected;

    public String getLanguage_name() {
        return language_name;
    }

    public void setLanguage_name(String language_name) {
        this.language_name = language_name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
