/*
 * Shows one site's details for the user whose phone number is saved in the default preferences;
 * that user is read from the local user store in onCreate. Each onStart starts a DetailSiteTask,
 * which sends a SITE_INFO request with the user's phone and the county and site names on a
 * background thread. The task stores either a parsed Site or an error text in fields shared with
 * the fragment. onPostExecute then either fills the two text views through displayInfoToUser or
 * shows an error alert. onCreate has to run first so that user is set before the request is built,
 * and the views from onCreateView must exist before a result comes back.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.objects.Site;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one site's details, fetched from the server each time the fragment starts, using the
 * county and site names passed in through newInstance.
 */
public class SiteDetailFragment extends Fragment {
    /**
     * Bundle keys for the arguments; newInstance writes them and onCreate reads them back, so both
     * sides must use these same constants, and COUNTRY_PARAM carries the county name.
     */
    private static final String SITE_PARAM = "SITE_PARAM";
    private static final String COUNTRY_PARAM = "COUNTRY_PARAM";
    /**
     * Both names stay null when the fragment has no arguments and are then sent to the server as
     * they are.
     */
    private String mCounty;
    private String mSite;
    private TextView description;
    private TextView comments;
    /**
     * doInBackground calls user.getPhone(), so the lookup in onCreate has to have found a user
     * before the task runs.
     */
    private User user;
    /**
     * Written on the background thread and read in onPostExecute; it holds the server's text for
     * the three handled failure codes or downloadError, and keeps its earlier value for any other
     * code.
     */
    private String message;
    private Site site;
    /**
     * The task in flight, kept so onDestroy can cancel it; it is set to null once the task
     * finishes or is cancelled.
     */
    private DetailSiteTask mAuthTask = null;

    public SiteDetailFragment() {
    }

