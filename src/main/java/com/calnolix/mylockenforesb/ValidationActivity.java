/*
 * Collects a mission, case or PTW number from one of two form fragments and asks the server
 * whether it is valid, then shows the server's message in an alert. The user is loaded from the
 * local database by the phone saved in preferences, and an internal profile fixes the mode to case
 * numbers and hides button_layout. The fragments report typed text through the listener callbacks
 * into missionN, caseN and ptwN, option records which form is active, and button3 runs
 * getPermissionStatus, which checks lengths and starts ValidateTask. ValidateTask sends the values
 * on a background thread and maps the response code to an info or error alert.
 */
package com.calnolix.mylockenforesb;

import android.app.ProgressDialog;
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
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.fragments.ValidationForm1Fragment;
import com.calnolix.mylockenforesb.fragments.ValidationForm2Fragment;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends AppCompatActivity implements View.OnClickListener,
        ValidationForm1Fragment.OnFragmentInteractionListener, ValidationForm2Fragment.OnFragmentInteractionListener {

    /**
     * button1 shows the first form, button2 the PTW form, and button3 submits.
     */
    private Button button1;
    private Button button2;
    private Button button3;

    private TextView textView;

    private ValidationForm1Fragment firstFragment;
    private ValidationForm2Fragment secondFragment;

    /**
     * Running request, cleared in onPostExecute or onCancelled; onDestroy uses it to cancel the
     * task and dismiss its dialog.
     */
    private ValidateTask mAuthTask = null;
    /**
     * 0 is a mission number, 1 a case number (internal users) and 2 a PTW with a mission; the
     * value selects both the length checks and the request parameters.
     */
    private int option = 0;
    /**
     * Filled by doInBackground and shown by onPostExecute, which runs after the background work
     * has finished.
     */
    private String message = "";
    /**
     * Latest text reported by the fragments; these stay empty until a callback fires, so an
     * untouched form fails the length checks.
     */
    private String caseN = "";
    private String missionN = "";
    private String ptwN = "";
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validation);

        if (user == null) {
            // The stored user is looked up by the phone saved in default preferences; the data
            // source is opened for this one query and closed right after.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            UserDataSource userDataSource = new UserDataSource(this);
            userDataSource.open();
            //Get user info
            user = userDataSource.getUser(prefs.getString("phone", ""));

            userDataSource.close();
        }

        if (findViewById(R.id.validation_form_content) != null) {

            // Built on every create so changeFragment has an instance to swap back to, but added
            // only when there is no saved state.
            firstFragment = ValidationForm1Fragment.newInstance(user);

            //If there is other Fragment don't overlap: on recreation the fragment manager restores it
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.validation_form_content, firstFragment).commit();
            }
        }

        button1 = findViewById(R.id.button1_validation);
        button1.setOnClickListener(this);
        button2 = findViewById(R.id.button2_validation);
        button2.setOnClickListener(this);
        button3 = findViewById(R.id.button3_validation);
        button3.setOnClickListener(this);

        textView = findViewById(R.id.validation_description);

        // Internal users validate by case number only, so option is fixed at 1 and the form switch
        // buttons are hidden.
        if (user.getProfile() == Constants.kUserInternal) {
            option = 1;
            findViewById(R.id.button_layout).setVisibility(View.GONE);
            textView.setText(getString(R.string.validation_description3));
        }

        // Loaded once from assets and shared by the three buttons and the description text.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
        button1.setTypeface(font);
        button2.setTypeface(font);
        button3.setTypeface(font);
        textView.setTypeface(font);


        initToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView textView = findViewById(R.id.toolbar_title);
            textView.setText(R.string.key_expiration_title);
            setSupportActionBar(toolbar);
            LinearLayout toolbarBack = findViewById(R.id.toolbar_back_layout);
            toolbarBack.setVisibility(View.VISIBLE);
            toolbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Swaps the text colour and background drawable: white text on the selected drawable, night
     * blue on the unselected one.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button1_validation:
                // Switching to the first form sets option back to 0, or to 1 for internal users,
                // so onEditTextCompleted routes input into the right field.
                if (user.getProfile() == Constants.kUserInternal)
                    option = 1;
                else
                    option = 0;
                changeColorButtons(false);
                changeFragment(false);
                break;
            case R.id.button2_validation:
                // The PTW form uses option 2; its fields reach ptwN and missionN through
                // onPTWChanged and onMissionChanged.
                changeColorButtons(true);
                changeFragment(true);
                option = 2;
                break;
            case R.id.button3_validation:
                // Offline, only an alert is shown and no request is made.
                if (!Utils.isThereConnection(this)) {
                    Utils.noConnectionAlert(this);
                } else {
                    getPermissionStatus();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        // finish is called instead of super, so the fragment back stack built by changeFragment is
        // never popped and back always leaves the screen.
        finish();
    }

    /**
     * Check the entered data and request its validity to the server
     */
    private void getPermissionStatus() {

        // Each mode checks exact lengths; in mode 2 a 7-character PTW fails before the mission is
        // checked, so one tap shows only one alert.
        boolean isDataCorrect = true;

        switch (option) {
            case 0:
                if (missionN.length() != Constants.kMaxMissionNumber) {
                    Utils.showAlert(ValidationActivity.this, CustomAlertDialog.AlertDialogType.ERROR,
                            getString(R.string.error_validation_description1));
                    isDataCorrect = false;
                }
                break;
            case 1:
                if (caseN.length() != Constants.kMaxCaseNumber) {
                    Utils.showAlert(ValidationActivity.this, CustomAlertDialog.AlertDialogType.ERROR,
                            getString(R.string.error_validation_description2));
                    isDataCorrect = false;
                }
                break;
            case 2:
                // A PTW number must be exactly 8 characters long.
                if (ptwN.length() != 8) {
                    Utils.showAlert(ValidationActivity.this, CustomAlertDialog.AlertDialogType.ERROR,
                            getString(R.string.error_validation_description3));
                    isDataCorrect = false;
                } else if (missionN.length() != Constants.kMaxMissionNumber) {
                    Utils.showAlert(ValidationActivity.this, CustomAlertDialog.AlertDialogType.ERROR,
                            getString(R.string.error_validation_description1));
                    isDataCorrect = false;
                }
                break;
        }

        if (isDataCorrect) {
            // All three values are passed, and doInBackground blanks the ones the current mode
            // does not use.
            mAuthTask = new ValidateTask(missionN, caseN, ptwN);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * false shows the first form and true the second, which is created on first use and reused
     * after that; each switch is added to the back stack.
     */
    private void changeFragment(Boolean forms) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (!forms) {
            transaction.replace(R.id.validation_form_content, firstFragment);
        } else {
            if (secondFragment == null) {
                secondFragment = new ValidationForm2Fragment();
            }
            transaction.replace(R.id.validation_form_content, secondFragment);
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Change color buttons to select the correct
     */
    private void changeColorButtons(boolean form) {
        if (!form) {
            setLeftButtonSelected(true);
            setRightButtonSelected(false);
            textView.setText(getString(R.string.validation_description1));
        } else {
            setLeftButtonSelected(false);
            setRightButtonSelected(true);
            textView.setText(getString(R.string.validation_description2));
        }
    }

    /**
     * Runs the server check off the UI thread; onPreExecute and onPostExecute run on the UI thread
     * and show and dismiss the progress dialog.
     */
    public class ValidateTask extends AsyncTask<Void, Void, Boolean> {

        private String mMission;
        private String mCase;
        private String mPTW;

        private ProgressDialog progressDialog;

        public ValidateTask(String mMission, String mCase, String mPTW) {
            this.mMission = mMission;
            this.mCase = mCase;
            this.mPTW = mPTW;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ValidationActivity.this, "", getResources().
                    getString(R.string.load_dialog_description), true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stays false unless a listed response code sets it; a code missing from the switch
            // leaves it false and message unchanged.
            Boolean valid = false;
            MyCalnolixESBAPI myCalnolixESBAPI = new MyCalnolixESBAPI();
            myCalnolixESBAPI.initParams();
            // Options 0 and 1 send CHECK_VALIDITY and option 2 sends CHECK_PTW; the loaded user's
            // phone is sent in every case.
            if (option == 0 || option == 1) {
                myCalnolixESBAPI.addParam("cmd", "CHECK_VALIDITY");
            } else {
                myCalnolixESBAPI.addParam("cmd", "CHECK_PTW");
            }
            myCalnolixESBAPI.addParam("phone", user.getPhone());

            switch (option) {
                case 0:
                    myCalnolixESBAPI.addParam("mission", mMission);
                    //Empty for other cases
                    mCase = "";
                    mPTW = "";
                    break;
                case 1:
                    myCalnolixESBAPI.addParam("caseid", mCase);
                    //Empty for other cases
                    mMission = "";
                    mPTW = "";
                    break;
                case 2:
                    myCalnolixESBAPI.addParam("ptw", mPTW);
                    myCalnolixESBAPI.addParam("mission", mMission);
                    //Empty for other cases
                    mCase = "";
                    break;
            }

            try {
                // The reply is parsed as a JSON object; if the responseCode key is missing, valid
                // stays false and message keeps its earlier value.
                String result = myCalnolixESBAPI.getInfoFromServer(myCalnolixESBAPI.getBaseURL());
                JSONObject jObject = new JSONObject(result);
                if (jObject.has("responseCode")) {
                    int responseCode = jObject.getInt("responseCode");
                    // valid only chooses the alert style: most codes, including expired or
                    // incorrect ones, give an INFO alert with the server message, while
                    // kStatusPhoneActivated, kStatusFieldRequired and kStatusCheckValKO give an
                    // ERROR alert.
                    switch (responseCode) {
                        case Constants.kStatusCheckPTWOK:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckPTWNeedSync:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValKeyNotDeclared:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValOK:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusPTWIncorrect:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusPTWNoAccess:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValOKIDBlock:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValOKValidated:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValOKMissionOpen:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValOKMissionBlock:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValOKExpired:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusFieldRequired:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusCheckValKeyNeedDeclared:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValKO:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusCheckPWTKOValidated:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusCheckValOKNoDeclared:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                        case Constants.kStatusPTWExpired:
                            message = jObject.getString("message");
                            valid = true;
                            break;
                    }
                }
            } catch (IOException e) {
                // A network or parse failure puts a generic download error in message and returns
                // false, which gives an ERROR alert.
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            } catch (JSONException e) {
                message = getString(R.string.error_download_task);
                e.printStackTrace();
            }
            return valid;
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clearing mAuthTask lets onDestroy skip a task that has already finished.
            mAuthTask = null;

            if (success) {
                Utils.showAlert(ValidationActivity.this, CustomAlertDialog.AlertDialogType.INFO, message);
            } else {
                Utils.showAlert(ValidationActivity.this, CustomAlertDialog.AlertDialogType.ERROR, message);
            }
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAuthTask != null) {
            // Cancels with interruption and dismisses the task's dialog, because the activity
            // window is going away.
            mAuthTask.cancel(true);
            mAuthTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onEditTextCompleted(String updatedText) {
        // First-form text goes to missionN in mode 0 and to caseN in mode 1; in mode 2 it is
        // ignored, because that form reports through the two callbacks below.
        if (option == 0) {
            missionN = updatedText;
        } else if (option == 1)
            caseN = updatedText;
    }

    @Override
    public void onPTWChanged(String updatedText) {
        ptwN = updatedText;
    }

    @Override
    public void onMissionChanged(String updatedText) {
        missionN = updatedText;
    }
}
