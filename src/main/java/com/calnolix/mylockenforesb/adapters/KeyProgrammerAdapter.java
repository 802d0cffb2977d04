/*
 * Lists authorisers by name, with their distance in kilometres, using the location_site_adapter
 * row layout. The public nameSelected field chooses which row is highlighted. getView compares
 * each item's name with it, ignoring case, and gives the matching row the menu_item_background
 * colour and every other row a transparent one.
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
import com.calnolix.mylockenforesb.objects.Authoriser;

import java.util.List;

public class KeyProgrammerAdapter extends ArrayAdapter<Authoriser> {

    /**
     * Starts empty, so no row is highlighted until the caller assigns a name and the list is
     * redrawn.
     */
    public String nameSelected = "";

    public KeyProgrammerAdapter(Context context, int layoutResourceId, List<Authoriser> authorisers) {
        super(context, layoutResourceId, authorisers);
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

        Authoriser authoriser = getItem(position);

        siteNameTextView.setText(authoriser.getName());

        // The distance arrives as a string and is rounded to two decimals, so "3.456" becomes
        // "3.46". String.format uses the default locale, so the separator may be a comma.
        final String distance = String.format("%.2f", Double.parseDouble(authoriser.getDistance()));
        siteDistanceTextView.setText(distance + " km");

        return convertView;
    }

}
