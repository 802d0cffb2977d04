/*
 * Shows the end-of-work screen for one Work and User, which arrive as serialized arguments, and
 * offers pre/post steps, hazard reports, logout and lone-worker actions. onCreateView decides
 * which buttons show from the work's type and flags. onClick then either puts another fragment
 * into R.id.work_content or starts one of two background tasks. LogoutTask sends a LOGOUT command
 * and, on success, deletes the stored current work and finishes the activity. loneWorker runs a
 * LoneWorkAsyncTask whose result updates the work's lone-worker flag and the visible buttons; both
 * tasks pass their text through the shared message field, and onDestroy cancels any task still
 * running.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.asynctask.LoneWorkAsyncTask;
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

public class FinishWorkFragment extends Fragment implements View.OnClickListener {

    // ARGS PARAM
    private static final String WORK_PARAM = "WORK_PARAM";
    private static final String USER_PARAM = "USER_PARAM";
    /**
     * Identifiers of development work types, filled from Utils.initDevelopmentWorktype in
     * onCreateView and used only to decide whether the pre/post button is shown and what it says.
     */
    private ArrayList<Integer> developmentWorks = new ArrayList<>();

    // OBJECT
    private User user;
    private Work work;
    /**
     * The logout request in flight, or null; it is set in onClick or logout() and cleared by the
     * task itself when it finishes or is cancelled.
     */
    private LogoutTask mAuthTask;
    private LoneWorkAsyncTask mLoneAsyncTask;
    /**
     * Progress dialog for the lone-worker request only; LogoutTask keeps its own dialog.
     */
    private ProgressDialog progressDialog;
    private RelativeLayout cancelLWButton;
    private RelativeLayout emergencyLayout;
    /**
     * Text to show after a request, written by whichever task ran last and read in that task's
     * onPostExecute.
     */
    private String message;

    public FinishWorkFragment() {

    }

    /**
     * Builds the fragment with both objects as serialized arguments; onCreate reads them back and
     * onCreateView dereferences work, so the fragment needs to be created through this method.
     */
    public static FinishWorkFragment newInstance(Work work, User user) {
        FinishWorkFragment fragment = new FinishWorkFragment();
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
        // initToolbar looks up views in the host activity, so it relies on the fragment already
        // being attached at this point.
        initToolbar();
    }

    /**
     * Sets the shared toolbar title and shows a back control that forwards to the activity's back
     * handling; each view is looked up in the activity and skipped when the activity layout lacks
     * it.
     */
    private void initToolbar() {
        TextView title = getActivity().findViewById(R.id.toolbar_title);
        if (title!=null) {
            title.setText(R.string.work_title);
        }
        LinearLayout back = getActivity().findViewById(R.id.toolbar_back_layout);
        if (back!=null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_finish_work, container, false);
        RelativeLayout post = view.findViewById(R.id.work_finish_post);
        post.setOnClickListener(this);
        RelativeLayout report = view.findViewById(R.id.work_finish_report);
        report.setOnClickListener(this);
        RelativeLayout logout = view.findViewById(R.id.work_finish_logout);
        logout.setOnClickListener(this);
        cancelLWButton = view.findViewById(R.id.work_lone_cancel);
        cancelLWButton.setOnClickListener(this);
        TextView postText = view.findViewById(R.id.work_finish_post_text);
        emergencyLayout = view.findViewById(R.id.emergency_assistance_layout);
        emergencyLayout.setOnClickListener(this);
        // The emergency control is only offered while lone working is active.
        if (!work.isLoneWorker()) {
            emergencyLayout.setVisibility(View.GONE);
        }

        for (WorkType workType : Utils.initDevelopmentWorktype(getContext())) { developmentWorks.add(workType.getIdentifier()); }

        // The post button offers the pre step first, then the post step, and is hidden once both
        // are done or for a non-development type. For example, a development work with isPre()
        // false shows the pre label; with isPre() true and isPost() false it shows the post label.
        if (developmentWorks.contains(work.getType()) && !work.isPre()) {
            postText.setText(getString(R.string.work_init_button_pre));
        } else if (developmentWorks.contains(work.getType()) && !work.isPost()) {
            postText.setText(getString(R.string.work_init_button_post));
        } else { // OCULTES
            post.setVisibility(View.GONE);
        }

        if (work.isLoneWorker()) {
            cancelLWButton.setVisibility(View.VISIBLE);
        } else {
            cancelLWButton.setVisibility(View.GONE);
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
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask.progressDialog.dismiss();
        }
        if (mLoneAsyncTask != null)
            mLoneAsyncTask.cancel(true);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction;
        switch (v.getId()) {
            case R.id.work_finish_post:
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The third argument tells PrePostFragment which step to run: 1 once the pre step
                // is done, 0 otherwise.
                transaction.replace(R.id.work_content, PrePostFragment.newInstance(work, user, (work.isPre()?1:0)));
                transaction.addToBackStack(null);
                transaction.commit();
              break;
            case R.id.work_finish_report:
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.work_content, ReportHazardSubmitFragment.newInstance(work, user));
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.work_finish_logout:
                // With a permit-to-work the user picks a logout status from a dialog; without one
                // the logout is sent straight away with status 2.
                if (work.getPtw() != null) {
                    logout();
                } else {
                    mAuthTask = new LogoutTask(2, work.getIdentifier(), work.getPtw());
                    mAuthTask.execute((Void) null);
                }
                break;
            case R.id.work_lone_cancel:
                // Action 1 cancels lone working; the result handler in loneWorker hides the
                // lone-worker controls when this succeeds.
                loneWorker(1);
                break;
            case R.id.emergency_assistance_layout:
                // The emergency request is only attempted with a network connection; otherwise an
                // alert is shown and nothing is sent.
                if (Utils.isThereConnection(getContext())) {
                    sendEmergencyCall();
                } else {
                    Utils.noConnectionAlert(getContext());
                }
                break;
        }
    }

    /**
     * Sends the LOGOUT command on a background thread, then in onPostExecute either ends the work
     * and closes the activity or shows an error alert. status is the chosen logout status (1, 2 or
     * 3), loneId the work identifier and ptw the permit, which may be null.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set when the server answers kStatusLogoutPtwNoInit, so that the user sees the server's
         * message before the activity closes.
         */
        private Boolean ptwFinishedYet = false;
        private ProgressDialog progressDialog;
        private int status;
        private String ptw;
        private int loneId;
        // Captured on the main thread: doInBackground may still run after the fragment is detached.
        private final Context context = getContext().getApplicationContext();

        LogoutTask(int status, int loneId, String ptw) {
            this.status = status;
            this.loneId = loneId;
            this.ptw = ptw;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before the request starts; onPostExecute and onCancelled
            // dismiss it.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;

            MyCalnolixESBAPI api = new MyCalnolixESBAPI();
            api.initParams();
            api.addParam("cmd", "LOGOUT");
            api.addParam("phone", user.getPhone());
            // A null permit is sent as a fixed placeholder string, so the wptw parameter is always
            // present.
            api.addParam("wptw", (ptw==null?"###PTW###":ptw));
            api.addParam("status", String.valueOf(status));
            // loneid is only sent for a positive identifier.
            if (loneId > 0) {
                api.addParam("loneid", String.valueOf(loneId));
            }
            try {
                String jsonString = api.getInfoFromServer(api.getBaseURL());
                JSONObject json = new JSONObject(jsonString);
                // A reply without responseCode, or with a code not listed below, leaves result
                // false and message as it was.
                if (json.has("responseCode")) {
                    switch (json.getInt("responseCode")) {
                        case Constants.kStatusPhoneActivated:
                            message = json.getString("message");
                            break;
                        case Constants.kStatusLogoutOK:
                            result = true;
                            break;
                        // This code counts as a successful logout but also carries a message that
                        // is shown before the activity closes.
                        case Constants.kStatusLogoutPtwNoInit:
                            result = true;
                            ptwFinishedYet = true;
                            message = json.getString("message");
                            break;
                        case Constants.kStatusLogoutKO:
                            message = json.getString("message");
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

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mAuthTask = null;

            if (result) {
                // Status 1 marks only the pre step as done; statuses 2 and 3 mark both the pre and
                // post steps.
                work.setPre(true);
                if (status != 1) {
                    work.setPost(true);
                }
                // Here the stored work is deleted and the activity finished only when the info
                // dialog is closed, so the message can be read before the screen goes away.
                if (ptwFinishedYet) {
                    final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity());
                    customAlertDialog.setIconType(CustomAlertDialog.AlertDialogType.INFO);
                    customAlertDialog.setMessage(message);
                    customAlertDialog.setPositiveButton(getString(R.string.alert_close), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customAlertDialog.dismiss();
                            Utils.deleteCurrentWork(getContext());
                            FinishWorkFragment.this.getActivity().finish();
                        }
                    });
                    customAlertDialog.show();
                } else {
                    Utils.deleteCurrentWork(getContext());
                    FinishWorkFragment.this.getActivity().finish();
                }
            } else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            mAuthTask = null;
        }
    }

    /**
     * Shows the logout statuses as a list dialog and starts a LogoutTask with the one picked. A
     * development work whose post step is not yet done gets the shorter ptw list.
     */
    private void logout() {
        final AlertDialog.Builder alt_bld;

        alt_bld = new AlertDialog.Builder(getActivity(), R.style.CorporateAlertDialog);

        // The full list maps items 0, 1 and 2 to statuses 1, 2 and 3; the ptw list maps items 0
        // and 1 to statuses 1 and 3, so status 2 is not offered there.
        if (!DevelopmentWorkAsyncTask.developmentWorks.contains(work.getType()) || work.isPost()) {
            alt_bld.setTitle(R.string.work_finish_logout_title).setItems(R.array.work_finish_logout_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item){
                        case 0:
                            mAuthTask = new LogoutTask(1, work.getIdentifier(), work.getPtw());
                            break;
                        case 1:
                            mAuthTask = new LogoutTask(2, work.getIdentifier(), work.getPtw());
                            break;
                        case 2:
                            mAuthTask = new LogoutTask(3, work.getIdentifier(), work.getPtw());
                            break;
                    }
                    mAuthTask.execute((Void) null);
                }
            });
        } else {
            alt_bld.setTitle(R.string.work_finish_logout_title).setItems(R.array.work_finish_logout_items_ptw, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item){
                        case 0:
                            mAuthTask = new LogoutTask(1, work.getIdentifier(), work.getPtw());
                            break;
                        case 1:
                            mAuthTask = new LogoutTask(3, work.getIdentifier(), work.getPtw());
                            break;
                    }
                    mAuthTask.execute((Void) null);
                }
            });
        }

        alt_bld.show();
    }

    /**
     * Runs a lone-worker request for action (1 from the cancel button, 2 from the emergency
     * button) under a progress dialog. The result handler then reads responseCode: the OK codes
     * set the work's lone-worker flag and a success message, and the KO and field-required codes
     * carry the server's message.
     */
    private void loneWorker(final int action) {
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        mLoneAsyncTask = new LoneWorkAsyncTask(user, work, action) {
            @Override
            protected void onPostExecute(String result) {
                boolean success = false;
                try {
                    // A null result means the request failed: it shows the download error.
                    if (result == null)
                        throw new JSONException("No reply from the server");
                    JSONObject json = new JSONObject(result);
                    if (json.has("responseCode")) {
                        switch (json.getInt("responseCode")) {
                            case Constants.kStatusLoneKO:
                            case Constants.kStatusFieldRequired:
                                message = json.getString("message");
                                break;
                            case Constants.kStatusLoneOK:
                                success = true;
                                work.setLoneWorker(true);
                                message = getString(R.string.lone_worker_ok);
                                break;
                            case Constants.kStatusLoneNeedOK:
                                success = true;
                                work.setLoneWorker(true);
                                message = getResources().getString(R.string.work_emergency_description);
                                break;
                            case Constants.kStatusLoneNoOK:
                                success = true;
                                // kStatusLoneNoOK means lone working is now off, which is the
                                // state that lets the hide step below run.
                                work.setLoneWorker(false);
                                message = getString(R.string.lone_cancel_ok);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    message = getString(R.string.error_download_task);
                    e.printStackTrace();
                }
                if (success) {
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.INFO, message);
                    // Only a successful cancel that leaves lone working off hides both lone-worker
                    // controls and saves the updated work through Utils.updateCurrentWork; an
                    // emergency request leaves the screen as it is.
                    if (!work.isLoneWorker() && action == 1) {
                        cancelLWButton.setVisibility(View.GONE);
                        emergencyLayout.setVisibility(View.GONE);
                        Utils.updateCurrentWork(getContext(), work);
                    }
                } else {
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
                }

                progressDialog.dismiss();
            }
        };
        mLoneAsyncTask.execute((Void) null);
    }

    /**
     * Emergency assistance goes through the same request and result handling as the cancel button.
     */
    private void sendEmergencyCall() {
        loneWorker(2);
    }

}
