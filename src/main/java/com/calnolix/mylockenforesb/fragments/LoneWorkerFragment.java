/*
 * Asks the user whether they will work alone on the current work and records the answer on the
 * server. newInstance packs the Work and User into the arguments, and onCreate unpacks them.
 * onCreateView wires the yes and no buttons and sets the host toolbar. With a connection, a click
 * shows a progress dialog and starts a LoneWorkAsyncTask with action 0 for yes or 5 for no. Its
 * onPostExecute, overridden here, reads the reply code, sets the work's lone-worker flag, and
 * moves on to the wind or finish screen or shows an error.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.asynctask.LoneWorkAsyncTask;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.objects.WorkType;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.DevelopmentWorkAsyncTask;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoneWorkerFragment extends Fragment implements View.OnClickListener {

    private static final String WORK_PARAM = "WORK_PARAM";
    private static final String USER_PARAM = "USER_PARAM";

    private Work work;
    private User user;
    private Button yesBttn;
    private Button noBttn;
    private boolean option;
    private String message;
    private LoneWorkAsyncTask mLoneAsyncTask;
    /**
     * Belongs to the fragment, not the task. It is created in onClick, dismissed in onPostExecute
     * and in onDestroy, and null until the first click.
     */
    private ProgressDialog progressDialog;

    private ArrayList<Integer> windWorks = new ArrayList<>();
    private ArrayList<Integer> developmentWorks = new ArrayList<>();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment
     * LoneWorkerFragment.
     */
    public static LoneWorkerFragment newInstance(Work work, User user) {
        LoneWorkerFragment fragment = new LoneWorkerFragment();
        Bundle args = new Bundle();
        args.putSerializable(WORK_PARAM, work);
        args.putSerializable(USER_PARAM, user);
        fragment.setArguments(args);
        return fragment;
    }

    public LoneWorkerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // work and user come only from newInstance and are read later without null checks.
        if (getArguments() != null) {
            work = (Work) getArguments().getSerializable(WORK_PARAM);
            user = (User) getArguments().getSerializable(USER_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lone_worker, container, false);

        // initToolbar looks up views in the host activity rather than in v.
        initToolbar();
        yesBttn = v.findViewById(R.id.work_button_yes);
        yesBttn.setOnClickListener(this);
        noBttn = v.findViewById(R.id.work_button_no);
        noBttn.setOnClickListener(this);

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        yesBttn.setTypeface(typeface);
        noBttn.setTypeface(typeface);

        return v;
    }

    private void initToolbar() {
        //Init title
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar_title);
        // Either toolbar view may be missing from the host layout, so each is changed only when
        // found. Hiding the back layout removes the toolbar's way back from this screen.
        if (toolbarTitle != null)
            toolbarTitle.setText(R.string.lone_worker_title);
        LinearLayout toolbarBackLayout = getActivity().findViewById(R.id.toolbar_back_layout);
        if (toolbarBackLayout != null)
            toolbarBackLayout.setVisibility(View.GONE);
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
        if (mLoneAsyncTask != null)
            mLoneAsyncTask.cancel(true);
        // progressDialog is null until the first click, hence the check.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        //init development work type list
        if (DevelopmentWorkAsyncTask.developmentWorks.isEmpty()) {
            // Runs on each onStart. It reuses DevelopmentWorkAsyncTask's static list by reference
            // once it is filled, and otherwise adds identifiers from Utils.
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
    }

    @Override
    public void onClick(View view) {

        // Without a connection only an alert is shown; no dialog appears and no task starts.
        if (!Utils.isThereConnection(getContext())) {
            Utils.noConnectionAlert(getContext());
            return;
        }

        // Shown before the task starts and dismissed in its onPostExecute whatever the outcome.
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        int action;
        // Only the two buttons use this listener. Yes sends action 0, no sends action 5, and the
        // default keeps the yes value.
        switch (view.getId()) {
            case R.id.work_button_yes:
                action = 0;
                break;
            case R.id.work_button_no:
                action = 5;
                break;
            default:
                action = 0;
                break;
        }
        // The anonymous subclass leaves the request to LoneWorkAsyncTask and handles its reply
        // string here, where it can reach this fragment's fields.
        mLoneAsyncTask = new LoneWorkAsyncTask(user, work, action) {
            @Override
            protected void onPostExecute(String result) {
                boolean success = false;
                try {
                    if (result == null)
                        throw new JSONException("No reply from the server");
                    JSONObject object = new JSONObject(result);
                    if (object.has("responseCode")) {
                        // kStatusLoneOK marks the work as lone and kStatusNoLoneOK clears the
                        // flag; both count as success. The two failure codes take the server's
                        // message, and any other code leaves success false.
                        switch (object.getInt("responseCode")) {
                            case Constants.kStatusLoneOK:
                                success = true;
                                work.setLoneWorker(true);
                                break;
                            case Constants.kStatusNoLoneOK:
                                success = true;
                                work.setLoneWorker(false);
                                break;
                            case Constants.kStatusLoneKO:
                                message = object.getString("message");
                                break;
                            case Constants.kStatusFieldRequired:
                                message = object.getString("message");
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A null result (the request failed) also ends up here, through the check
                    // above.
                    message = getString(R.string.error_download_task);
                    e.printStackTrace();
                }

                // On success the changed work goes to Utils.updateCurrentWork before the next
                // screen is built from it.
                if (success) {
                    Utils.updateCurrentWork(getContext(), work);
                    goToNextFragment();
                } else {
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
                }
                // Dismissed after every outcome, including after the error alert.
                progressDialog.dismiss();
            }
        };
        mLoneAsyncTask.execute((Void) null);
    }

    private void goToNextFragment() {
        Fragment fragment;
        // work.isWindCheck() chooses the next step: WindFragment when set, FinishWorkFragment
        // otherwise, and both get the same work and user.
        if (work.isWindCheck()) {
            fragment = WindFragment.newInstance(work, user);
        } else {
            fragment = FinishWorkFragment.newInstance(work, user);
        }
        FragmentTransaction fragTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Replaces whatever fills work_content, so the host activity must contain that container.
        fragTransaction.replace(R.id.work_content, fragment);
        // Added to the back stack so Back returns to this question. The reply may arrive after
        // the user left the app and its state was saved.
        fragTransaction.addToBackStack(null);
        fragTransaction.commitAllowingStateLoss();
    }
}
