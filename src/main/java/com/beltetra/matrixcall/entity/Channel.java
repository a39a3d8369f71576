/*
 * Holds one talk slot's state parsed from server JSON. setData is the only writer, and it always
 * clears all four fields before filling them.
 */
package com.beltetra.matrixcall.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One talk slot. A null id (and null member lists) means the slot is empty. members holds the
 * members' phone numbers and perfect_members the members themselves, in the same order.
 */
public class Channel {
    private String id;
    private String title;
    private List<String> members;
    private ArrayList<User> perfect_members;

    /**
     * Fills the slot from the server's JSON (id, title, members as an array of users); null clears
     * it.
     */
    public void setData(JSONObject json) throws JSONException {
        // Clearing first means a null argument leaves every field null. A JSONException thrown
        // part-way leaves only the fields that were read before it.
        id = null;
        title = null;
        members = null;
        perfect_members = null;
        if (json == null) return;

        id = json.getString("id");
        title = json.getString("title");
        members = new ArrayList<>();
        perfect_members = new ArrayList<>();
        JSONArray array = json.getJSONArray("members");
        for (int i = 0; i < array.length(); i++) {
            // Each member is added to both lists in the same step, so members.get(i) always equals
            // perfect_members.get(i).getTelephone().
            User user = new User(array.getJSONObject(i));
            perfect_members.add(user);
            members.add(user.getTelephone());
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the list itself, not a copy, and returns null while the slot is empty.
     */
    public List<String> getMembers() {
        return members;
    }

    public ArrayList<User> getPerfect_members() {
        return perfect_members;
    }
}
