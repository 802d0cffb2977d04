package com.calnolix.mylockenforesb.objects;

import com.calnolix.mylockenforesb.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A county from the server's JSON with its sites; getSites() is the list itself, so sorting it
 * sorts the county.
 */
public class County {

    private String name;
    private List<Site> sites = new ArrayList<>();

    public County(JSONObject json) {
        name = json.optString(Constants.kSiteCountyName);
        // optJSONArray gives null for a missing or non-array value; the county then has an empty
        // site list.
        JSONArray array = json.optJSONArray(Constants.kSitesByCounty);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                sites.add(new Site(array.optJSONObject(i)));
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<Site> getSites() {
        return sites;
    }
}
