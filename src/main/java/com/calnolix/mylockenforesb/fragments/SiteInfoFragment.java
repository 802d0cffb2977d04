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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.R;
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

/**
 * Lets the user pick a county and then a site; the second spinner's safety notes are loaded, and
 * the go button opens SiteDetailFragment for the chosen pair.
 */
public class SiteInfoFragment extends Fragment {
    private ArrayList<County> countys = new ArrayList<>();
    private int countySelected = 0;
    private int siteSelected = 0;
    private String siteName = "";
    private String countyName = "";
    private User user;
    private Spinner spinner1, spinner2;
    private TextView description;
    private TextView safetyNotes;
    private String message;
    private Site site;

    private SitesByCountyTask mSitesByCountyTask = null;
    private DetailSiteTask mDetailSiteTask = null;

    public SiteInfoFragment() {
    }

    public static SiteInfoFragment newInstance() {
        return new SiteInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_site_info, container, false); // Inflate the layout for this fragment

        description = view.findViewById(R.id.site_description);
        safetyNotes = view.findViewById(R.id.safety_notes);

        spinner1 = view.findViewById(R.id.spinnerCounty);
        // Changing the county refills the site spinner and loads details for the county's first
        // site.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countySelected = position; // Cogemos la posicion seleccionada
                // Positions match countys only because reloadSpinnerData(0) skips the same empty
                // names that SitesByCountyTask already left out.
                countyName = countys.get(position).getName(); // Cargamos el nombre del condado
                // reloadSpinnerData(1) also starts a DetailSiteTask for the first site, so one
                // county change starts two site requests; the second stops the first.
                reloadSpinnerData(1); // Cargamos los valores del segundo spinner