    public static SiteDetailFragment newInstance(String county, String site) {
        SiteDetailFragment fragment = new SiteDetailFragment();
        Bundle args = new Bundle();
        args.putString(COUNTRY_PARAM, county);
        args.putString(SITE_PARAM, site);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCounty = getArguments().getString(COUNTRY_PARAM);
            mSite = getArguments().getString(SITE_PARAM);
        }
        // The phone number is stored under "phone"; when none is saved, the empty string is used
        // for the lookup.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()); // Cargamos las preferencias guardadas
        UserDataSource datasource = new UserDataSource(getActivity()); // Inicializamos la bbdd
        datasource.open(); // Abrimos la bbdd
        user = datasource.getUser(prefs.getString("phone", "")); // Sacamos el usuario a partir del telefono guardado
        datasource.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_site_detail, container, false);

        description = view.findViewById(R.id.site_detail_description);
        comments = view.findViewById(R.id.site_detail_comments);

        // Both views start blank and are filled only by a successful task.
        description.setText("");
        comments.setText("");

        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        description.setTypeface(custom_font);
        comments.setTypeface(custom_font);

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
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask.progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running on every onStart means the details are fetched again each time the fragment
        // becomes visible, for example when returning from the back stack.
        getDetailForSite(mCounty,mSite);
    }

    private void getDetailForSite(String county, String site){ // Buscar el detalle del sitio
        // An AsyncTask instance can execute only once, so each fetch builds a new one and replaces
        // mAuthTask.
        mAuthTask = new DetailSiteTask(county, site); // Cargamos el asynck
        mAuthTask.execute((Void) null);
    }

    private void displayInfoToUser(){ // Mostrar la informacion del sitio
        // Each template string holds a token that is swapped for one site field; for example,
        // "Address: ###address###" with an address of "Main St" gives "Address: Main St".
        String address = getString(R.string.site_detail_address).replace("###address###",site.getAddress());
        String geoloc = getString(R.string.site_detail_geo).replace("###lat###",site.getLat()).replace("###lon###",site.getLon());
        String siteAccess = getString(R.string.site_detail_site_access).replace("###access###",site.getCabin());
        String mewp = getString(R.string.site_detail_mewp).replace("###mewp###",site.getMewp());
        String structT = getString(R.string.site_detail_struct_type).replace("###struct###",site.getStructureT());
        // "meters" is appended after the substitution with no space before it, so a height of "30"
        // ends in "30meters".
        String structH = getString(R.string.site_detail_struct_height).replace("###struct###",site.getStructureH()) + "meters";
        String fall = getString(R.string.site_detail_fall).replace("###arrest###",site.getFall());
        String local = getString(R.string.site_detail_local).replace("###local###",site.getLocal());
        String climb = getString(R.string.site_detail_climb).replace("###climb###",site.getClimb());

        // The nine sections are joined with two line separators each, which leaves one blank line
        // between every pair.
        description.setText(address + System.getProperty("line.separator") + System.getProperty("line.separator") +
                geoloc + System.getProperty("line.separator") + System.getProperty("line.separator") +
                siteAccess + System.getProperty("line.separator") + System.getProperty("line.separator") +
                mewp + System.getProperty("line.separator") + System.getProperty("line.separator") +
                structT + System.getProperty("line.separator") + System.getProperty("line.separator") +
                structH + System.getProperty("line.separator") + System.getProperty("line.separator") +
                fall + System.getProperty("line.separator") + System.getProperty("line.separator") +
                local + System.getProperty("line.separator") + System.getProperty("line.separator") +
                climb);

        // The empty case is kept apart because substring(0, 1) would throw on an empty string;
        // otherwise only the first letter is upper-cased, so "needs a key" becomes "Needs a key".
        if (site.getComments().isEmpty()) {
            comments.setText(site.getComments());
        } else {
            comments.setText(site.getComments().substring(0, 1).toUpperCase() + site.getComments().substring(1));
        }

    }

    /**
     * As an inner class, the task writes the fragment's site and message fields and calls its
     * methods.
     */
    public class DetailSiteTask extends AsyncTask<Void, Void, Boolean> {
        private final String mCounty;
        private final String mSite;
        private ProgressDialog progressDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        DetailSiteTask(String county, String site) {
            mCounty = county;
            mSite = site;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only the OK response code sets this to true.
            Boolean success = false; // Guardamos si se ha realizado correctamente o no

            MyCalnolixESBAPI esbapi = new MyCalnolixESBAPI(); // Cargamos la clase y recuperamos la url
            esbapi.initParams(); // Inicializamos los datos
            esbapi.addParam("cmd", "SITE_INFO"); // Añadimos los parametros
            esbapi.addParam("phone", user.getPhone());
            esbapi.addParam("county", mCounty);
            esbapi.addParam("site", mSite);

            try { // Control de excepciones
                String resp = esbapi.getInfoFromServer(esbapi.getBaseURL()); // Enviamos los datos al servidor

                JSONObject root = new JSONObject(resp);
                // A response without a responseCode goes through the switch as code 0.
                int responseCode = 0;
                if (root.has("responseCode")) responseCode = root.getInt("responseCode");
                switch (responseCode) {
                    case Constants.kStatusSiteInfoOK:
                        // The message field carries the site as JSON text, so it is parsed a
                        // second time; whatever id that JSON holds is replaced with 0.
                        JSONObject jsonSite = new JSONObject(root.getString("message"));
                        site = new Site(jsonSite);
                        site.setId(0);

                        success = true;

                        break;
                    case Constants.kStatusFieldRequired:
                    case Constants.kStatusSiteInfoKO:
                    case Constants.kStatusPhoneActivated:
                        message = root.getString("message");
                        break;
                    // Unknown codes leave success false and message unchanged, and that value is
                    // what the alert then shows.
                    default:
                        break;
                }
            } catch (IOException e) {
                message = downloadError;
                e.printStackTrace();
            } catch (JSONException e) {
                message = downloadError;
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The reference is cleared first, so onDestroy no longer tries to cancel a task that
            // has already finished.
            mAuthTask = null;

            if(success) {
                displayInfoToUser();
            } else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }
            // The dialog is dismissed in both branches.
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // views are not touched.
            mAuthTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows an indeterminate dialog with an empty title on the main thread before the
            // request starts; it stays up until onPostExecute or onCancelled.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }
    }
}
