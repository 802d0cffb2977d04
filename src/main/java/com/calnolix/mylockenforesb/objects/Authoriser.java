/*
 * Holds one authoriser read from a server JSON object. The constructor copies the name, distance,
 * latitude and longitude once, and the getters return them unchanged. These values stay as the
 * text the server sent, so callers must parse the distance and coordinates themselves.
 */
package com.calnolix.mylockenforesb.objects;

import com.calnolix.mylockenforesb.utils.Constants;

import org.json.JSONObject;

/**
 * A key programmer (authoriser) from the server's JSON; missing text fields read as "".
 */
public class Authoriser {

    private String name;
    private String distance;
    private String latitude;
    private String longitude;

    public Authoriser(JSONObject json) {
        name = json.optString(Constants.kAuthName);
        distance = json.optString(Constants.kAuthDistance);
        latitude = json.optString(Constants.kAuthLat);
        longitude = json.optString(Constants.kAuthLon);
    }

    public String getName() {
        return name;
    }

    public String getDistance() {
        return distance;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
