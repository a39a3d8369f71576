/*
 * Contact or member model. The JSON constructor maps realname to username and phone_number to
 * telephone, and it needs all four keys present. The no-argument constructor leaves every field
 * null for callers such as the contact import, which fill it through setters.
 */
package com.beltetra.matrixcall.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact or channel member as the server sends it: id, realname, phone_number and extra.
 */
public class User {
    private String id;
    private String username;
    private String telephone;
    private String extra;

    /**
     * id has no setter, so a User built this way keeps a null id.
     */
    public User() {
    }

    public User(JSONObject json) throws JSONException {
        id = json.getString("id");
        username = json.getString("realname");
        telephone = json.getString("phone_number");
        extra = json.getString("extra");
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
