/*
 * Collects a mission code and a site, sends the mission to the server and, on success, moves to
 * the hazard submission step. A tap on the start button checks connectivity and validateForm, then
 * stores the trimmed texts, builds a Work from them and runs MissionReportTask, which posts
 * REPORT_HAZARD_MISSION with the current user's phone and the mission. On a success reply, a
 * ReportHazardSubmitFragment given the Work and User replaces the form and goes on the back stack;
 * any other reply shows an error alert. The user is reloaded in every onStart, and activity
 * results are forwarded to the submit fragment.
 */
package com.calnolix.mylockenforesb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.fragments.ReportHazardSubmitFragment;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportHazardActivity extends AppCompatActivity {
    private EditText mission;
    private EditText site;
    /**
     * Trimmed form values from the last valid tap; they stay empty until then.
     */
    private String siteS = "";
    private String missionS = "";
    /**
     * Non-null while a request runs; it is cleared in onPostExecute or onCancelled and cancelled
     * in onDestroy.
     */
    private MissionReportTask mAuthTask;
    /**
     * Set on the worker thread in doInBackground and read on the main thread in onPostExecute.
     */
    private String message = "";
    /**
     * Reloaded in each onStart; its phone is sent with the request.
     */
    private User user;
    /**
     * Built by initWork just before the request and handed to the submit fragment.
     */
    private Work work;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_hazard);

        RelativeLayout start_mission = findViewById(R.id.report_start_button);

        start_mission.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without a connection the alert is shown, and nothing is validated or sent.
                if (!Utils.isThereConnection(getApplicationContext())) {
                    Utils.noConnectionAlert(getBaseContext());
                    return;
                }

                // Validation checks the trimmed text, the same text that is sent.
                if (validateForm()) {
                    missionS = mission.getText().toString().trim();
                    siteS = site.getText().toString().trim();

                    if (Utils.isThereConnection(ReportHazardActivity.this)) {
                        // initWork must run before the task starts, because nextFragment reads
                        // work when the task succeeds.
                        initWork();
                        mAuthTask = new MissionReportTask(missionS);
                        mAuthTask.execute((Void) null);
                    }
                }
            }
        });

        mission = findViewById(R.id.report_mission);
        site = findViewById(R.id.report_site);

        initToolbar();
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        super.onBackPressed();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (null != toolbar) {
            TextView title = findViewById(R.id.toolbar_title);
            LinearLayout back = findViewById(R.id.toolbar_back_layout);
            // The back control in the toolbar runs the same path as the system back key.
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReportHazardActivity.this.onBackPressed();
                }
            });
            title.setText(R.string.report_hazard_title);
            setSupportActionBar(toolbar);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so the task uses the user stored as of the latest start.
        user = Utils.getCurrentUser(this);
    }

    private void initWork() {
        work = new Work(0);
        work.setSite(siteS);
        work.setMission(missionS);
    }

    private boolean validateForm() {

        // The trimmed mission must have exactly kMaxMissionNumber characters, no more and no
        // fewer; for example, " AB12 " counts as 4.
        if (mission.getText().toString().trim().length() != Constants.kMaxMissionNumber) {
            Utils.showAlert(ReportHazardActivity.this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_wrong_mission));
            return false;
        }

        // A site made only of spaces trims to zero length and is rejected.
        if (site.getText().toString().trim().length() == 0) {
            Utils.showAlert(ReportHazardActivity.this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_wrong_location));
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the superclass call, passes the result only to ReportHazardSubmitFragment
        // instances among the attached fragments.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof ReportHazardSubmitFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void nextFragment() {
        // The fragment receives the Work built by initWork and the User read in onStart.
        Fragment pickerIncidentFragment = ReportHazardSubmitFragment.newInstance(work, user);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.report_hazard_content, pickerIncidentFragment);
        // Back from the submit fragment returns to this form.
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the switch happen even if the activity state was saved
        // while the request ran; the change can then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        if (mAuthTask != null) {
            // Cancelling makes onCancelled run instead of onPostExecute, and the dialog is closed
            // here so it does not outlive the window.
            mAuthTask.cancel(true);
            if (mAuthTask.progressDialog != null)
                mAuthTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Represents an asynchronous task that sends the hazard report mission
     * to the server.
     */
    public class MissionReportTask extends AsyncTask<Void, Void, Boolean> {

        private final String mMission;
        private ProgressDialog progressDialog;

        MissionReportTask(String mission) {
            mMission = mission;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean ok = false;
            MyCalnolixESBAPI calnolixESBAPI = new MyCalnolixESBAPI();
            String info;
            JSONObject object;
            int responseCode;

            // Shown when the reply has no responseCode or an unlisted one.
            message = getString(R.string.error_download_task);
            calnolixESBAPI.initParams();
            calnolixESBAPI.addParam("cmd", "REPORT_HAZARD_MISSION");
            // The phone comes from the user loaded in onStart.
            calnolixESBAPI.addParam("phone", user.getPhone());
            // Sends the missionS field, which holds the same trimmed text that was passed to the
            // constructor as mMission.
            calnolixESBAPI.addParam("mission", missionS);

            try {
                info = calnolixESBAPI.getInfoFromServer(calnolixESBAPI.getBaseURL());
                object = new JSONObject(info);
                if (object.has("responseCode")) {
                    responseCode = object.getInt("responseCode");
                    // Each listed failure code replaces the message with the server's text; only 0
                    // sets ok, and any other code keeps the generic message.
                    switch (responseCode) {
                        case Constants.kStatusPTWExpired:
                            message = object.getString("message");
                            break;
                        case Constants.kExcepPTWLogin:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusFieldRequired:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusLoginPTWKoNoMission:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusLoginPTWKO:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusCheckPWTKOValidated:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusCaseNotExisting:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusLoginKO:
                            message = object.getString("message");
                            break;
                        case 0:
                            ok = true;
                            break;
                        default:
                            break;
                    }

                }
            } catch (IOException e) {
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            } catch (JSONException e) {
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            } catch (Exception e) {
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            }

            return ok;
        }

        @Override
        protected void onPostExecute(final Boolean ok) {
            // Cleared first, so onDestroy no longer tries to cancel the finished task.
            mAuthTask = null;
            if (ok)
                nextFragment();
            else
                Utils.showAlert(ReportHazardActivity.this, CustomAlertDialog.AlertDialogType.ERROR, message);
            // The dialog is dismissed after the fragment switch or the alert.
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is stored in the task so that onPostExecute, onCancelled and onDestroy
            // can close it.
            progressDialog = ProgressDialog.show(ReportHazardActivity.this, "",
                    getResources().getString(R.string.load_dialog_description), true);
        }

    }
}
