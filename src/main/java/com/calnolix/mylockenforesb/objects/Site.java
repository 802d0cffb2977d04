/*
 * Holds one site read from a server JSON object, with its location, its distance and the safety
 * and access details shown for it. The constructor copies each field once from its Constants key.
 * Only the id can change afterwards, through setId, and every value except the id stays the text
 * the server sent.
 */
package com.calnolix.mylockenforesb.objects;

import com.calnolix.mylockenforesb.utils.Constants;

import org.json.JSONObject;

/**
 * A site from the server's JSON; missing text fields read as "", a missing id as 0.
 */
public class Site {

    private int id;
    private String name;
    /**
     * Coordinates are kept as text; a missing one reads as an empty string, and Double.parseDouble
     * throws on an empty string.
     */
    private String lat;
    private String lon;
    private String distance;
    private String safety;
    private String address;
    private String cabin;
    private String mewp;
    private String structureT;
    private String structureH;
    private String fall;
    private String local;
    private String climb;
    private String comments;

    /**
     * optInt also accepts a number sent as text, such as "12", and falls back to 0 when the key is
     * absent or its value is not a number.
     */
    public Site(JSONObject json) {
        id = json.optInt(Constants.kSiteId);
        name = json.optString(Constants.kSiteName);
        lat = json.optString(Constants.kSiteLat);
        lon = json.optString(Constants.kSiteLon);
        distance = json.optString(Constants.kSiteDistance);
        safety = json.optString(Constants.kSiteSafety);
        address = json.optString(Constants.kSiteAddress);
        cabin = json.optString(Constants.kSiteCabin);
        mewp = json.optString(Constants.kSiteMewp);
        // structureT takes the value under kSiteType, and structureH takes the value under
        // kSiteHeight.
        structureT = json.optString(Constants.kSiteType);
        structureH = json.optString(Constants.kSiteHeight);
        fall = json.optString(Constants.kSiteFall);
        local = json.optString(Constants.kSiteLocal);
        climb = json.optString(Constants.kSiteClimb);
        // comments takes the value under kSiteGeneral.
        comments = json.optString(Constants.kSiteGeneral);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getDistance() {
        return distance;
    }

    public String getSafety() {
        return safety;
    }

    public String getAddress() {
        return address;
    }

    public String getCabin() {
        return cabin;
    }

    public String getMewp() {
        return mewp;
    }

    public String getStructureT() {
        return structureT;
    }

    public String getStructureH() {
        return structureH;
    }

    public String getFall() {
        return fall;
    }

    public String getLocal() {
        return local;
    }

    public String getClimb() {
        return climb;
    }

    public String getComments() {
        return comments;
    }
}
