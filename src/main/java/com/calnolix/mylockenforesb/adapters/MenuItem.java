/*
 * Defines the main menu entries, each pairing a string resource for its label with a drawable
 * resource for its icon. The getters resolve these IDs against a Context at call time, so labels
 * follow that context's current locale and resources.
 */
package com.calnolix.mylockenforesb.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.calnolix.mylockenforesb.R;

public enum MenuItem {

    SITE_LOGIN(R.string.site_login, R.drawable.ic_site_login),
    KEY_EXPIRATION(R.string.key_expiration, R.drawable.ic_key_expiration),
    SITE_LOCATION(R.string.site_location, R.drawable.ic_site_finder),
    SITE_INFO(R.string.site_info, R.drawable.ic_site_info),
    KEY_PROGRAMMER_LOCATION(R.string.key_programmer_location, R.drawable.ic_pd_finder),
    REPORT_HAZARD(R.string.report_hazard, R.drawable.ic_report_hazard);

    private int resourceName;
    private int resourcePicture;

    MenuItem(int resourceName, int resourcePicture) {
        this.resourceName = resourceName;
        this.resourcePicture = resourcePicture;
    }

    public String getName(Context context) {
        return context.getResources().getString(resourceName);
    }

    public Drawable getResourcePicture(Context context) {
        return context.getResources().getDrawable(resourcePicture);
    }

}
