/*
 * Serializable holder for a phone number, a logged-in flag kept as an int and a profile number,
 * all set together by the constructor and changed later through setters.
 */
package com.calnolix.mylockenforesb.objects;

import java.io.Serializable;

public class User implements Serializable {

    public User(String phone, int  logged, int profile){
        this.phone = phone;
        this.logged = logged;
        this.profile = profile;
    }

    /**
     * These initial values are always overwritten, because field initializers run before the
     * constructor body assigns the arguments.
     */
    private String phone = "";
    private int logged = 0;
    private int profile;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getLogged() {
        return logged;
    }

    public void setLogged(int logged) {
        this.logged = logged;
    }

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }
}
