package com.dalvorix.dutytracker.models;

/**
 * The signed-in account, as the server returns it and PrefsManager stores it.
 */
public class User {

    private int id;
    private String name;
    private String email;
    private String phone;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
}
