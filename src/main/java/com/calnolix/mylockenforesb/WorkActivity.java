/*
 * Lets a user start a work session or continue one that is already open. onCreate picks the first
 * screen in this order: after recreation only the first form is created; a
 * "LoneWorkerConfirmFragment" extra shows the lone worker confirmation; a saved wind status shows
 * the wind screen; a current work with a positive identifier shows the finish screen; otherwise
 * the first form is added. Two selector buttons swap between the form without a PTW and the PTW
 * form, and those fragments report typed values back through listener callbacks into shared
 * fields. The submit button validates the fields and runs InitWorkTask, which sends a LOGIN
 * command, builds a Work from the reply, stores it and opens the SI or lone worker screen.
 */
package com.calnolix.mylockenforesb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.fragments.FinishWorkFragment;
import com.calnolix.mylockenforesb.fragments.InitWorkForm1Fragment;
import com.calnolix.mylockenforesb.fragments.InitWorkForm2Fragment;
import com.calnolix.mylockenforesb.fragments.LoneWorkerConfirmFragment;
import com.calnolix.mylockenforesb.fragments.LoneWorkerFragment;
import com.calnolix.mylockenforesb.fragments.PrePostFragment;
import com.calnolix.mylockenforesb.fragments.ReportHazardSubmitFragment;
import com.calnolix.mylockenforesb.fragments.SiFragment;
import com.calnolix.mylockenforesb.fragments.WindFragment;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.WindAlertType;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.objects.WorkType;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.DevelopmentWorkAsyncTask;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkActivity extends AppCompatActivity implements
        InitWorkForm1Fragment.OnFragmentInteractionListener,
        InitWorkForm2Fragment.OnFragmentInteractionListener,
        View.OnClickListener {

    /**
     * Form values written by the fragment callbacks and cleared by the selector buttons;
     * validateForm checks them and initWork copies them into the request.
     */
    private String mission = "";
    private String internal = "";
    private String ptw = "";
    private String location = "";
    /**
     * 0 for the form without a PTW, 1 for the PTW form. It selects the validation rules, and after
     * a successful request 0 forces the work type to kWorkTypeWithoutPWT.
     */
    private int position = 0;
    /**
     * Error text written by either background task and shown as an alert in its onPostExecute.
     */
    private String message = "";
    /**
     * Set from the "SI" key of a successful reply; while it is null, goToNextFragment opens the
     * lone worker screen instead of the SI screen.
     */
    private String siText = null;
    private User user = null;
    private Button bttn1, bttn2;
    private TextView textView5;

    /**
     * Identifiers of the work types returned by GetDevelopmentWorksAsyncTask; each successful
     * reply clears the list before refilling it.
     */
    private ArrayList<Integer> developmentWorks = new ArrayList<Integer>();

    /**
     * Non-null only while a start request is running; onDestroy uses it to cancel the task and
     * close its dialog.
     */
    private InitWorkTask mAuthTask = null;

    private InitWorkForm1Fragment firstFragment;
    private InitWorkForm2Fragment secondFragment;
    /**
     * Loaded from Utils at creation and replaced by the Work built from the server reply in
     * InitWorkTask.
     */
    private Work work;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);

        initToolbar();

        String menuFragment;
        SharedPreferences settings;
        WindAlertType windType;

        // The screen choice runs only when the layout contains the form container; the button
        // lookups after this block run in either case.
        if (findViewById(R.id.work_form_content) != null) {

            // Load the user's information
            user = Utils.getCurrentUser(this);

            // Load the current work
            work = Utils.getCurrentWork(this);

            // Check the starting fragment
            menuFragment = getIntent().getStringExtra("menuFragment");
            settings = PreferenceManager.getDefaultSharedPreferences(this);

            // Without a saved state the branches are tested in order, so a lone worker extra wins
            // over a saved wind status, and that wins over a work already in progress.
            if (savedInstanceState != null) {

                // On recreation the fragment manager restores fragments itself, so adding them
                // again would stack duplicates; only the form that changeFragment shows is made.
                firstFragment = InitWorkForm1Fragment.newInstance(user);

            } else if (menuFragment != null && menuFragment.equalsIgnoreCase("LoneWorkerConfirmFragment")) {

                LoneWorkerConfirmFragment loneWorkerConfirmFragment = LoneWorkerConfirmFragment.newInstance(work, user);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.work_content, loneWorkerConfirmFragment)
                        .commit();

            } else if (settings.getString("wind_status", null) != null) {

                // Load wind information
                windType = WindAlertType.getWindAlertType(settings.getString("wind_status", null));
                // The saved wind status is copied onto the current work, with the wind check
                // turned on, before the wind screen receives it.
                work.setWindAlertType(windType);
                work.setWindCheck(true);

                WindFragment windFragment = WindFragment.newInstance(work, user);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.work_content, windFragment)
                        .commit();

            } else if (work.getIdentifier() > 0) {

                // A positive identifier means a work is already in progress, so the finish screen
                // is shown instead of a new form.
                FinishWorkFragment finishWorkFragment = FinishWorkFragment.newInstance(work, user);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.work_content, finishWorkFragment)
                        .commit();

            } else {

                // First fragment
                firstFragment = InitWorkForm1Fragment.newInstance(user);

                // add is used rather than replace because on a fresh launch the form container is
                // still empty.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.work_form_content, firstFragment)
                        .commit();
            }
        }

        // Add click listeners
        bttn1 = findViewById(R.id.work_init_noptw_bttn);
        bttn1.setOnClickListener(this);

        bttn2 = findViewById(R.id.work_init_ptw_init);
        bttn2.setOnClickListener(this);

        // Add click listener
        Button button = findViewById(R.id.work_submit_button);
        button.setOnClickListener(this);

        textView5 = findViewById(R.id.textView5);

        // The font is loaded from assets on each creation and applied to both selectors, the
        // submit button and the label.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");

        bttn1.setTypeface(tf);
        bttn2.setTypeface(tf);
        button.setTypeface(tf);
        textView5.setTypeface(tf);
    }

    /**
     * Shows the no-PTW selector as active (white text, selected background) or inactive (night
     * blue text); onClick always pairs it with setRightButtonSelected using the opposite value.
     */
    private void setLeftButtonSelected(boolean selected){

        if (selected) {
            bttn1.setTextColor(getResources().getColor(R.color.pure_white));
            bttn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_left_menu));
        } else {
            bttn1.setTextColor(getResources().getColor(R.color.night_blue));
            bttn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_selected_left_menu));
        }
    }

    /**
     * Mirror of setLeftButtonSelected for the PTW selector, using the right-hand drawables.
     */
    private void setRightButtonSelected(boolean selected){

        if (selected) {
            bttn2.setTextColor(getResources().getColor(R.color.pure_white));
            bttn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_right_menu));
        } else {
            bttn2.setTextColor(getResources().getColor(R.color.night_blue));
            bttn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_selected_right_menu));
        }
    }

    /**
     * Initialize toolbar
     */
    private void initToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Layouts without a toolbar skip both the action bar and the back button setup.
        if (toolbar != null) {

            setSupportActionBar(toolbar);

            // Toolbar back button
            LinearLayout backLayout = findViewById(R.id.toolbar_back_layout);
            backLayout.setVisibility(View.VISIBLE);

            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar back arrow goes through onBackPressed, so it obeys the same rule
                    // about the lone worker and wind screens.
                    WorkActivity.this.onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        // A DevelopmentWorkAsyncTask is started each time the activity becomes visible, before the
        // superclass callback runs.
        new DevelopmentWorkAsyncTask().execute((Void) null);
        super.onStart();
    }

    /**
     * Back never pops the fragment back stack here: it either finishes the activity or, when the
     * top fragment is the lone worker or wind screen, does nothing, because super is never called.
     */
    @Override
    public void onBackPressed() {
        // Leave unless the lone worker or wind screen is on top
        if (getSupportFragmentManager().getFragments().isEmpty() ||
                (!(getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1) instanceof LoneWorkerFragment) &&
                        !(getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1) instanceof WindFragment))) {
            // The keyboard is hidden before finishing so it does not stay open over the screen
            // underneath.
            Utils.hideKeyboard(this);
            finish();
        }
    }

    /**
     * Change fragments depending on initWorkType
     *
     * @param initWorkType the menu index
     */
    private void changeFragment(int initWorkType) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (initWorkType) {
            case 0:
                // firstFragment is set only on the new-form and recreation paths of onCreate, so
                // this relies on one of them having run.
                transaction.replace(R.id.work_form_content, firstFragment);
                break;
            case 1:
                // The PTW form is created on first use and then reused, so switching back to it
                // shows the same fragment instance.
                if (secondFragment == null) {
                    secondFragment = new InitWorkForm2Fragment();
                }
                transaction.replace(R.id.work_form_content, secondFragment);
                break;
        }

        // Every switch is pushed on the back stack; a value other than 0 or 1 still commits an
        // empty transaction.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initWork() {
        // The current field values are copied into the task here, so later edits in the forms do
        // not change a request that is already running.
        mAuthTask = new InitWorkTask(ptw, location, mission, internal);
        mAuthTask.execute((Void) null);
    }

    private void goToNextFragment() {

        // Committed allowing state loss: the reply may arrive after the user left the app.
        if (siText == null) {
            // Go to lone worker fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Both branches replace the whole work_content area rather than just the form
            // container, and both add the change to the back stack.
            LoneWorkerFragment loneWorkerFragment = LoneWorkerFragment.newInstance(work, user);

            transaction.replace(R.id.work_content, loneWorkerFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();

        } else {
            // Go to SI fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SiFragment siFragment = SiFragment.newInstance(work, user, siText);

            transaction.replace(R.id.work_content, siFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returns false and shows an alert for the first rule that fails. For the form without a PTW,
     * a contractor needs a mission exactly kMaxMissionNumber characters long, an internal user
     * needs an 8-character identifier, and any profile needs a non-empty location. For the PTW
     * form, the PTW must be 8 characters and the mission kMaxMissionNumber long. For example, a
     * 7-character PTW fails at once and the mission is not checked.
     */
    private boolean validateForm() {

        if (position == 0) {
            if (user.getProfile() == Constants.kUserContractor && mission.length() != Constants.kMaxMissionNumber) {
                Utils.showAlert(this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_wrong_mission));
                return false;
            } else if (user.getProfile() == Constants.kUserInternal && internal.length() != 8) {
                Utils.showAlert(this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_validation_description4));
                return false;
            } else if (location.length() == 0){
                Utils.showAlert(this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_wrong_location));
                return false;
            }

        } else {
            if (ptw.length() != 8) {
                Utils.showAlert(this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_wrong_ptw));
                return false;
            } else if (mission.length() != Constants.kMaxMissionNumber) {
                Utils.showAlert(this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_wrong_mission));
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragmentList;

        // Forward the results to the hazard report and pre/post fragments
        fragmentList = getSupportFragmentManager().getFragments();

        // Only hazard report and pre/post fragments receive the result; other fragments in the
        // list are skipped.
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ReportHazardSubmitFragment || fragment instanceof PrePostFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onMissionCompleted(String mission) {
        this.mission = mission;
    }

    @Override
    public void onPTWCompleted(String ptw) {
        this.ptw = ptw;
    }

    @Override
    public void onLocationCompleted(String location) {
        this.location = location;
    }

    /**
     * The identifier fills both internal and mission, so the request sends it as both "caseid" and
     * "mission".
     */
    @Override
    public void onInternalCompleted(String identifier) {
        this.internal = identifier;
        this.mission = identifier;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.work_init_noptw_bttn:
                // Choosing the form without a PTW clears mission and ptw but keeps any internal
                // identifier and location already typed.
                mission = "";
                ptw = "";
                position = 0;
                //Change fragment selector buttons
                setLeftButtonSelected(true);
                setRightButtonSelected(false);

                changeFragment(0);
                break;

            case R.id.work_init_ptw_init:
                // Choosing the PTW form clears internal and location but keeps mission.
                internal = "";
                location = "";
                position = 1;
                //Change fragment selector buttons
                setLeftButtonSelected(false);
                setRightButtonSelected(true);

                changeFragment(1);
                break;

            case R.id.work_submit_button:
                if (validateForm()) {
                    // The connection check and the request run only after validation passes.
                    if (Utils.isThereConnection(getApplicationContext())) {
                        initWork();
                    } else {
                        Utils.noConnectionAlert(this);
                    }
                }

                break;

            default:
        }
    }

    @Override
    protected void onDestroy() {
        // A running start request is cancelled and its dialog closed before the activity goes
        // away.
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Sends the start request off the main thread and turns the reply into a Work. onPreExecute
     * shows a progress dialog, doInBackground writes the outer work, siText and message fields,
     * and onPostExecute either stores the work and moves on or shows message as an error.
     */
    public class InitWorkTask extends AsyncTask<Void, Void, Boolean> {

        private String ptw;
        private String location;
        private String mission;
        private String internal;
        private ProgressDialog progressDialog;

        /**
         * Keeps its own copy of the form values taken when initWork created it.
         */
        InitWorkTask(String ptw, String location, String mission, String internal) {

            this.ptw = ptw;
            this.location = location;
            this.mission = mission;
            this.internal = internal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(WorkActivity.this, "",
                    getResources().getString(R.string.load_dialog_description), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // success stays false on every early return, so each error path only has to set
            // message.
            Boolean success = false;
            JSONObject jsonObject;

            MyCalnolixESBAPI api;
            String result;

            int responseCode;

            api = new MyCalnolixESBAPI();

            api.initParams();

            api.addParam("cmd", "LOGIN");

            api.addParam("phone", user.getPhone());
            api.addParam("ptw", ptw);
            api.addParam("mission", mission);
            api.addParam("site", location);
            api.addParam("caseid", internal);

            try {
                // The request carries the command and form values added above; the raw reply must
                // parse as a JSON object.
                result = api.getInfoFromServer(api.getBaseURL());

                JSONObject reader = new JSONObject(result);

                // A reply without responseCode returns false without setting message, so the alert
                // shows whatever message already held.
                if (reader.has("responseCode")) {

                    responseCode = reader.getInt("responseCode");

                    // Only kStatusLoginOK carries on; every listed error status and any unknown
                    // code copies the server's message and returns false.
                    switch (responseCode) {
                        case Constants.kStatusFieldRequired:
                            message = reader.getString("message");
                            return success;
                        case Constants.kExcepPTWLogin:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusLoginPTWKO:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusLoginPTWKoNoMission:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusCheckPWTKOValidated:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusPTWExpired:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusCaseNotExisting:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusLoginKO:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusPhoneActivated:
                            message = reader.getString("message");
                            return success;
                        case Constants.kStatusLoginOK:
                            break;
                        default:
                            message = reader.getString("message");
                            return success;
                    }

                } else {
                    return success;
                }

                // On success the "message" field holds a second JSON object encoded as a string,
                // which is parsed again here.
                jsonObject = new JSONObject(reader.getString("message"));

                // A reply whose payload lacks a numeric "id" throws JSONException here, which is
                // caught below and reported as a download error.
                work = new Work(jsonObject.getInt("id"));
                work.setMission(mission);

                // "wt" is applied only when present and not "NOT_PTW_NOT_WT"; getInt then needs it
                // to be numeric, or the request fails as a parse error.
                if (jsonObject.has("wt") && !jsonObject.getString("wt").equalsIgnoreCase("NOT_PTW_NOT_WT")) {
                    work.setType(jsonObject.getInt("wt"));
                }

                // The ptw value is stored only when it differs from the "###PTW###" placeholder.
                if (jsonObject.has("ptw") && !jsonObject.getString("ptw").equalsIgnoreCase("###PTW###")) {
                    work.setPtw(jsonObject.getString("ptw"));
                }

                if (jsonObject.has("id")) {
                    work.setTableID(jsonObject.getInt("id"));
                }

                // Pre-install defaults to true: it becomes false only when the key exists and its
                // value is not "1", so "0" gives false while a missing key gives true.
                if (jsonObject.has("preinstall") && !jsonObject.getString("preinstall").equalsIgnoreCase("1")) {
                    work.setPre(false);
                } else {
                    work.setPre(true);
                }

                // siText is only ever set here and never reset, so a value from an earlier
                // successful reply stays in place if a later reply has no "SI".
                if (jsonObject.has("SI")) {
                    siText = jsonObject.getString("SI");
                }

                // Same rule as pre-install: only a present value other than "1" turns post-install
                // off.
                if (jsonObject.has("postinstall") && !jsonObject.getString("postinstall").equalsIgnoreCase("1")) {
                    work.setPost(false);
                } else {
                    work.setPost(true);
                }

                // The rigging flag sets the wind check only when the request included a PTW.
                if (!ptw.isEmpty() && jsonObject.has("rigging")) {
                    work.setWindCheck(jsonObject.getBoolean("rigging"));
                }

                if (jsonObject.has("wind_status")) {
                    work.setWindAlertType(WindAlertType.getWindAlertType(jsonObject.getString("wind_status")));
                }

                work.setTableID(jsonObject.getInt("id"));

                // All went well, return true
                success = true;
            } catch (IOException e) {
                // Server connection failed
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            } catch (JSONException e) {
                // Conversion to Json failed
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared first so onDestroy no longer tries to cancel a task that has already
            // finished.
            mAuthTask = null;

            if (success) {

                if (position == 0) {
                    // For the form without a PTW the type is forced after the reply, overriding
                    // any "wt" value set in doInBackground.
                    work.setType(Constants.kWorkTypeWithoutPWT);
                }

                // The work is stored through Utils before the next screen opens.
                Utils.createWork(getBaseContext(), work);
                goToNextFragment();

            } else {
                Utils.showAlert(WorkActivity.this, CustomAlertDialog.AlertDialogType.ERROR, message);
            }

            // The dialog is closed on both success and failure.
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // On cancellation onPostExecute is not called, so the field and dialog are cleaned up
            // here instead.
            mAuthTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the list of work types with the WO_TYPE_LIST command and keeps their identifiers in
     * developmentWorks, showing a progress dialog while it runs.
     */
    public class GetDevelopmentWorksAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(WorkActivity.this, "",
                    getResources().getString(R.string.load_dialog_description), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean success = false;
            MyCalnolixESBAPI api;
            String result;
            JSONObject jsonObject;
            JSONArray jsonArray;
            WorkType workType;

            int responseCode;

            api = new MyCalnolixESBAPI();

            api.initParams();

            api.addParam("cmd", "WO_TYPE_LIST");

            try {

                result = api.getInfoFromServer(api.getBaseURL());

                jsonObject = new JSONObject(result);

                if (jsonObject.has("responseCode")) {

                    responseCode = jsonObject.getInt("responseCode");

                    // Only kStatusDevelopmentWTOK fills the list and succeeds;
                    // kStatusPhoneActivated stores the server message; any other code, or a
                    // missing responseCode, returns false with message unchanged.
                    switch (responseCode) {
                        case Constants.kStatusDevelopmentWTOK:
                            // Empty the list that contains the work description ids
                            developmentWorks.clear();

                            jsonArray = new JSONArray(jsonObject.getString("message"));

                            // Add the needed description ids to the ArrayList
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // jsonObject is reused for each array element; the outer reply is
                                // no longer needed once the array has been read.
                                jsonObject = jsonArray.getJSONObject(i);

                                workType = new WorkType(jsonObject.getInt("wo_id"), jsonObject.getString("wo_type_description"));
                                // Only the identifier from each WorkType is kept; the description
                                // is read but not stored.
                                developmentWorks.add(workType.getIdentifier());
                            }

                            success = true;
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = jsonObject.getString("message");
                            break;
                        default:
                            break;
                    }
                }

            } catch (IOException e) {
                // Server connection failed
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            } catch (JSONException e) {
                // Conversion to Json failed
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                // The failure alert is shown with the application context rather than the
                // activity.
                Utils.showAlert(getApplicationContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // Only the dialog needs closing when cancelled; the list keeps whatever was added so
            // far.
            progressDialog.dismiss();
        }
    }
}
