/*
 * Registers a phone number with the server before validation. A tap on the send button checks
 * connectivity, then attemptLogin validates the prefix and phone fields and starts UserLoginTask,
 * which posts an APP_REGISTRATION command with the Firebase push token and the number. On success
 * the number is stored in shared preferences and the local user table, and a ValidationFragment
 * replaces the form and goes on the back stack; otherwise an error alert shows the server's or a
 * generic message. mAuthTask, prefixS, phoneS and message are shared between the activity and the
 * task, and no request can start before the push token has arrived.
 */
package com.calnolix.mylockenforesb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.fragments.ValidationFragment;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity{

    /**
     * Minimum character count of the phone field as typed; a shorter entry is rejected before any
     * request is made.
     */
    private final int MIN_PHONE_LENGTH = 9;
    /**
     * Counted on the raw text, so a leading plus sign counts toward the four characters.
     */
    private final int MIN_PREFIX_LENGTH = 4;
    private final String PLUS = "+";
    private EditText mPrefixView;
    private EditText mPhoneView;
    /**
     * Non-null only while a registration request runs; attemptLogin uses it to refuse a second
     * request and onDestroy uses it to cancel the pending one.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Prefix and phone captured at the last attempt; prefixS has its leading plus removed, and the
     * two are later joined for the ValidationFragment.
     */
    private String prefixS;
    private String phoneS;
    private TextView mTextView;
    private Button mSendButton;
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the main thread to
     * build the error alert.
     */
    private String message;
    /**
     * Null until the FirebaseMessaging token request succeeds.
     */
    private String firebaseToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The token arrives asynchronously; attemptLogin ignores taps until this listener has run.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, token -> {
            firebaseToken = token;
        });

        mPrefixView = findViewById(R.id.prefix);
        mPhoneView = findViewById(R.id.phone);
        mTextView = findViewById(R.id.textView);
        mSendButton = findViewById(R.id.email_sign_in_button);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection no request starts, and a no-connection alert is shown
                // instead.
                if(Utils.isThereConnection(getApplicationContext()))
                    attemptLogin();
                else
                    Utils.noConnectionAlert(LoginActivity.this);
            }
        });

        // Loads a font from the app's assets and applies it to the label, both inputs and the
        // button.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
        mTextView.setTypeface(type);
        mPrefixView.setTypeface(type);
        mPhoneView.setTypeface(type);
        mSendButton.setTypeface(type);

        initToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The title and the action bar are set only when the layout includes a toolbar.
        if(null!=toolbar){
            TextView title = findViewById(R.id.toolbar_title);
            title.setText(R.string.register_title);
            setSupportActionBar(toolbar);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Attempts to register the phone number specified by the login form.
     * If there are form errors (short prefix or phone, missing fields), the
     * errors are presented and no actual registration attempt is made.
     */
    private void attemptLogin() {

        // Only one registration request at a time; repeated taps are ignored until onPostExecute
        // or onCancelled clears mAuthTask, and until the push token has arrived.
        if (mAuthTask != null || firebaseToken == null)
            return;

        // Reset errors.
        mPrefixView.setError(null);
        mPhoneView.setError(null);

        // Store values at the time of the login attempt.
        prefixS = mPrefixView.getText().toString();
        phoneS = mPhoneView.getText().toString();

        // For example, "+351" has four characters and passes, while "351" has three and is
        // rejected.
        if(prefixS.length()<MIN_PREFIX_LENGTH){
            Utils.showAlert(this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_login_empty_prefix));
            return;
        }

        // The substring call is in range because the prefix has at least four characters here;
        // only one leading plus is removed, so "+351" becomes "351".
        if(prefixS.substring(0, 1).equalsIgnoreCase(PLUS))
            prefixS = prefixS.substring(1);

        if(phoneS.length()<MIN_PHONE_LENGTH){
            Utils.showAlert(this, CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.error_login_empty_phone));
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // Check that a prefix was entered.
        if(TextUtils.isEmpty(prefixS)) {
            mPrefixView.setError(getString(R.string.error_field_required));
            focusView = mPrefixView;
            cancel = true;
        }

        // Check that a phone number was entered.
        if (TextUtils.isEmpty(phoneS)) {
            mPhoneView.setError(getString(R.string.error_field_required));
            focusView = mPhoneView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mAuthTask = new UserLoginTask(prefixS, phoneS);
            // The single null argument is ignored; the task reads the prefix and phone it captured
            // in its constructor.
            mAuthTask.execute((Void) null);
        }
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        final FragmentManager fm = getSupportFragmentManager();
        // With the validation fragment on the back stack, back simply pops it; only on the bare
        // form does the user have to confirm leaving.
        if (fm.getBackStackEntryCount() == 0) {
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
            customAlertDialog.setIconType(CustomAlertDialog.AlertDialogType.ERROR);
            customAlertDialog.setMessage(getString(R.string.exit_description));
            customAlertDialog.setPositiveButton(getString(R.string.alert_accept), new View.OnClickListener() {
                public void onClick(View v) {
                    customAlertDialog.dismiss();
                    // Calls the superclass behaviour directly, because calling this override again
                    // would reopen the dialog.
                    LoginActivity.super.onBackPressed();
                }
            });
            customAlertDialog.setNegativeButton(getString(R.string.alert_cancel), new View.OnClickListener() {
                public void onClick(View v) {
                    customAlertDialog.dismiss();
                }
            });
            customAlertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private void goToValidationFragment(){
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment receives the prefix without its plus followed by the phone as typed, e.g.
        // "351" + "912345678" gives "351912345678".
        transaction.replace(R.id.login_content, ValidationFragment.newInstance(prefixS+phoneS));
        transaction.addToBackStack("validation_fragment");
        // commitAllowingStateLoss lets the transaction run even if the activity state was saved
        // while the request ran; the change can then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        if (mAuthTask != null) {
            // Cancelling makes onCancelled run instead of onPostExecute, and the dialog is
            // dismissed here so it does not outlive the activity's window.
            mAuthTask.cancel(true);
            if (mAuthTask.progressDialog != null)
                mAuthTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Opens TermsConditionActivity and finishes this one, so back does not return to the
     * registration form.
     */
    public void initTermsConditionActivity() {
        Intent intent = new Intent(this, TermsConditionActivity.class);
        startActivity(intent);
        finish();
    }

    private void saveUser(String phone, int logged, int profile){
        // Keeps the number in two places: under the "phone" key in the default shared preferences,
        // and as a row created through UserDataSource, which is opened before createUser and
        // closed right after.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("phone", phone);
        editor.apply();
        UserDataSource userDataSource = new UserDataSource(this);
        userDataSource.open();
        userDataSource.createUser(phone, logged, profile);
        userDataSource.close();
    }

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mPrefix;
        private final String mPhone;
        private ProgressDialog progressDialog;

        UserLoginTask( String prefix, String phone) {
            mPrefix = prefix;
            mPhone = phone;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean ok = false;
            MyCalnolixESBAPI calnolixESBAPI = new MyCalnolixESBAPI();
            String info;
            JSONObject object;
            int responseCode;

            message = getString(R.string.error_download_task);
            calnolixESBAPI.initParams();
            calnolixESBAPI.addParam("cmd", "APP_REGISTRATION");
            // The token is non-null here because attemptLogin returns early until it has arrived.
            calnolixESBAPI.addParam("fb_token", firebaseToken);
            // Plus signs inside the phone text are sent as %2B; the prefix already lost its
            // leading plus in attemptLogin.
            String phone = mPrefix + mPhone.replace(PLUS,"%2B");
            calnolixESBAPI.addParam("phone", phone);

            try {
                // Runs the network call on the worker thread; an IO or JSON parse failure falls
                // back to the generic error message.
                info = calnolixESBAPI.getInfoFromServer(calnolixESBAPI.getBaseURL());
                object = new JSONObject(info);
                // A reply without responseCode, or with an unlisted code, leaves ok false and
                // the generic error message set above.
                if(object.has("responseCode")) {
                    responseCode = object.getInt("responseCode");
                    // The three listed failure codes replace the message with the server's text;
                    // only kStatusRegistrationOK sets ok.
                    switch (responseCode) {
                        case Constants.kStatusRegistrationKO:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusFieldRequired:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusRegistrationOK:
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
            }

            return ok;
        }

        @Override
        protected void onPostExecute(final Boolean ok) {
            // Cleared before anything else, so attemptLogin accepts a new request once this one
            // has finished.
            mAuthTask = null;
            progressDialog.dismiss();

            if (ok) {
                // Saves the user before switching fragments; logged in and profile are stored as 0
                // at this stage.
                saveUser(mPrefix+mPhone, 0, 0);
                goToValidationFragment();
            } else {
                // Shows either the server's text or the generic message preset in doInBackground.
                Utils.showAlert(LoginActivity.this, CustomAlertDialog.AlertDialogType.ERROR, message);
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indeterminate spinner is kept in the task so that onPostExecute, onCancelled and
            // onDestroy can dismiss it.
            progressDialog = ProgressDialog.show( LoginActivity.this,"",
                    getResources().getString(R.string.load_dialog_description), true );
        }

    }
}
