/*
 * Shows a wind-speed warning for a `Work`, asks the user whether the wind check passed or failed,
 * and reports the answer to the server. When the work's alert type is `NONE`, `onCreate` skips
 * straight to `FinishWorkFragment`. Otherwise it records the alert name under "wind_status" in the
 * default shared preferences. Each button tap starts a `WindTask`. A reply code of
 * `kStatusWindCorrect` clears "wind_status" and moves on to the same next fragment. Any other
 * outcome shows an error alert and leaves the user on this screen to try again.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.WindAlertType;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WindFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys for the two `Serializable` arguments set by `newInstance` and read in `onCreate`.
     */
    private static final String WORK_PARAM = "WORK_PARAM";
    private static final String USER_PARAM = "USER_PARAM";

    private Work work;
    private User user;

    private LinearLayout windLayout;
    private Button passBttn;
    private Button failedBttn;
    /**
     * The running report task, or null. `onDestroy` cancels it, and the task clears it when it
     * ends.
     */
    private WindTask windTask = null;

    public WindFragment() {
        // Required empty public constructor
    }

    public static WindFragment newInstance(Work work, User user) {
        WindFragment fragment = new WindFragment();
        Bundle args = new Bundle();
        args.putSerializable(WORK_PARAM, work);
        args.putSerializable(USER_PARAM, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            work = (Work) getArguments().getSerializable(WORK_PARAM);
            user = (User) getArguments().getSerializable(USER_PARAM);
        }

        // For `NONE` the replace is committed from `onCreate`, before this fragment has built any
        // view.
        if(work.getWindAlertType().equals(WindAlertType.NONE)){
            goToNextFragment();
        }
        else{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The alert name persists beyond this fragment and is removed only after the server
            // accepts a report.
            editor.putString("wind_status", work.getWindAlertType().getName());
            editor.apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wind, container, false);

        // The title lives in the host activity's layout, not in this fragment's view.
        initToolbar();

        windLayout = view.findViewById(R.id.wind_layout);
        passBttn = view.findViewById(R.id.wind_pass_button);
        passBttn.setOnClickListener(this);
        failedBttn = view.findViewById(R.id.wind_failed_button);
        failedBttn.setOnClickListener(this);

        TextView title = view.findViewById(R.id.wind_title);
        TextView description = view.findViewById(R.id.wind_description);
        TextView description_order = view.findViewById(R.id.wind_description_order);

        // Only `ERROR`, `AMBER` and `RED` set texts and a background; any other value keeps the
        // layout's defaults. `ERROR` uses the "white" resources.
        switch (work.getWindAlertType()){
            case ERROR:
                title.setText(R.string.wind_speed_title_white);
                description.setText(R.string.wind_speed_description_white);
                description_order.setText(R.string.wind_speed_description_order_white);
                windLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.wind_white_layout));
                break;
            case AMBER:
                title.setText(R.string.wind_speed_title_amber);
                description_order.setText(R.string.wind_speed_description_order_amber);
                description.setText(R.string.wind_speed_description_amber);
                windLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.wind_amber_layout));
                break;
            case RED:
                title.setText(R.string.wind_speed_title_red);
                description_order.setText(R.string.wind_speed_description_order_red);
                description.setText(R.string.wind_speed_description_red);
                windLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.wind_red_layout));
                break;
        }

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
        if (windTask != null) {
            windTask.cancel(true);
            windTask.progressDialog.dismiss();
        }
    }

    /**
     * Quietly skipped when the activity has no `toolbar_title` view.
     */
    private void initToolbar() {
        TextView titleToolbar = getActivity().findViewById(R.id.toolbar_title);
        if (titleToolbar != null) {
            titleToolbar.setText(R.string.wind_title);
        }
    }

    /**
     * Replaces the content of `R.id.work_content` and adds the change to the back stack, so Back
     * returns here.
     */
    private void goToNextFragment (){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.work_content, FinishWorkFragment.newInstance(work, user));
        fragmentTransaction.addToBackStack(null);
        // The reply may arrive after the user left the app and its state was saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {

        // Checked before any task is created, so offline taps only show the connection alert.
        if (!Utils.isThereConnection(getContext())) {
            Utils.noConnectionAlert(getContext());
            return;
        }

        // The tapped button picks the `wind_check` value, "FAILED" or "PASSED".
        switch (v.getId()){
            case R.id.wind_failed_button:
                windTask = new WindTask("FAILED");
                break;
            case R.id.wind_pass_button:
                windTask = new WindTask("PASSED");
                break;
        }
        windTask.execute((Void) null);
    }

    public class WindTask extends AsyncTask<Void, Void, Boolean> {

        private String windResult;
        /**
         * Each task keeps its own error text, which stays null unless the server sends one or the
         * request fails.
         */
        private String message;
        private ProgressDialog progressDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        WindTask(String windResult) {
            this.windResult = windResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean result =  false;

            MyCalnolixESBAPI myCalnolixESBAPI = new MyCalnolixESBAPI();
            myCalnolixESBAPI.initParams();
            myCalnolixESBAPI.addParam("cmd", "RIGGING_WORK_CHECK");
            myCalnolixESBAPI.addParam("wind_check", windResult);
            // The report is keyed by the user's phone and the work's table ID, sent as text.
            myCalnolixESBAPI.addParam("phone", user.getPhone());
            myCalnolixESBAPI.addParam("loneid", String.valueOf(work.getTableID()));

            try {

                String responseFromServer = myCalnolixESBAPI.getInfoFromServer(myCalnolixESBAPI.getBaseURL());

                JSONObject jsonObject = new JSONObject(responseFromServer);

                // Only `kStatusWindCorrect` succeeds. With `kStatusWindIncorrect` the server's
                // message is shown. With other codes or no code, `message` stays null.
                if (jsonObject.has("responseCode")) {
                    int responseCode = jsonObject.getInt("responseCode");
                    switch (responseCode) {
                        case Constants.kStatusWindCorrect: //Success

                            result = true;

                            break;
                        case Constants.kStatusWindIncorrect:
                            message = jsonObject.getString("message");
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

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so `onDestroy` no longer targets a finished task.
            windTask = null;
            if (success) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Putting null through a `SharedPreferences` editor removes the key, which clears
                // the alert recorded in `onCreate`.
                editor.putString("wind_status", null);
                editor.apply();

                // Moves on only after the preference edit has been applied.
                goToNextFragment();
            } else{
                Utils.showAlert(getActivity(), CustomAlertDialog.AlertDialogType.ERROR,message);
            }
            // Dismissed after both outcomes, after the alert or the transaction has been started.
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // Reached after `cancel` from `onDestroy` instead of `onPostExecute`, so no alert or
            // navigation happens.
            windTask = null;
            progressDialog.dismiss();
        }
    }
}