                // A county without sites has no first site to ask about.
                if (!countys.get(position).getSites().isEmpty()) {
                    mDetailSiteTask = new DetailSiteTask(countyName, countys.get(position).getSites().get(0).getName());
                    mDetailSiteTask.execute((Void) null); // Cargamos la informacion del sitio
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                countySelected = 0; // Seleccionamos el primer condado
            }
        });

        spinner2 = view.findViewById(R.id.spinnerSite);
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Site positions follow the order of getSites(), which SitesByCountyTask sorted by
                // name.
                siteSelected = countys.get(countySelected).getSites().get(position).getId(); // Cogemos el id del sitio seleccionado
                siteName = countys.get(countySelected).getSites().get(position).getName(); // Cargamos el nombre del sitio

                mDetailSiteTask = new DetailSiteTask(countyName, siteName);
                mDetailSiteTask.execute((Void) null); // Cargamos la informacion del sitio
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                siteSelected = 0;
            }
        });

        RelativeLayout goBttn = view.findViewById(R.id.goBttn);
        TextView goBttnText = view.findViewById(R.id.getInfoBttnText);
        goBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes ahead only when a site name is set and its id is positive, so sites with id
                // 0 or lower never open the detail screen.
                if(!siteName.isEmpty() && siteSelected > 0)
                    goToNextFragment();
            }
        });

        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        description.setTypeface(custom_font);
        goBttnText.setTypeface(custom_font);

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
            mSitesByCountyTask.progressDialog.dismiss();
        }
        if (mDetailSiteTask != null) {
            mDetailSiteTask.cancel(true);
            mDetailSiteTask.progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sites are fetched on every onStart, but only when there is a connection; otherwise an
        // alert is shown.
        if(Utils.isThereConnection(getContext())){
            getSitesByCounty(); // Buscar los sitios
        }else{
            Utils.noConnectionAlert(getContext());
        }
    }

    private void goToNextFragment(){
        Fragment fragment = SiteDetailFragment.newInstance(countyName, siteName);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); // Hacemos el cambio de fragment
        // addToBackStack lets Back return to this picker, which then fetches the site list again
        // in onStart.
        transaction.replace(R.id.site_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void getSitesByCounty(){ // Buscar los sitios
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()); // Cargamos las preferencias guardadas
        UserDataSource datasource = new UserDataSource(getActivity()); // Inicializamos la bbdd
        datasource.open(); // Abrimos la bbdd
        // user must be loaded before either task starts, since both read user.getPhone() in the
        // background.
        user = datasource.getUser(prefs.getString("phone", "")); // Sacamos el usuario a partir del telefono guardado
        datasource.close();

        mSitesByCountyTask = new SitesByCountyTask(); // Cargamos el asynck
        mSitesByCountyTask.execute((Void) null);
    }

    /**
     * option 0 fills the county spinner from countys; any other value fills the site spinner for
     * countySelected and requests the first site's details, if it has a site.
     */
    private void reloadSpinnerData(int option){
        List<Object> spinnerArray = new ArrayList<>();
        ArrayAdapter<Object> spinnerArrayAdapter;

        if(option == 0) { // Cargo los datos del primer spinner
            for (County c : countys) {
                if (!c.getName().equals(""))
                    spinnerArray.add(c.getName());
            }

            spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.esb_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner1.setAdapter(spinnerArrayAdapter);
            // Setting the adapter makes the spinner select position 0 and fire onItemSelected,
            // which loads the sites for the first county.
            countySelected = 0;
        }
        else { // Cargo los datos del segundo spinner
            for (Site s : countys.get(countySelected).getSites()) {
                spinnerArray.add(s.getName());
            }

            spinnerArrayAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.esb_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner2.setAdapter(spinnerArrayAdapter);

            // A county with no sites leaves no site chosen.
            if (countys.get(countySelected).getSites().isEmpty()) {
                siteName = "";
                return;
            }
            siteSelected = countys.get(countySelected).getSites().get(0).getId();
            siteName = countys.get(countySelected).getSites().get(0).getName();
            mDetailSiteTask = new DetailSiteTask(countys.get(countySelected).getName(), siteName);
            mDetailSiteTask.execute((Void) null);
        }
    }

    /**
     * Same SITE_INFO request as in SiteDetailFragment, but on success only the safety notes are
     * shown.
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
            // The task this one replaces in mDetailSiteTask is stopped, so that onDestroy reaches
            // every task still running.
            if (mDetailSiteTask != null) mDetailSiteTask.cancel(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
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
                int responseCode = 0;
                if (root.has("responseCode")) responseCode = root.getInt("responseCode");
                switch (responseCode) {
                    case Constants.kStatusSiteInfoOK:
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
            // This clears mSitesByCountyTask, the site-list task reference, not mDetailSiteTask.
            mSitesByCountyTask = null;

            if(success) {
                safetyNotes.setText(site.getSafety());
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
     * Sends COUNTY_SITE_INFO. On code 7 it rebuilds countys from the JSON array held in the
     * message string.
     */
    public class SitesByCountyTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        SitesByCountyTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false; // Guardamos si se ha realizado correctamente o no

            MyCalnolixESBAPI esbapi = new MyCalnolixESBAPI(); // Cargamos la clase y recuperamos la url
            esbapi.initParams(); // Inicializamos los datos
            esbapi.addParam("cmd", "COUNTY_SITE_INFO"); // Añadimos los parametros
            esbapi.addParam("phone", user.getPhone());

            try { // Control de excepciones
                String resp = esbapi.getInfoFromServer(esbapi.getBaseURL()); // Enviamos los datos al servidor

                JSONObject root = new JSONObject(resp);
                int responseCode = 0;
                if (root.has("responseCode")) responseCode = root.getInt("responseCode");
                switch (responseCode) {
                    case Constants.kStatusSiteInfoOK:
                        // countys is cleared only on code 7, so failed reloads keep the previous
                        // list.
                        countys.clear();
                        JSONArray sitesArray = new JSONArray(root.getString("message"));
                        for (int i = 0; i < sitesArray.length(); i++) {
                            JSONObject jsonCounty = sitesArray.getJSONObject(i);
                            County county = new County(jsonCounty);

                            // Sites are sorted by name inside each county on the background
                            // thread. compareTo is case-sensitive, so "B" sorts before "a".
                            Collections.sort(county.getSites(), new Comparator<Site>() { // Ordenamos los sitios por nombre
                                @Override
                                public int compare(Site b1, Site b2) {
                                    return b1.getName().compareTo(b2.getName());
                                }});

                            // Counties with an empty name are dropped here, keeping list positions
                            // in step with the county spinner.
                            if(!county.getName().equals(""))
                                countys.add(county);
                        }
                        success = true;
                        break;
                    case Constants.kStatusFieldRequired:
                    case Constants.kStatusSiteInfoKO:
                    case Constants.kStatusPhoneActivated:
                        message = root.getString("message");
                        break;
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
            mSitesByCountyTask = null;

            if(success) {
                // Ordenamos y mostramos la lista con los datos
                Collections.sort(countys, new Comparator<County>() { // Ordenamos los condados por nombre
                    @Override
                    public int compare(County b1, County b2) {
                        return b1.getName().compareTo(b2.getName());
                    }});
                // Recargo la lista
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
}
