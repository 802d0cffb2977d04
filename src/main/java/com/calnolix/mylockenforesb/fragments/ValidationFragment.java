/*
 * Lets a user enter an SMS code and a second numeric code, checks them locally, then sends both
 * with the phone number to the server. The tap handler checks the connection and `validateForm`
 * first, and only then starts `CheckCodesByUserTask`. That task's `doInBackground` makes the
 * request and `onPostExecute` acts on the reply. On success the user row is stored as validated
 * with the profile the server returned, and `LoginActivity` moves on to its terms step. On failure
 * an error alert shows `message`. `message` is shared state, written both by `validateForm` and by
 * the task.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.LoginActivity;
import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationFragment extends Fragment {

    /**
     * Argument key written by `newInstance` and read back in `onCreate`.
     */
    private static final String PHONE_PARAM = "phone";

    private EditText codeSMS;
    private EditText codeESB;
    private String codeSMSs;
    private String codeESBs;
    /**
     * Alert text for the last failure. It is set on the main thread by `validateForm` and on the
     * worker thread by `doInBackground`.
     */
    private String message;
    private String phone;

    /**
     * The task in flight, or null. `onDestroy` cancels it, and both task end callbacks set it back
     * to null.
     */
    private CheckCodesByUserTask mAuthTask = null;

    public ValidationFragment() {
        // Required empty public constructor
    }

    /**
     * The phone travels in the argument `Bundle`, so the platform restores it when it re-creates
     * the fragment through the empty constructor.
     */
    public static ValidationFragment newInstance(String phone) {
        ValidationFragment fragment = new ValidationFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_PARAM, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, `phone` stays null and is sent as is in the request.
        if (getArguments() != null) {
            phone = getArguments().getString(PHONE_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_validation, container, false);

        codeSMS = view.findViewById(R.id.codeSMS);
        codeESB = view.findViewById(R.id.codeESB);

        Button sendCode = view.findViewById(R.id.sendButton);
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offline taps stop here, before any field is read or validated.
                if (!Utils.isThereConnection(getActivity())) {
                    Utils.noConnectionAlert(getContext());
                    return;
                }

                // Both values are trimmed, so " 1234 " is checked and sent as "1234".
                codeESBs = codeESB.getText().toString().trim();
                codeSMSs = codeSMS.getText().toString().trim();

                // On failure `validateForm` has already set `message`, which the else branch
                // shows.
                if (validateForm()) {
                    mAuthTask = new CheckCodesByUserTask(codeSMSs, codeESBs);
                    mAuthTask.execute((Void) null);
                } else {
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
                }
            }
        });

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        codeSMS.setTypeface(typeface);
        codeESB.setTypeface(typeface);
        codeESB.setTypeface(typeface);

        return view;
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

    /**
     * The inner class reads the fragment's `phone` and writes its `message` and `mAuthTask`.
     */
    public class CheckCodesByUserTask extends AsyncTask<Void, Void, Boolean> {

        private final String codeSMSs;
        private final String codeESBs;
        /**
         * Stays 0 unless the server answers `kStatusValidationOK`.
         */
        private int mProfile = 0;

        private ProgressDialog progressDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        CheckCodesByUserTask(String codeSMSs, String codeESBs) {

            this.codeSMSs = codeSMSs;
            this.codeESBs = codeESBs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, indeterminate progress shown for the whole request; either
            // `onPostExecute` or `onCancelled` dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean result =  false;

            MyCalnolixESBAPI myCalnolixESBAPI = new MyCalnolixESBAPI();
            myCalnolixESBAPI.initParams();
            myCalnolixESBAPI.addParam("cmd", "APP_VALIDATION");
            myCalnolixESBAPI.addParam("phone", phone);
            myCalnolixESBAPI.addParam("sms_code", codeSMSs);
            myCalnolixESBAPI.addParam("esb_code", codeESBs);

            try {

                String responseFromServer = myCalnolixESBAPI.getInfoFromServer(myCalnolixESBAPI.getBaseURL());

                JSONObject jsonObject = new JSONObject(responseFromServer);

                // A reply without `responseCode` leaves `result` false and `message` unchanged.
                // The alert then repeats whatever text an earlier check left there.
                if (jsonObject.has("responseCode")) {
                    int responseCode = jsonObject.getInt("responseCode");
                    switch (responseCode) {
                        case Constants.kStatusValidationOK: //Success
                            result = true;
                            // The profile comes as a string inside the nested "message" object and
                            // is parsed, so "2" becomes 2.
                            mProfile = Integer.parseInt(jsonObject.getJSONObject("message").getString("user_profile"));
                            break;
                        case Constants.kStatusValidationKO:
                            message = jsonObject.getString("message");
                            break;
                        case Constants.kStatusFieldRequired:
                            message = jsonObject.getString("message");
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = jsonObject.getString("message");
                            break;
                        // Unlisted codes fail without touching `message`.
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

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a later `onDestroy` does not try to cancel a task that has already
            // finished.
            mAuthTask = null;
            if (success) {
                // 1 is the validated state stored for this phone, together with the server's
                // profile.
                saveUser(phone , 1, mProfile);
                ((LoginActivity)getActivity()).initTermsConditionActivity();
            } else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }
            // Runs after either branch, so the dialog closes on success and on failure alike.
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Rejects an empty field first, then any field that is not all digits; both codes were trimmed
     * when read. Sets message for the alert.
     */
    private boolean validateForm() {

        if (codeSMSs.isEmpty() || codeESBs.isEmpty()) {
            message = getString(R.string.error_validation_empty);
            return false;
        }

        // The pattern alone would accept an empty string; the check above has already ruled that
        // out. "12a4" fails here.
        if (!codeSMSs.trim().matches("^[0-9]*$") || !codeESBs.trim().matches("^[0-9]*$")) {
            message = getString(R.string.error_validation_wrong);
            return false;
        }

        return true;
    }

    /**
     * `open` and `close` bracket the single `updateUser` call on a fresh data source.
     */
    private void saveUser(String phone, int stateValidated, int profile){
        final UserDataSource userDataSource = new UserDataSource(getActivity());
        userDataSource.open();
        userDataSource.updateUser(phone, stateValidated, profile);
        userDataSource.close();
    }
}
