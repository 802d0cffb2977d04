/*
 * Lets a worker attach up to three photos before or after a job, upload them, and record the
 * outcome on the work item. newInstance packs the work, the user and a pre/post flag into
 * arguments. onCreate unpacks them and creates the bitmap list that the list adapter, the picker
 * callback and the upload task all share. Tapping the footer row opens the picker and each picked
 * image is appended to the list; the send button starts SendPrePostPictureTask once a photo exists
 * and a connection is available. A successful reply flags the work, saves it and returns through
 * the back stack. A lone-worker request and a logout task report through the same shared message
 * field, and onDestroy cancels running tasks and closes their dialogs.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.adapters.HazardPhotoAdapter;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.asynctask.LoneWorkAsyncTask;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.ImageUtils;
import com.calnolix.mylockenforesb.utils.Utils;
import com.calnolix.mylockenforesb.utils.Constants;
import com.myhexaville.smartimagepicker.ImagePicker;
import com.myhexaville.smartimagepicker.OnImagePickedListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrePostFragment  extends Fragment {

    /**
     * Argument keys: newInstance writes them and onCreate reads them, so both must use these same
     * constants.
     */
    private static final String WORK_PARAM = "WORK_PARAM";
    private static final String USER_PARAM = "USER_PARAM";
    private static final String STATUS_PARAM = "STATUS_PARAM";

    /**
     * Both come from the arguments and are read by every task; work is also changed when a server
     * reply succeeds and is then saved through Utils.
     */
    private Work work;
    private User user;
    private int status = 0; // 0 Pre, 1 Post
    private ProgressDialog progressDialog;
    private LoneWorkAsyncTask mLoneAsyncTask;
    /**
     * Shared result text: each task writes the server's message or an error string here, and its
     * onPostExecute then shows it, so a later task overwrites what an earlier one left.
     */
    private String message;
    /**
     * Set by sendPicture and set back to null when the upload finishes or is cancelled; onDestroy
     * uses it to find an upload still running.
     */
    private SendPrePostPictureTask mAuthTask;
    private HazardPhotoAdapter hazardPhotoAdapter;
    /**
     * Photos picked so far, in pick order. A photo's position becomes its image_N index in the
     * upload, and the footer click caps the list at three entries.
     */
    private List<Bitmap> imageList;
    private TextView descriptionLbl;

    private ImagePicker imagePicker;

    public PrePostFragment (){

    }

    /**
     * The values go into the arguments bundle, which the system restores when it recreates the
     * fragment through the public no-argument constructor, so Work and User must be Serializable.
     */
    public static PrePostFragment newInstance(Work myWork, User myUser, int taskStatus) {
        PrePostFragment fragment = new PrePostFragment();
        Bundle args = new Bundle();
        args.putSerializable(WORK_PARAM, myWork);
        args.putSerializable(USER_PARAM, myUser);
        args.putInt(STATUS_PARAM, taskStatus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, work and user stay null and status stays 0, so the screen shows the
        // pre texts.
        if (getArguments() != null) {
            work = (Work) getArguments().getSerializable(WORK_PARAM);
            user = (User) getArguments().getSerializable(USER_PARAM);
            status = getArguments().getInt(STATUS_PARAM);
        }
        // The list is created here, before onCreateView, and that same instance is handed to the
        // adapter and filled by the picker callback, so the adapter sees new photos after
        // notifyDataSetChanged.
        imageList = new ArrayList<Bitmap>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pre_post, container, false);
        this.hazardPhotoAdapter = new HazardPhotoAdapter(this.getActivity(),R.layout.hazard_photo_item,imageList);
        ListView hazardPhotoList = view.findViewById(R.id.hazard_photo_list);
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = mInflater.inflate(R.layout.hazard_new_photo_view,null,false);
        // The add-photo row is attached as a list footer before setAdapter, so it sits below the
        // photos and scrolls with them.
        hazardPhotoList.addFooterView(footerView);
        hazardPhotoList.setAdapter(this.hazardPhotoAdapter);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 0, 1 or 2 photos picked the picker opens; with 3 a toast is shown instead.
                // imagePicker is assigned further down in this method, before any click can
                // arrive.
                if (imageList.size() == 3)
                    Toast.makeText(getActivity(), R.string.no_more_images_to_add,Toast.LENGTH_LONG).show();
                else {
                    imagePicker.choosePicture(true);
                }
            }
        });



        descriptionLbl = view.findViewById(R.id.work_pre_post_description);
        TextView nextButtonLabel = view.findViewById(R.id.getInfoBttnText);
        RelativeLayout nextButton = view.findViewById(R.id.pre_post_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An upload needs at least one photo; with none, an error alert is shown and no
                // task starts.
                if (imageList.isEmpty())
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR,getString(R.string.pre_post_without_photo));
                else sendPicture();
            }
        });
        // The title lives in the host activity's toolbar, so this fragment expects an activity
        // whose layout contains toolbar_title.
        TextView title = getActivity().findViewById(R.id.toolbar_title);

        // Any positive status picks the post texts and 0 picks the pre texts, matching the command
        // choice in SendPrePostPictureTask for those two values.
        if (status > 0) {
            descriptionLbl.setText(getString(R.string.work_init_post_description));
            title.setText(R.string.work_init_button_post);
        } else {
            descriptionLbl.setText(getString(R.string.work_init_pre_description));
            title.setText(R.string.work_init_button_pre);
        }
        // The font is loaded from the app assets each time the view is created, then applied to
        // the button label and the description.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        nextButtonLabel.setTypeface(font);
        descriptionLbl.setTypeface(font);

        // The picker is tied to both the activity and this fragment, which is why onActivityResult
        // and onRequestPermissionsResult below forward to it.
        imagePicker = new ImagePicker(getActivity(),this,new OnImagePickedListener() {
            @Override
            public void onImagePicked(Uri imageUri) {
                try {
                    // The picked image is downsampled and rotated before it is kept; if reading it
                    // throws IOException, nothing is added and the list stays unchanged.
                    Bitmap bmp = ImageUtils.handleSamplingAndRotationBitmap(getActivity(),imageUri);
                    imageList.add(bmp);
                    hazardPhotoAdapter.notifyDataSetChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still running would deliver its result to this fragment once it is gone.
        if (mAuthTask != null) {
            // cancel(true) interrupts the worker thread if it is running, and onCancelled then
            // runs instead of onPostExecute; the dialog is also closed here directly.
            mAuthTask.cancel(true);
            mAuthTask.progressDialog.dismiss();
        }
        if (mLoneAsyncTask != null)
            mLoneAsyncTask.cancel(true);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker expects the result code first, then the request code
        imagePicker.handleActivityResult(resultCode, requestCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission answer so the picker can continue a pick that was waiting on a
        // permission it requested.
        imagePicker.handlePermission(requestCode, grantResults);
    }

    /**
     * Sends a lone-worker request for loneMode and reports the reply in an alert. The progress
     * dialog is shown before execute and dismissed at the end of onPostExecute, on every path.
     */
    private void loneWorker (int loneMode) {
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        mLoneAsyncTask = new LoneWorkAsyncTask (user, work, loneMode) {
            @Override
            protected void onPostExecute(String loneResult) {
                boolean result = false;

                try {

                    // A null result (the request failed) or a non-JSON reply lands in the catch and
                    // shows the download error. A reply without responseCode, or an unlisted code,
                    // keeps result false.
                    if (loneResult == null)
                        throw new JSONException("No reply from the server");
                    JSONObject responseObject = new JSONObject (loneResult);
                    if (responseObject.has("responseCode")) {
                        int responseCode = responseObject.getInt("responseCode");
                        // The three OK codes set result to true and set the work's lone-worker
                        // flag: on for kStatusLoneOK and kStatusLoneNeedOK, off for
                        // kStatusLoneNoOK. The two failure codes only copy the server message.
                        switch (responseCode) {
                            case Constants.kStatusFieldRequired:
                                message = responseObject.getString("message");
                                break;
                            case Constants.kStatusLoneKO:
                                message = responseObject.getString("message");
                                break;
                            case Constants.kStatusLoneOK:
                                work.setLoneWorker(true);
                                result = true;
                                message = getString(R.string.lone_worker_ok);
                                break;
                            case Constants.kStatusLoneNeedOK:
                                work.setLoneWorker(true);
                                result = true;
                                message = getResources().getString(R.string.work_emergency_description);
                                break;
                            case Constants.kStatusLoneNoOK:
                                work.setLoneWorker(false);
                                result = true;
                                message = getString(R.string.lone_cancel_ok);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    message = getString(R.string.error_download_task);
                    e.printStackTrace();
                }

                if (result) {
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.INFO, message);
                    // The work is saved only when a mode 1 request ends with the flag off. For
                    // example, a kStatusLoneNoOK reply to loneMode 1 saves it, while a
                    // kStatusLoneOK reply leaves the stored copy untouched.
                    if (!work.isLoneWorker() && loneMode == 1) {
                        Utils.updateCurrentWork(getContext(), work);
                    }
                }
                else
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);

                progressDialog.dismiss();
            }

        };
        mLoneAsyncTask.execute((Void) null);
    }

    /**
     * Marks the pre photo as taken in the default preferences, then swaps in FinishWorkFragment
     * for the same work and user.
     */
    private void toNextFragment() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pre_picture_taken","YES");
        // commit writes synchronously, so the flag is stored before the fragment transaction
        // starts.
        editor.commit();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.work_content, FinishWorkFragment.newInstance(work,user));
        // Keeping this transaction on the back stack lets the back button return to this screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Sets post_picture_taken in the preferences after every successful upload, whether pre or
     * post, then goes back.
     */
    private void toPreviousFragment(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("post_picture_taken","YES");
        editor.commit();
        // Returning is a back stack pop, so this relies on the screen having been opened with
        // addToBackStack. With the app away (its state saved) no pop is allowed: the screen stays.
        if (!isStateSaved())
            getFragmentManager().popBackStack();
    }

    private void sendPicture(){
        // Without a connection only the alert is shown and no task is created.
        if (!Utils.isThereConnection(getContext()))
            Utils.noConnectionAlert(getContext());
        else {
            // The work identifier is passed as the loneid that the server receives.
            mAuthTask = new SendPrePostPictureTask(status,work.getIdentifier());
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Logs the user out for the given status. On success it deletes the stored current work, marks
     * the work post and finishes the activity; otherwise it shows the message the reply left.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        private int mStatus;
        private int mLoneid;
        private String mWptw;
        private ProgressDialog progressDialog;
        // Captured on the main thread: doInBackground may still run after the fragment is detached.
        private final Context context = getContext().getApplicationContext();

        LogoutTask(int status,int loneid,String wptw) {
            mStatus = status;
            mLoneid = loneid;
            mWptw = wptw;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            MyCalnolixESBAPI myCalnolixESBAPI = new MyCalnolixESBAPI();
            myCalnolixESBAPI.initParams();
            myCalnolixESBAPI.addParam("cmd", "LOGOUT");
            myCalnolixESBAPI.addParam("phone",user.getPhone());
            // A missing wptw is replaced by a fixed placeholder so the parameter is always sent;
            // loneid is sent only when positive, so 0 leaves it out.
            if (mWptw == null)
                mWptw = "###PTW###";
            myCalnolixESBAPI.addParam("wptw",mWptw);
            myCalnolixESBAPI.addParam("status",String.valueOf(mStatus));
            if (mLoneid > 0)
                myCalnolixESBAPI.addParam("loneid",String.valueOf(mLoneid));

            try {
                String logoutAnswer = myCalnolixESBAPI.getInfoFromServer(myCalnolixESBAPI.getBaseURL());
                JSONObject jsonObj = new JSONObject (logoutAnswer);

                // A reply without responseCode, or with an unlisted code, returns false and leaves
                // message unchanged, so the alert shows whatever text was set last.
                if (jsonObj.has("responseCode")) {
                    int responseCode = jsonObj.getInt("responseCode");
                    switch (responseCode) {
                        case Constants.kStatusLogoutKO:

                            message = jsonObj.getString("message");
                            break;
                        case Constants.kStatusLogoutPtwNoInit:

                            message = jsonObj.getString("message");
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = jsonObj.getString("message");
                            break;
                        case Constants.kStatusLogoutOK:
                            result = true;
                            break;
                        default:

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
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            if (success) {
                // Runs on the main thread: the stored current work is deleted before the activity
                // is finished.
                Utils.deleteCurrentWork(getContext());
                work.setPost(true);
                getActivity().finish();
            }

            else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }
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
            // The dialog is created on the main thread before doInBackground starts, so
            // onPostExecute and onCancelled have a dialog to dismiss.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }
    }

        /**
         * Uploads the picked photos for the pre or post step. On success it flags the work, saves
         * it and returns to the previous screen.
         */
        public class SendPrePostPictureTask extends AsyncTask<Void, Void, Boolean> {

            private int mStatus, mLoneid;
            private ProgressDialog progressDialog;
            // Captured on the main thread: doInBackground may still run after the fragment is
            // detached.
            private final Context context = getContext().getApplicationContext();

            SendPrePostPictureTask(int status,int loneid) {
                mStatus = status;
                mLoneid = loneid;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                MyCalnolixESBAPI myCalnolixESBAPI = new MyCalnolixESBAPI();
                myCalnolixESBAPI.initParams();
                // Status 0 sends the pre command; any other value sends the post command.
                if (mStatus == 0)
                    myCalnolixESBAPI.addParam("cmd", "DEVELOPMENT_WORK_PREINSTALL");
                else
                    myCalnolixESBAPI.addParam("cmd", "DEVELOPMENT_WORK_POSTINSTALL");

                myCalnolixESBAPI.addParam("phone",user.getPhone());
                myCalnolixESBAPI.addParam("loneid",String.valueOf(mLoneid));
                String encodedImage = "";
                int i = 0;
                // Each photo is sent as a Base64 JPEG under image_0, image_1, ...
                for (Bitmap bmp : imageList) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality 100 keeps the most detail at the cost of size, and Base64.DEFAULT
                    // adds line breaks to the encoded text. With two photos, the request carries
                    // image_0 and image_1.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                    myCalnolixESBAPI.addParam("image_" + String.valueOf(i),encodedImage);
                    i = i + 1;
                }

                try {
                    String uploadAnswer = myCalnolixESBAPI.getInfoFromServer(myCalnolixESBAPI.getBaseURL());
                    JSONObject jsonObj = new JSONObject (uploadAnswer);

                    // Only kStatusPreOK and kStatusPostOK return true, and either one is accepted
                    // whichever command was sent. Failure codes copy the server message, and a
                    // missing or unlisted code returns false with message unchanged.
                    if (jsonObj.has("responseCode")) {
                        int responseCode = jsonObj.getInt("responseCode");
                        switch (responseCode) {
                            case Constants.kStatusFieldRequired:

                                message = jsonObj.getString("message");
                                break;
                            case Constants.kStatusPhoneActivated:
                                message = jsonObj.getString("message");
                                break;
                            case Constants.kStatusPostKO:
                                message = jsonObj.getString("message");
                                break;
                            case Constants.kStatusPreKO:
                                message = jsonObj.getString("message");
                                break;
                            case Constants.kStatusPreOK:

                                result = true;
                                break;
                            case Constants.kStatusPostOK:
                                result = true;
                                break;
                            default:

                                break;
                        }
                    }

                } catch (IOException e) {

                    message = context.getString(R.string.error_download_task);
                    e.printStackTrace();
                } catch (JSONException e) {

                    message = context.getString(R.string.error_download_task);
                    e.printStackTrace();
                } catch (Exception e) {

                    message = context.getString(R.string.error_download_task);
                    e.printStackTrace();
                }
                return result;

            }

            @Override
            protected void onPostExecute(final Boolean success) {
                mAuthTask = null;

                if (success) {
                    // The flag that is set follows this task's status, which sendPicture took from
                    // the fragment's status.
                    if(mStatus == 0)
                        work.setPre(true);
                    else
                        work.setPost(true);
                    // The updated work is saved before the back stack pops, so the stored copy
                    // already carries the new pre or post flag.
                    Utils.updateCurrentWork(getActivity(), work);
                    toPreviousFragment();
                }

                else {
                    Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
                }
                // The dialog is dismissed after the alert or the navigation, on both paths.
                progressDialog.dismiss();
            }

            @Override
            protected void onCancelled() {
                // After cancel this runs in place of onPostExecute, so the work is not flagged and
                // only the dialog is closed.
                mAuthTask = null;
                progressDialog.dismiss();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
            }
        }
}
