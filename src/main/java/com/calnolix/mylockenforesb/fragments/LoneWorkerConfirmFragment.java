/*
 * Lets the user confirm working alone on the current work, cancel that status, or ask for
 * emergency assistance, and sends each choice to the server. newInstance packs the Work and User
 * into the arguments, and onCreate unpacks them. onCreateView wires the two buttons and the
 * emergency layout to onClick. Each click starts a new ConfirmationLoneWorkerTask with option 0, 1
 * or 2: it shows a progress dialog, sends the matching command off the main thread, sets the
 * work's lone-worker flag from the reply code, and then either restarts MainActivity or shows an
 * alert. onDestroy cancels a task still running and dismisses its dialog.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.MainActivity;
import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.objects.WorkType;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.DevelopmentWorkAsyncTask;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoneWorkerConfirmFragment extends Fragment implements View.OnClickListener {

    private static final String WORK_PARAM = "WORK_PARAM";
    private static final String USER_PARAM = "USER_PARAM";

    private Work work;
    private User user;
    private Button button1, button2;
    private TextView emergencyAssistanceText;
    private RelativeLayout emergencyLayout;
    /**
     * Latest task started by onClick; set back to null when it finishes or is cancelled, so
     * onDestroy only acts on a task still in flight.
     */
    private ConfirmationLoneWorkerTask mAuthTask;
    /**
     * Text for the alert in onPostExecute. doInBackground fills it from the server's message or
     * from a string resource.
     */
    private String message;

    private ArrayList<Integer> windWorks = new ArrayList<>();
    private ArrayList<Integer> developmentWorks = new ArrayList<>();

    private int alone = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment
     * LoneWorkerConfirmFragment.
     */
    public static LoneWorkerConfirmFragment newInstance(Work work, User user) {
        LoneWorkerConfirmFragment fragment = new LoneWorkerConfirmFragment();
        Bundle args = new Bundle();
        args.putSerializable(WORK_PARAM, work);
        args.putSerializable(USER_PARAM, user);
        fragment.setArguments(args);
        return fragment;
    }

    public LoneWorkerConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // work and user come only from newInstance, and the task reads both without null checks.
        if (getArguments() != null) {
            work = (Work) getArguments().getSerializable(WORK_PARAM);
            user = (User) getArguments().getSerializable(USER_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lone_worker_confirm, container, false);

        button1 = v.findViewById(R.id.work_lone_yes);
        button1.setOnClickListener(this);
        button2 = v.findViewById(R.id.work_lone_cancel);
        button2.setOnClickListener(this);
        emergencyLayout = v.findViewById(R.id.emergency_assistance_layout);
        emergencyAssistanceText = v.findViewById(R.id.emergency_assistance_text);
        emergencyLayout.setOnClickListener(this);

        //init development work type list
        if (DevelopmentWorkAsyncTask.developmentWorks.isEmpty()) {
            // If DevelopmentWorkAsyncTask has not filled its shared list yet, identifiers come
            // from Utils.initDevelopmentWorktype. Otherwise the field points at that static list
            // itself, so the two hold the same object.
            ArrayList<WorkType> devs = Utils.initDevelopmentWorktype(getContext());
            for (WorkType wt : devs) {
                this.developmentWorks.add(wt.getIdentifier());
            }
        } else {
            this.developmentWorks = DevelopmentWorkAsyncTask.developmentWorks;
        }

        ArrayList<WorkType> winds = Utils.initRiggingWorktype(getContext());
        for (WorkType wt : winds) {
            this.windWorks.add(wt.getIdentifier());
        }
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        button1.setTypeface(typeface);
        button2.setTypeface(typeface);
        emergencyAssistanceText.setTypeface(typeface);

        return v;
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
            // cancel(true) may interrupt the request thread. onCancelled then runs in place of
            // onPostExecute, so no navigation or alert follows.
            mAuthTask.cancel(true);
            // Dismissed at once because onCancelled waits until doInBackground returns, and the
            // dialog was shown on the activity being torn down.
            mAuthTask.progressDialog.dismiss();
        }
    }

    private void goToNextFragment() {
        // Leaves this screen by starting MainActivity and finishing the hosting activity, so Back
        // does not return here.
        Intent i = new Intent(getActivity(), MainActivity.class);
        startActivity(i);
        getActivity().finish();
    }


    @Override
    public void onClick(View view) {
        // Option codes are 0 to confirm lone working, 1 to cancel it and 2 to ask for emergency
        // help. An AsyncTask runs only once, so each click builds a new one.
        switch (view.getId()) {
            case R.id.work_lone_yes:
                mAuthTask = new ConfirmationLoneWorkerTask(0);
                mAuthTask.execute((Void) null);
                break;
            case R.id.work_lone_cancel:
                mAuthTask = new ConfirmationLoneWorkerTask(1);
                mAuthTask.execute((Void) null);
                break;
            case R.id.emergency_assistance_layout:
                mAuthTask = new ConfirmationLoneWorkerTask(2);
                mAuthTask.execute((Void) null);
                break;
        }
    }

    public class ConfirmationLoneWorkerTask extends AsyncTask<Void, Void, Boolean> {
        private int mOption;
        /**
         * Set only when the server acknowledges the emergency request. onPostExecute reads it
         * after doInBackground returns.
         */
        private Boolean emergency = false;
        private ProgressDialog progressDialog;
        // Captured on the main thread: doInBackground may still run after the fragment is detached.
        private final Context context = getContext().getApplicationContext();

        ConfirmationLoneWorkerTask(int option) {
            mOption = option;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Every command carries the user's phone and the work's table ID as loneid. Only the
            // confirm option adds islone and action.
            MyCalnolixESBAPI mCalnolixAPI = new MyCalnolixESBAPI();
            mCalnolixAPI.initParams();
            mCalnolixAPI.addParam("phone", user.getPhone());
            mCalnolixAPI.addParam("loneid", String.valueOf(work.getTableID()));
            switch (mOption) {
                case 0:
                    mCalnolixAPI.addParam("cmd", "LONE_WORKER");
                    mCalnolixAPI.addParam("islone", "1");
                    mCalnolixAPI.addParam("action", "5");
                    break;
                case 1:
                    mCalnolixAPI.addParam("cmd", "LONE_WORKER_CANCEL");
                    break;
                case 2:
                    mCalnolixAPI.addParam("cmd", "LONE_WORKER_NEED_EMERGENCY");
                    break;
            }
            try {
                // A failed download and an unparsable reply both set the generic download error
                // and fall through to return false.
                String result = mCalnolixAPI.getInfoFromServer(mCalnolixAPI.getBaseURL());
                JSONObject object = new JSONObject(result);
                if (object.has("responseCode")) {
                    // The four success codes set the flag and return true: confirm and emergency
                    // set it, and the two others clear it. For example, kStatusLoneNeedOK marks
                    // the work as lone, stores the emergency text and raises emergency, so
                    // onPostExecute shows that text.
                    switch (object.getInt("responseCode")) {
                        case Constants.kStatusLoneOK:
                            work.setLoneWorker(true);
                            return true;
                        case Constants.kStatusLoneCancelOK:
                            work.setLoneWorker(false);
                            return true;
                        case Constants.kStatusLoneNeedOK:
                            work.setLoneWorker(true);
                            message = context.getString(R.string.work_emergency_description);
                            emergency = true;
                            return true;
                        case Constants.kStatusLoneNoOK:
                            work.setLoneWorker(false);
                            return true;
                        // The three failure codes take the server's own message and break out to
                        // return false.
                        case Constants.kStatusLoneKO:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = object.getString("message");
                            break;
                        case Constants.kStatusFieldRequired:
                            message = object.getString("message");
                            break;
                    }
                }
            } catch (IOException e) {
                message = context.getString(R.string.error_download_task);
                e.printStackTrace();
            } catch (JSONException e) {
                message = context.getString(R.string.error_download_task);
                e.printStackTrace();
            }
            // Reached on a failure code, on a code not listed, on a reply without responseCode, or
            // after an exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so onDestroy no longer treats this task as running.
            mAuthTask = null;
            if (success) {
                // work already carries the flag set in doInBackground; this hands it to
                // Utils.updateCurrentWork.
                Utils.updateCurrentWork(getContext(), work);
                if (emergency) {
                    Utils.showAlert(getActivity(), CustomAlertDialog.AlertDialogType.INFO, message);
                }
                // An emergency request keeps the user on this screen with the info alert, while
                // confirm and cancel leave through goToNextFragment. For example, option 2
                // answered with kStatusLoneNeedOK shows the emergency text and stays.
                if (mOption != 2)
                    goToNextFragment();
            } else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so nothing is saved and no alert
            // appears.
            mAuthTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts. This overload makes the
            // dialog indeterminate and not cancelable, so it stays until onPostExecute or
            // onCancelled dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }
    }
}
