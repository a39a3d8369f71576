/*
 * Immutable value for one contact-us row. CallMeActivity builds one from entry i of each of its
 * five string arrays and passes the list to OurInfoListAdapter.
 */
package com.beltetra.matrixcall.entity;

/**
 * One contact entry of the contact-us screen.
 */
public class OurInfoItem {
    private final String title;
    private final String country;
    private final String phone;
    private final String website;
    private final String email;

    public OurInfoItem(String title, String country, String phone, String website, String email) {
        this.title = title;
        this.country = country;
        this.phone = phone;
        this.website = website;
        this.email = email;
    }

    public String getTitle() {
        return title;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }
}
