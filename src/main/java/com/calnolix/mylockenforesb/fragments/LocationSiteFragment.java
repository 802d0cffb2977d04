/*
 * Lets the user pick a site either from a county and site pair of spinners filled from the server,
 * or from a list of sites near the user, and opens the chosen site's coordinates in Google Maps.
 * Each onStart loads the stored user by the saved phone number and runs SitesByCountyTask. That
 * task fills counties, and the spinner callbacks then set the selected site's name and
 * coordinates. The locate button runs SitesByLocationTask with coordinates handed in through
 * fillLocationByUser, and that task fills the list adapter. Both tasks share the message field and
 * the fragment's user, so the county load has to run before any location query.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.SiteLocationActivity;
import com.calnolix.mylockenforesb.adapters.LocationSiteAdapter;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.objects.County;
import com.calnolix.mylockenforesb.objects.Site;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSiteFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Set by getSitesByCounty and set back to null by onPostExecute or onCancelled, so onDestroy
     * only cancels a task that has not finished.
     */
    private SitesByCountyTask mSitesByCountyTask = null;
    private SitesByLocationTask mSitesByLocationTask = null;
    /**
     * Replaced in doInBackground and sorted by name in onPostExecute. The spinner positions index
     * into this list, so countySelected is only valid while the list is unchanged.
     */
    private ArrayList<County> counties = new ArrayList<>();
    private Spinner spinner1, spinner2 ;
    private User user;
    private String message;
    /**
     * Index into counties, or -1 after the county spinner reports no selection.
     */
    private int countySelected = -1;
    /**
     * Holds a site id, not a spinner position, except for -1 when the site spinner has nothing
     * selected.
     */
    private int siteSelected = -1;
    private String latitude = "";
    private String longitude = "";
    /**
     * The user's own coordinates. Only fillLocationByUser sets them, and onClick checks them
     * before it starts a location query.
     */
    private String latitudeU = "";
    private String longitudeU = "";
    private String countyName = "";
    private String siteName = "";

    private LocationSiteAdapter adapter;
    /**
     * Results of the location query, sorted in place by distance and copied into adapter in the
     * same order. This lets a list position index straight into this list.
     */
    private ArrayList<Site> sites = new ArrayList<>();

    public static LocationSiteFragment newInstance() {
        return new LocationSiteFragment();
    }

    public LocationSiteFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location_site, container, false);

        spinner1 = view.findViewById(R.id.county_spinner);
        spinner1.setOnItemSelectedListener(this);

        spinner2 = view.findViewById(R.id.site_spinner);
        spinner2.setOnItemSelectedListener(this);

        ListView listView = view.findViewById(R.id.siteList);

        // Starts empty. Only SitesByLocationTask fills it, so the list shows nothing until a
        // location query succeeds.
        adapter = new LocationSiteAdapter(getActivity(), R.layout.location_site_adapter,new ArrayList<Site>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid here because sites and the adapter hold the same entries
                // in the same order. Setting nameSelected and refreshing lets the adapter mark the
                // chosen row.
                siteName = sites.get(position).getName();
                latitude = sites.get(position).getLat();
                longitude = sites.get(position).getLon();
                view.setSelected(true);
                adapter.nameSelected = siteName;
                adapter.notifyDataSetChanged();
            }
        });

        RelativeLayout goBttn = view.findViewById(R.id.goBttn);
        goBttn.setOnClickListener(this);

        RelativeLayout geoBttn = view.findViewById(R.id.geoBttn);
        geoBttn.setOnClickListener(this);

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still running would deliver its result to this fragment once it is gone.
        if (mSitesByCountyTask != null) {
            mSitesByCountyTask.cancel(true);
            mSitesByCountyTask.progessDialog.dismiss();
        }
        if (mSitesByLocationTask != null) {
            mSitesByLocationTask.cancel(true);
            mSitesByLocationTask.progessDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart, so returning to the fragment reloads counties and resets the
        // spinners.
        if(Utils.isThereConnection(getContext())) {
            getSitesByCounty();
        }else{
            Utils.noConnectionAlert(getContext());
        }
    }

    //Tasks:
    private void getSitesByCounty() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        UserDataSource data = new UserDataSource(getActivity());
        data.open();
        // The user is read from the local store by the phone number saved in default preferences.
        // Both tasks later read user.getPhone() on a background thread.
        this.user = data.getUser(settings.getString("phone", ""));
        data.close();

        mSitesByCountyTask = new SitesByCountyTask();
        mSitesByCountyTask.execute();
    }

    /**
     * fillId 0 rebuilds the county spinner from counties and selects the first site of the first
     * county. Any other value rebuilds the site spinner for countySelected. With no counties, or a
     * county with no sites, no site is chosen.
     */
    private void reloadSpinnerData (int fillId){

        ArrayAdapter<String> dataAdapter ;
        List<String> list = new ArrayList<String>();

        if(fillId == 0) {

            for (County item : counties) {
                list.add(item.getName());
            }
            dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.esb_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner1.setAdapter(dataAdapter);
            countySelected = 0;
            // For an empty result, countySelected is still 0, and siteName is cleared so the go
            // button reports that no site is chosen.
            if (counties.isEmpty() || counties.get(0).getSites().isEmpty()) {
                siteName = "";
                return;
            }
            latitude = counties.get(0).getSites().get(0).getLat();
            longitude = counties.get(0).getSites().get(0).getLon();
            siteName = counties.get(0).getSites().get(0).getName();

        }else{

            // Also rebuilds the site spinner. The latitude and longitude are not changed here;
            // they keep their earlier values until the site spinner reports a selection through
            // onItemSelected.
            for(Site item : counties.get(countySelected).getSites()) {
                list.add(item.getName());
            }
            dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.esb_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner2.setAdapter(dataAdapter);
            if (counties.get(countySelected).getSites().isEmpty()) {
                siteName = "";
                return;
            }
            // Stores the first site's id, not its position. The same happens in onItemSelected.
            siteSelected = counties.get(countySelected).getSites().get(0).getId();
            siteName = counties.get(countySelected).getSites().get(0).getName();

        }
    }

    //Handling Click
    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.goBttn:

                // An empty value in any of the three fields means no usable site was chosen,
                // either from the spinners or from the list.
                if(latitude.isEmpty() || longitude.isEmpty() || siteName.isEmpty()){
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR,getString(R.string.error_no_site_selected));
                }else{
                    // The query has the form geo:0,0?q=lat,lon(label), so the pin lands on the
                    // coordinates with siteName as its label. Spaces become '+'; other characters
                    // that would end the query (such as '&' or '#') are percent-encoded.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?z=10&q="+ latitude+","+longitude+ "(" + Uri.encode(siteName, " ").replace(" ","+") + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Setting the package limits resolution of the intent to the Google Maps app,
                    // not any app that handles geo URIs.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
                break;

            case R.id.geoBttn:

                if(Utils.isThereConnection(getContext())){
                    // Without user coordinates, the button only asks the hosting
                    // SiteLocationActivity to locate the user. A later press queries once
                    // fillLocationByUser has supplied the coordinates.
                    if(latitudeU.isEmpty() || longitudeU.isEmpty()){
                        ((SiteLocationActivity)getActivity()).locateUser();
                    }else{
                        getListByUserLocation(latitudeU,longitudeU);
                    }
                }else{
                    Utils.noConnectionAlert(getContext());
                }
                break;
        }

    }


    //Spinner
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing a county rebuilds the site spinner for that county. The site spinner's own
        // selection then sets siteName, siteSelected and the coordinates used by the go button.
        switch (parent.getId()) {

            case R.id.county_spinner:

                countySelected = position;
                countyName = counties.get(position).getName();
                reloadSpinnerData(1);
                break;

            case R.id.site_spinner:

                // position indexes the sites of the current county, which match the order of the
                // names reloadSpinnerData(1) put in the site spinner.
                siteSelected = counties.get(countySelected).getSites().get(position).getId();
                siteName = counties.get(countySelected).getSites().get(position).getName();
                latitude = counties.get(countySelected).getSites().get(position).getLat();
                longitude = counties.get(countySelected).getSites().get(position).getLon();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        switch (parent.getId()) {
            case R.id.county_spinner:

                countySelected = -1;
                break;

            case R.id.site_spinner:

                siteSelected = -1;
                break;
            default:
                break;
        }
    }

    //***************************************************************
    // Task by location
    //***************************************************************
    public void getListByUserLocation(String latitude,String longitude){

        // Relies on user having been loaded by getSitesByCounty, because doInBackground reads its
        // phone number.
        mSitesByLocationTask = new SitesByLocationTask(latitude,longitude);
        mSitesByLocationTask.execute((Void) null);

    }

    /**
     * Sends a LOCATION_FINDER request with the phone number and the given coordinates. It parses
     * the returned sites into the fragment's sites list on the background thread, then sorts them
     * by distance and shows them in the list on the main thread. A progress dialog is shown from
     * onPreExecute until the task finishes or is cancelled.
     */
    public class SitesByLocationTask extends AsyncTask<Void, Void, Boolean> {

        private String mLatitude;
        private String mLongitude;

        private ProgressDialog progessDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs them.
        private final String noSites = getString(R.string.site_no_array);
        private final String downloadError = getString(R.string.error_download_task);

        SitesByLocationTask(String latitude, String longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false unless a nonempty site array is parsed. Every other outcome leaves its
            // text in message for onPostExecute to show.
            Boolean res = false;
            MyCalnolixESBAPI api = new MyCalnolixESBAPI();

            String BASE_API = api.getBaseURL();

            api.initParams();
            api.addParam("cmd","LOCATION_FINDER");
            api.addParam("phone",user.getPhone());
            api.addParam("latitude",mLatitude);
            api.addParam("longitude",mLongitude);

            try {

                String jsonStr = api.getInfoFromServer(BASE_API);

                JSONObject jobject = new JSONObject(jsonStr);

                if (jobject.has("responseCode")) {
                    int responseCode = jobject.getInt("responseCode");

                    switch (responseCode) {
                        case Constants.kStatusLocationOK:

                            String messageText = jobject.getString("message");
                            // The server sends the literal {"":""} in message to mean no sites
                            // were found. Any other text is parsed as a JSON array of sites.
                            if(messageText.equalsIgnoreCase("{\"\":\"\"}")){

                                message = noSites;

                            }else {
                                // The list is cleared only when a site array is expected, so a
                                // failed or empty query leaves the previous sites in place.
                                sites.clear();

                                JSONArray jArray = new JSONArray(jobject.getString("message"));

                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject siteJson = jArray.getJSONObject(i);
                                    Site site = new Site(siteJson);
                                    sites.add(site);
                                }
                                res = true;
                            }
                            break;

                        case Constants.kStatusFieldRequired:
                            message = jobject.getString("message");
                            break;

                        case Constants.kStatusPhoneActivated:
                            message = jobject.getString("message");
                            break;

                        case Constants.kStatusLocationKO:
                            message = jobject.getString("message");
                            break;

                        // For an unknown response code, or a reply without responseCode, message
                        // keeps whatever value it had before.
                        default:
                            break;

                    }
                }

            } catch (IOException e) {
                // Network and parse failures both show the same download error string.
                message = downloadError;
                e.printStackTrace();

            } catch (JSONException e) {
                message = downloadError;
                e.printStackTrace();
            }

            return res;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first means onDestroy will not try to cancel or dismiss a task
            // that has already finished.
            mSitesByLocationTask = null;

            if (success) {

                // Distances are compared as numbers, not strings. For example, "2.5" sorts before
                // "10", where a string comparison would put "10" first. A distance that does not
                // parse as a double throws here.
                Collections.sort(sites, new Comparator<Site>() {
                    @Override
                    public int compare(Site s1, Site s2) {
                        return Double.compare(Double.parseDouble(s1.getDistance()), Double.parseDouble(s2.getDistance()));

                    }
                });

                // The adapter is refilled from sites in sorted order, so its positions match sites
                // for onItemClick.
                adapter.clear();
                for (Site item : sites) {

                    adapter.add(item);
                }

                adapter.notifyDataSetChanged();

            } else {

                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR,message);
            }

            progessDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mSitesByLocationTask = null;
            progessDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is created before doInBackground runs. onPostExecute, onCancelled and
            // onDestroy all dismiss it through this field.
            progessDialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.load_dialog_description), true);
        }
    }

    /**
     * Only stores the coordinates. Nothing is queried until the geo button is pressed again.
     */
    public void fillLocationByUser(String latitude, String longitude){
        this.latitudeU = latitude;
        this.longitudeU = longitude;
    }

    //***************************************************************
    // Task by county
    //***************************************************************

    public class SitesByCountyTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progessDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        SitesByCountyTask() {
        }

        /**
         * Sends a COUNTY_SITE_INFO request with the user's phone number and rebuilds counties from
         * the JSON array held as a string in the reply's message field.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean res = false;
            MyCalnolixESBAPI api = new MyCalnolixESBAPI();

            String BASE_API = api.getBaseURL();

            api.initParams();
            api.addParam("cmd","COUNTY_SITE_INFO");
            api.addParam("phone",user.getPhone());

            try {

                String jsonStr = api.getInfoFromServer(BASE_API);

                JSONObject jobject = new JSONObject(jsonStr);

                if (jobject.has("responseCode")) {
                    int responseCode = jobject.getInt("responseCode");

                    switch (responseCode) {
                        case Constants.kStatusSiteInfoOK:

                            JSONArray jArray = new JSONArray(jobject.getString("message"));
                            // Cleared only after message has parsed as an array, so a bad reply
                            // leaves the previous counties intact.
                            counties.clear();

                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject countyJson = jArray.getJSONObject(i);
                                County county = new County(countyJson);
                                // Counties with an empty name are dropped, although their sites
                                // are still sorted below.
                                if(!county.getName().equals(""))
                                    counties.add(county);

                                // String.compareTo is case-sensitive and compares code points. For
                                // example, "Zeta" sorts before "alpha" because uppercase letters
                                // come first.
                                Collections.sort(county.getSites(), new Comparator<Site>(){
                                    @Override
                                    public int compare(Site s1, Site s2) {
                                        return s1.getName().compareTo(s2.getName());
                                    }
                                });
                            }
                            // Success is set even for an empty array. reloadSpinnerData then shows
                            // an empty spinner and clears siteName.
                            res = true;

                            break;

                        case Constants.kStatusFieldRequired:
                            message = jobject.getString("message");
                            break;

                        case Constants.kStatusPhoneActivated:
                            message = jobject.getString("message");
                            break;

                        case Constants.kStatusSiteInfoKO:
                            message = jobject.getString("message");
                            break;

                        default:
                            break;

                    }
                }

            } catch (IOException e) {
                message = downloadError;
                e.printStackTrace();

            } catch (JSONException e) {
                message = downloadError;
                e.printStackTrace();
            }

            return res;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            mSitesByCountyTask = null;

            if (success) {

                // Counties are sorted here on the main thread with the same case-sensitive order
                // as the sites, before the spinner is rebuilt from them.
                Collections.sort(counties, new Comparator<County>(){
                    @Override
                    public int compare(County s1, County s2) {
                        return s1.getName().compareTo(s2.getName());
                    }
                });


                // Rebuilding the county spinner resets countySelected to 0 and picks the first
                // site of the first county. The site spinner itself is rebuilt when the county
                // spinner reports its selection.
                reloadSpinnerData(0);

            } else {

                // On failure the spinners keep their previous contents, and message holds the
                // server's or the download error text.
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR,message);
            }

            progessDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mSitesByCountyTask = null;
            progessDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progessDialog = ProgressDialog.show(getActivity(), "",getResources().getString(R.string.load_dialog_description), true);
        }
    }


}
