/*
 * Lets the user choose a new finish time on a 24-hour time picker and sends it to the server as a
 * LATE_EXIT command, closing the screen when the server accepts it. onCreate loads the current
 * work and user, presets the picker to the current time and wires the save button, which checks
 * for a connection before calling sendNewFinishHour. That method reads the picker and starts
 * SendHourTask, which shows a progress dialog, sends the request off the UI thread and passes any
 * error text back through the shared message field. Going back asks for confirmation, and
 * onDestroy cancels a running task and dismisses its dialog.
 */
package com.calnolix.mylockenforesb;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LateExitActivity extends AppCompatActivity {
    Button button;
    TimePicker timePicker;
    private Work work;
    private User user;
    private SendHourTask mAuthTask;
    /**
     * Last hour and minute read from the picker, set by sendNewFinishHour each time a request
     * starts.
     */
    int fHour, fMin;
    /**
     * Written by SendHourTask in the background and read in onPostExecute: either the server's
     * message or the generic download error.
     */
    private String message;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_late_exit);

        work = Utils.getCurrentWork(this);
        user = Utils.getCurrentUser(this);

        button = findViewById(R.id.late_save_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection no task is started and only the no-connection alert is
                // shown.
                if (!Utils.isThereConnection(LateExitActivity.this)) {
                    Utils.noConnectionAlert(LateExitActivity.this);
                } else {
                    sendNewFinishHour();
                }
            }
        });
        timePicker = findViewById(R.id.late_timePicker);
        timePicker.setIs24HourView(true);
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minut = cal.get(Calendar.MINUTE);
        // setHour and setMinute exist from API 23; older versions need the deprecated
        // setCurrentHour and setCurrentMinute, and sendNewFinishHour makes the same split when
        // reading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minut);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minut);
        }

        initToolbar();
    }

    private void initToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            TextView title = findViewById(R.id.toolbar_title);
            LinearLayout backLayout = findViewById(R.id.toolbar_back_layout);
            backLayout.setVisibility(View.VISIBLE);
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            title.setText(R.string.late_exit_title);
            setSupportActionBar(toolbar);
        }
    }

    private void sendNewFinishHour() {

        int hour, minutes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minutes = timePicker.getMinute();
        } else {
            hour = timePicker.getCurrentHour();
            minutes = timePicker.getCurrentMinute();
        }

        fHour = hour;
        fMin = minutes;

        // The work identifier is turned into a string by concatenation and sent as the loneid
        // parameter.
        mAuthTask = new SendHourTask(hour, minutes, work.getIdentifier() + "");
        mAuthTask.execute((Void) null);
    }

    /*
    Task que envía al servidor la nueva hora de salida.
     */
    public class SendHourTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private int mHour;
        private int mMin;
        /**
         * Identifier of the current work, sent as loneid.
         */
        private String mLone;

        SendHourTask(int Hour, int Minutes, String Lone) {
            mHour = Hour;
            mMin = Minutes;
            mLone = Lone;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            MyCalnolixESBAPI api = new MyCalnolixESBAPI();
            // Set before the request so that any path not replacing it ends with the generic
            // error.
            message = getString(R.string.error_download_task);
            api.initParams();
            api.addParam("cmd", "LATE_EXIT");
            api.addParam("phone", user.getPhone());
            api.addParam("loneid", mLone);

            // The calendar starts at the current date and time and only the hour and minute are
            // replaced, so the day stays today and the current seconds and milliseconds remain.
            // Example: picking 18:30 at 17:05:12 sends today's 18:30:12 in epoch milliseconds,
            // even if the chosen time is earlier than now.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, mHour);
            cal.set(Calendar.MINUTE, mMin);
            long absoluteTime = cal.getTimeInMillis();

            api.addParam("lateexit", String.valueOf(absoluteTime));

            String result = null;
            try {
                result = api.getInfoFromServer(api.getBaseURL());
                JSONObject jsonObject = new JSONObject(result);
                // Only 1000 counts as success. -800 and -1000 take the server's message. Other
                // codes, or a reply without responseCode, keep the generic error message set above
                // and the task reports failure.
                if (jsonObject.has("responseCode")) {
                    switch (jsonObject.getInt("responseCode")) {
                        case Constants.kStatusLateOK:
                            success = true;
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = jsonObject.getString("message");
                            break;
                        case Constants.kStatusLateKO:
                            message = jsonObject.getString("message");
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

            return success;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared so onDestroy does not try to cancel a task that has already ended.
            mAuthTask = null;
            if (success) {
                finish();
            } else {
                Utils.showAlert(LateExitActivity.this, CustomAlertDialog.AlertDialogType.ERROR, message);
            }
            // The dialog exists here because onPreExecute creates it on the UI thread before
            // doInBackground runs.
            progressDialog.dismiss();
        }


        @Override
        protected void onCancelled() {
            mAuthTask = null;
            // Cancelling through onDestroy lands here instead of onPostExecute, so the dialog must
            // be dismissed here too.
            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(LateExitActivity.this, "",
                    getResources().getString(R.string.load_dialog_description), true);
        }

    }

    @Override
    protected void onDestroy() {
        // The task keeps a reference to this activity; cancelling stops onPostExecute from running
        // on a destroyed screen, and its dialog is dismissed so it is not left attached to the
        // window.
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            if (mAuthTask.progressDialog != null)
                mAuthTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        final CustomAlertDialog alertDialog = new CustomAlertDialog(LateExitActivity.this);
        alertDialog.setIconType(CustomAlertDialog.AlertDialogType.ERROR);
        alertDialog.setMessage(getString(R.string.back_description));
        alertDialog.setPositiveButton(getString(R.string.alert_accept), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Calls the superclass directly; calling this override again would show the
                // confirmation dialog once more instead of leaving.
                LateExitActivity.super.onBackPressed();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.alert_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
