/*
 * Lists sites by name, with their distance in kilometres, and highlights the row whose name
 * matches the public nameSelected field, ignoring case. Each getView call recycles or inflates a
 * row, sets its background from that comparison, and then fills in the name and a two-decimal
 * distance.
 */
package com.calnolix.mylockenforesb.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.objects.Site;

import java.util.List;

public class LocationSiteAdapter extends ArrayAdapter<Site> {

    /**
     * Starts empty, so no row matches until the caller assigns a selected name and the list is
     * redrawn.
     */
    public String nameSelected = "";

    public LocationSiteAdapter(Context context, int layoutResourceId, List<Site> sites) {
        super(context, layoutResourceId, sites);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.location_site_adapter, parent, false);
        }
        if (!getItem(position).getName().equalsIgnoreCase(nameSelected)) {
            convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.menu_item_background));
        }
        TextView siteNameTextView = convertView.findViewById(R.id.adapter_site);
        TextView siteDistanceTextView = convertView.findViewById(R.id.adapter_distance);

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        siteNameTextView.setTypeface(typeface);
        siteDistanceTextView.setTypeface(typeface);

        Site site = getItem(position);

        if (site != null) {
            siteNameTextView.setText(site.getName());
        }
        // A null site falls back to "0" and shows as "0.00 km". A distance string such as "12.3"
        // shows as "12.30 km".
        final String distance = String.format("%.2f", Double.parseDouble(site != null ? site.getDistance() : "0"));
        siteDistanceTextView.setText(distance + " km");

        return convertView;
    }

}
