/*
 * Immutable row model for the settings list that holds only the display text; SettingsActivity
 * builds one per settings_items entry.
 */
package com.beltetra.matrixcall.entity;

/**
 * One row of the settings list.
 */
public class SettingItem {
    private final String setting_name;

    public SettingItem(String setting_name) {
        this.setting_name = setting_name;
    }

    public String getSetting_name() {
        return setting_name;
    }
}
