/*
 * Lets the user choose a site from a spinner or their own position, lists the authorisers the
 * server returns for that place sorted by distance, and opens turn-by-turn navigation to the one
 * tapped. onStart loads the current user from the local database and runs SitesByCountyTask, which
 * fills the site spinner. Choosing a site runs AuthorisersByLocationTask, and its results fill the
 * list. In "me" mode the location lookup is handed to the host activity. Both tasks write the
 * shared sites, authorishers and message fields on a background thread, and their onPostExecute
 * reads them on the main thread.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.KeyProgrammerLocationActivity;
import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.adapters.KeyProgrammerAdapter;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.objects.Authoriser;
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

public class KeyProgrammerLocationFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Kept while a task runs so onDestroy can cancel it, and set back to null by the task's own
     * onPostExecute or onCancelled.
     */
    private SitesByCountyTask mSitesByCountyTask;
    private AuthorisersByLocationTask mAuthorisersTask;

    /**
     * Both tasks send this user's phone, so it must be loaded before either runs; getSitesByCounty
     * loads it before starting the site task.
     */
    private User user;
    /**
     * Error text set by whichever task failed and shown in that task's onPostExecute.
     */
    private String message;

    /**
     * false means site mode and true means near-me mode; the authoriser request sends either the
     * site name or the nearme flag depending on it.
     */
    private Boolean siteOrMe = false;
    /**
     * Index into sites; -1 until reloadSpinnerData picks the first entry of a non-empty list.
     */
    private int siteSelected = -1;

    /**
     * latitude and longitude hold the tapped authoriser's position, which the go button uses;
     * getListByLocation's parameters of the same names are separate values.
     */
    private String latitude = "";
    private String longitude = "";
    private String siteName = "";
    private String authoriserName = "";

    private ArrayList<Site> sites = new ArrayList<>();
    /**
     * Filled and sorted by AuthorisersByLocationTask; the list's item click indexes it by row
     * position.
     */
    private ArrayList<Authoriser> authorishers = new ArrayList<>();

    private Button button1, button2;
    private ListView listView;
    private Spinner spinner1;
    private RelativeLayout goToPdButton;
    private TextView nearbyTV;

    private KeyProgrammerAdapter adapter;


    public static KeyProgrammerLocationFragment newInstance() {
        return new KeyProgrammerLocationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_key_programmer_location, container, false);

        spinner1 = v.findViewById(R.id.site_spinner);
        spinner1.setOnItemSelectedListener(this);

        listView = v.findViewById(R.id.siteList);

        // Starts empty and is refilled each time an authoriser lookup succeeds.
        adapter = new KeyProgrammerAdapter(getActivity(), R.layout.location_site_adapter, new ArrayList<Authoriser>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View item, int i, long l) {
                // Row position i matches authorishers because onPostExecute adds the adapter rows
                // in the list's sorted order.
                authoriserName = authorishers.get(i).getName();
                latitude = authorishers.get(i).getLatitude();
                longitude = authorishers.get(i).getLongitude();
                item.setSelected(true);
                // Passes the chosen name to the adapter and redraws the list.
                adapter.nameSelected = authoriserName;
                adapter.notifyDataSetChanged();
            }
        });

        button1 = v.findViewById(R.id.buttonSite);
        button1.setOnClickListener(this);
        button2 = v.findViewById(R.id.buttonMe);
        button2.setOnClickListener(this);
        goToPdButton = v.findViewById(R.id.goBttn);
        goToPdButton.setOnClickListener(this);

        nearbyTV = v.findViewById(R.id.autho_nearbyTV);

        return v;
    }

    /**
     * Styles the Site tab as active (white text) or inactive; onClick always pairs it with
     * setRightButtonSelected given the opposite value, so exactly one tab looks active.
     */
    private void setLeftButtonSelected(boolean select) {
        if (select) {
            button1.setTextColor(getResources().getColor(R.color.pure_white));
            button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_left_menu));
        } else {
            button1.setTextColor(getResources().getColor(R.color.night_blue));
            button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_selected_left_menu));
        }
    }

    private void setRightButtonSelected(boolean select) {
        if (select) {
            button2.setTextColor(getResources().getColor(R.color.pure_white));
            button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_right_menu));
        } else {
            button2.setTextColor(getResources().getColor(R.color.night_blue));
            button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_selected_right_menu));
        }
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
            // onCancelled runs only after doInBackground returns, so the dialog is dismissed here
            // right away rather than left waiting for it.
            mSitesByCountyTask.progressDialog.dismiss();
        }
        if (mAuthorisersTask != null) {
            mAuthorisersTask.cancel(true);
            mAuthorisersTask.progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment becomes visible again, so the site list is fetched
        // anew on every return.
        if(Utils.isThereConnection(getContext()))
            getSitesByCounty();
        else
            Utils.noConnectionAlert(getContext());
    }

    @Override
    public void onClick(View v) {
        // Every button, including the navigation one, does nothing but alert when there is no
        // connection.
        if (Utils.isThereConnection(getContext())) {
            switch (v.getId()) {
                case R.id.buttonMe:
                    spinner1.setVisibility(View.GONE);
                    siteOrMe = true;
                    setLeftButtonSelected(false);
                    setRightButtonSelected(true);
                    ((KeyProgrammerLocationActivity) getActivity()).locateUser();
                    break;
                case R.id.buttonSite:
                    siteOrMe = false;
                    setLeftButtonSelected(true);
                    setRightButtonSelected(false);
                    // Sites load asynchronously; selecting one afterwards triggers the location lookup
                    if (sites.isEmpty())
                        getSitesByCounty();
                    else
                        getListByLocation(sites.get(siteSelected).getLat(), sites.get(siteSelected).getLon());
                    spinner1.setVisibility(View.VISIBLE);
                    break;
                case R.id.goBttn:
                    // All three must be set: the coordinates come from tapping an authoriser and
                    // siteName from the spinner or reloadSpinnerData.
                    if(latitude.isEmpty() || longitude.isEmpty() || siteName.isEmpty()){
                        Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_no_site_selected));
                    } else {
                        // A google.navigation URI with q=lat,lon starts driving directions, and
                        // setPackage sends the intent to the Google Maps app only.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q="+ latitude + "," + longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                    break;
            }
        } else {
            Utils.noConnectionAlert(getContext());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner also calls this when it lays out a new adapter, so loading sites goes
        // straight on to an authoriser lookup for the first site.
        siteName = sites.get(position).getName();
        siteSelected = position;

        // siteName is set first because getListByLocation hands the current field value to the
        // task's constructor.
        getListByLocation(sites.get(position).getLat(), sites.get(position).getLon());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Reads the stored phone from the default preferences, with "" when none is stored, and looks
     * that user up in the local database, opening and closing it around the read.
     */
    private void getSitesByCounty() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        UserDataSource dataSource = new UserDataSource(getActivity());
        dataSource.open();
        user = dataSource.getUser(sharedPrefs.getString("phone", ""));
        dataSource.close();
        mSitesByCountyTask = new SitesByCountyTask();
        mSitesByCountyTask.execute();
    }

    /**
     * Takes the current siteName and siteOrMe values; the new task replaces any earlier reference
     * in mAuthorisersTask.
     */
    public void getListByLocation(String latitude, String longitude) {
        mAuthorisersTask = new AuthorisersByLocationTask(latitude, longitude, siteName, siteOrMe);
        mAuthorisersTask.execute((Void) null);
    }

    private void reloadSpinnerData(int selectedSite) {
        List<String> spinnerArray = new ArrayList<>();

        // Sorting sites in place keeps spinner positions equal to sites indices, which
        // onItemSelected and onClick rely on. For example [Birr, Athy] becomes [Athy, Birr], so
        // position 0 is Athy.
        Collections.sort(sites, new Comparator<Site>() {
            @Override
            public int compare(Site site, Site tempSite) {
                return site.getName().compareTo(tempSite.getName());
            }
        });

        for (Site s : sites) {
            spinnerArray.add(s.getName());
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), R.layout.esb_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);
        // An empty list leaves siteSelected and siteName as they were.
        if (!sites.isEmpty()) {
            siteSelected = 0;
            siteName = sites.get(0).getName();
        }
    }

    /*
    This task gets the list of sites available for a specific county
*/
    public class SitesByCountyTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute or onCancelled.
         */
        private ProgressDialog progressDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        SitesByCountyTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Remains false when the reply has no responseCode or has a code not handled below;
            // message then keeps its earlier value.
            Boolean success = false;
            MyCalnolixESBAPI esb = new MyCalnolixESBAPI();

            esb.initParams();
            esb.addParam("cmd", "COUNTY_SITE_INFO");
            esb.addParam("phone", user.getPhone());

            try {
                String result = esb.getInfoFromServer(esb.getBaseURL());

                JSONObject json = new JSONObject(result);

                // Without responseCode the task fails and the alert shows whatever message held
                // before.
                if (json.has("responseCode")) {
                    int responseCode = json.getInt("responseCode");

                    switch (responseCode) {
                        case Constants.kStatusPhoneActivated:
                            success = false;
                            message = json.getString("message");
                            break;
                        case Constants.kStatusSiteInfoOK:
                            success = true;
                            // Cleared only on a success reply, so a failed reload keeps the
                            // previous sites.
                            sites.clear();
                            // The reply's message field is itself a JSON array of counties, each
                            // giving its sites; sites with an empty name are dropped.
                            JSONArray countiesJson = new JSONArray(json.getString("message"));
                            for (int i = 0; i < countiesJson.length(); i++) {
                                JSONObject countyJson = countiesJson.getJSONObject(i);
                                County county = new County(countyJson);
                                for (Site site : county.getSites()) {
                                    if (!site.getName().equals("")) {
                                        sites.add(site);
                                    }
                                }
                            }
                            break;
                        case Constants.kStatusFieldRequired:
                        case Constants.kStatusSiteInfoKO:
                            success = false;
                            message = json.getString("message");
                            break;
                    }
                }

            } catch (IOException e) {
                success = false;
                message = downloadError;
                e.printStackTrace();
            } catch (JSONException e) {
                success = false;
                message = downloadError;
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mSitesByCountyTask = null;

            if (success) {
                // Passing 0 lets reloadSpinnerData select the first site.
                reloadSpinnerData(0);
            } else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mSitesByCountyTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }
    }

    /**
     * Fetches the authorisers for one coordinate pair, either for the selected site or near the
     * user, and shows them in the list sorted nearest first.
     */
    public class AuthorisersByLocationTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        /**
         * Captured at construction, so a later spinner change does not alter a request that is
         * already running.
         */
        private String mLatitude, mLongitude, mSiteName;
        private Boolean mNear;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);


        AuthorisersByLocationTask(String latitude, String longitude, String siteName, Boolean nearBy) {
            mLatitude = latitude;
            mLongitude = longitude;
            mSiteName = siteName;
            mNear = nearBy;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            MyCalnolixESBAPI esb = new MyCalnolixESBAPI();
            esb.initParams();
            esb.addParam("cmd", "DIRECTION_AUTHORISER");
            esb.addParam("phone",user.getPhone());
            esb.addParam("latitude", mLatitude);
            esb.addParam("longitude", mLongitude);

            // Both modes send the coordinates; site mode adds the site name and near-me mode adds
            // the nearme flag. The fragment's siteOrMe field is read here when the task runs.
            if(!siteOrMe){
                esb.addParam("site", mSiteName);
            }

            if(siteOrMe){
                esb.addParam("nearme", "NEARME");
            }

            try {

                String result = esb.getInfoFromServer(esb.getBaseURL());

                JSONObject json = new JSONObject(result);

                if (json.has("responseCode")) {
                    int responseCode = json.getInt("responseCode");

                    switch (responseCode) {
                        // These codes leave success false and report the server's message.
                        case Constants.kStatusPhoneActivated:
                        case Constants.kStatusAuthKO:
                            message = json.getString("message");
                            break;
                        case Constants.kStatusAuthOK:
                            success = true;
                            // Cleared before parsing, so a success reply with no authorisers
                            // empties the list on screen.
                            authorishers.clear();

                            // The server's object with a single empty key and empty value is
                            // treated as no results; any other payload is parsed as an array of
                            // authorisers, compared case-insensitively.
                            if(!json.getString("message").equalsIgnoreCase("{\"\":\"\"}")){

                                JSONArray authorisersJson = new JSONArray(json.getString("message"));

                                for(int i = 0; i < authorisersJson.length(); i++){
                                    JSONObject authoriserJson = authorisersJson.getJSONObject(i);
                                    Authoriser authoriserObj = new Authoriser(authoriserJson);
                                    // Entries with an empty name are skipped.
                                    if (!authoriserObj.getName().equals(""))
                                        authorishers.add(authoriserObj);
                                }

                            }
                            break;
                        case Constants.kStatusFieldRequired:
                            success = false;
                            message = json.getString("message");
                            break;
                    }

                }
            } catch (IOException e) {
                success = false;
                message = downloadError;
                e.printStackTrace();
            } catch (JSONException e) {
                success = false;
                message = downloadError;
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthorisersTask = null;
            if (success) {
                // Distances arrive as strings and are compared as doubles in ascending order, so
                // "2.5" and "0.8" sort as 0.8 first.
                Collections.sort(authorishers, new Comparator<Authoriser>() {
                    @Override
                    public int compare(Authoriser a, Authoriser b) {

                        Double aValue = Double.parseDouble(a.getDistance());
                        Double bValue = Double.parseDouble(b.getDistance());

                        return aValue.compareTo(bValue);
                    }
                });

                // The adapter is rebuilt from the sorted list so its rows line up with
                // authorishers indices for the item click.
                adapter.clear();

                for(Authoriser a : authorishers) {
                    adapter.add(a);
                }

                adapter.notifyDataSetChanged();

            } else {
                // On failure the list keeps showing the previous results.
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mAuthorisersTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown modally with no title and cannot be cancelled by the user; it stays until
            // onPostExecute or onCancelled dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }
    }
}
