/*
 * Lets a user file a hazard report for a work item by picking a report type from a server-supplied
 * catalog, typing a description and attaching up to three photos, then sending it all to the
 * server. onStart launches TypeOfReportTask while no catalog is loaded; its background step fills
 * reportTypes, and reloadSpinner then builds the spinner in the same order, so a spinner position
 * indexes reportTypes directly. The submit button runs validateForm and then InitReportTask, which
 * packs the text, the type name and the Base64-encoded photos into one REPORT_HAZARD request. Both
 * tasks write failure text into the shared message field, which their onPostExecute shows in an
 * alert.
 */
package com.calnolix.mylockenforesb.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.adapters.HazardPhotoAdapter;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.objects.ReportType;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportHazardSubmitFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores the Work and User; onCreate reads them back with
     * the same keys, so the two must stay in step.
     */
    private static final String WORK_PARAM = "WORK_PARAM";
    private static final String USER_PARAM = "USER_PARAM";

    private Work work;
    private User user;
    /**
     * Photos in pick order; the same list backs hazardPhotoAdapter, grows in the picker callback
     * and is read by InitReportTask on its background thread.
     */
    private List<Bitmap> imageList;
    private EditText editText;
    private HazardPhotoAdapter hazardPhotoAdapter;
    /**
     * Last error text from either task, written in doInBackground and shown by onPostExecute; a
     * response without responseCode leaves it unchanged, so an earlier text can be shown again.
     */
    private String message = "";
    private ImagePicker imagePicker;
    /**
     * Non-null only while a task runs; each task nulls its own field in onPostExecute or
     * onCancelled, and onDestroy cancels whichever is still set.
     */
    private InitReportTask mInitReportTask = null;
    private TypeOfReportTask mTypeOfReportTask = null;
    private Spinner spinner;
    /**
     * Spinner position of the chosen type, reset to 0 whenever the catalog reloads; -1 until a
     * catalog has loaded.
     */
    private int type = -1;
    private String typeDescription = "";
    /**
     * Catalog filled by TypeOfReportTask off the main thread; while it is empty onStart fetches
     * again, and the spinner listener indexes it by position.
     */
    private ArrayList<ReportType> reportTypes = new ArrayList<ReportType>();

    /**
     * Work and user travel in the argument Bundle, so onCreate can read them back when the system
     * recreates the fragment.
     */
    public static ReportHazardSubmitFragment newInstance(Work work, User user) {
        ReportHazardSubmitFragment fragment = new ReportHazardSubmitFragment();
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
        // imageList is created anew in each onCreate, so photos picked earlier are not carried
        // across a recreation.
        imageList = new ArrayList<Bitmap>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_report_hazard_submit, container, false);

        hazardPhotoAdapter = new HazardPhotoAdapter(getActivity(), R.layout.hazard_photo_item, imageList);
        ListView listView = view.findViewById(R.id.hazard_photo_list);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer row acts as the add-photo button at the end of the list; it is not part of
        // the adapter's data.
        View footerView = layoutInflater.inflate(R.layout.hazard_new_photo_view, null, false);
        listView.addFooterView(footerView);

        listView.setAdapter(hazardPhotoAdapter);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three photos is the cap: with 0 to 2 photos a tap opens the picker, at 3 a toast
                // refuses.
                if(imageList.size() == 3) {
                    Toast.makeText(getActivity(), R.string.no_more_images_to_add, Toast.LENGTH_LONG).show();
                } else{
                    imagePicker.choosePicture(true);
                }
            }
        });

        spinner = view.findViewById(R.id.report_spinner);

        spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions match reportTypes because reloadSpinner built the adapter from that
                // list in order; for example position 2 gives reportTypes.get(2).getType() as the
                // type name sent with the report.
                type = position;
                typeDescription = reportTypes.get(position).getType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The picker's results arrive through onActivityResult and onRequestPermissionsResult
        // below, which forward to it; the callback scales and rotates the image with ImageUtils
        // before adding it, and an image that throws IOException is dropped with no message to the
        // user.
        imagePicker = new ImagePicker(getActivity(), this, new OnImagePickedListener() {
            @Override
            public void onImagePicked(Uri imageUri)
            {
                try
                {
                    Bitmap correctBmp = ImageUtils.handleSamplingAndRotationBitmap(getActivity(), imageUri);
                    imageList.add(correctBmp);
                    hazardPhotoAdapter.notifyDataSetChanged();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });

        editText = view.findViewById(R.id.report_description);

        RelativeLayout submitButton = view.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sendReportHazard();
            }
        });

        Typeface arial = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/arial.ttf");
        editText.setTypeface(arial);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker sees the activity result only through this call, which is how onImagePicked
        // gets its image.
        imagePicker.handleActivityResult(resultCode,requestCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imagePicker.handlePermission(requestCode, grantResults);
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
        if (mTypeOfReportTask != null) {
            mTypeOfReportTask.cancel(true);
            mTypeOfReportTask.progressDialog.dismiss();
        }
        if (mInitReportTask != null) {
            mInitReportTask.cancel(true);
            mInitReportTask.progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, but the catalog is fetched only while reportTypes is empty, so a
        // loaded catalog survives returning to this screen and a failed first load is retried on
        // the next start; with no connection only an alert is shown.
        if (!Utils.isThereConnection(getContext())){
            Utils.noConnectionAlert(getContext());
        } else {
            if(reportTypes.isEmpty()) {
                mTypeOfReportTask = new TypeOfReportTask();
                mTypeOfReportTask.execute((Void) null);
            }
        }
    }

    private boolean validateForm() {
        // type stays -1 while no report type catalog has loaded, so no type can be chosen.
        if (type == -1) {
            Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.report_no_description));
            return false;
        }

        // Only length zero is refused, so a description of just spaces passes.
        if (editText.getText().length() == 0) {
            Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, getString(R.string.report_no_description));
            return false;
        }

        return true;
    }

    /**
     * Connectivity is checked before validation; the description, the chosen type name and the
     * work identifier are captured at click time, so later edits do not reach a task already
     * running.
     */
    private void sendReportHazard() {
        if (!Utils.isThereConnection(getContext())){
            Utils.noConnectionAlert(getContext());
        } else {

            if (validateForm()) {
                mInitReportTask = new InitReportTask(editText.getText().toString(),
                        typeDescription, work.getIdentifier());
                mInitReportTask.execute((Void) null);
            }
        }
    }

    /**
     * The close button ends the activity when the work identifier is 0 and otherwise pops this
     * fragment off the back stack.
     */
    private void toMainActivity() {
        final CustomAlertDialog customAlertDialog =  new CustomAlertDialog(getActivity());
        customAlertDialog.setIconType(CustomAlertDialog.AlertDialogType.INFO);
        customAlertDialog.setMessage(getString(R.string.hazard_successfully_sent));
        customAlertDialog.setPositiveButton(getString(R.string.alert_close), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customAlertDialog.dismiss();
                if (work.getIdentifier() == 0) {
                    getActivity().finish();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });
        customAlertDialog.show();
    }

    /**
     * Builds the spinner from type names in catalog order and then sets type to 0, so validateForm
     * passes its type check once any catalog has loaded, even before the user touches the spinner.
     */
    private void reloadSpinner(ArrayList<ReportType> reports) {
        List<String> list = new ArrayList<String>();
        for (ReportType reportType : reports) {
            list.add(reportType.getType());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.esb_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        type = 0;
    }

    /**
     * Sends the report; mLoneid holds the work identifier and mType the type name chosen in the
     * spinner.
     */
    public class InitReportTask extends AsyncTask<Void, Void, Boolean> {

        private String mDescription;
        private int mLoneid;
        private String mType;
        private ProgressDialog progressDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        InitReportTask(String description, String type, int loneid) {
            mDescription = description;
            mLoneid = loneid;
            mType = type;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean res = false;

            // --- connection to the server ---
            MyCalnolixESBAPI WebService = new MyCalnolixESBAPI();
            WebService.initParams();
            WebService.addParam("cmd", "REPORT_HAZARD");
            WebService.addParam("phone", user.getPhone());
            WebService.addParam("mission", work.getMission());
            // A null site is replaced with "" on the shared work object itself, so the site
            // parameter is always a string and work keeps the empty value afterwards.
            if (work.getSite() == null) {
                work.setSite("");
            }
            WebService.addParam("site", work.getSite());
            WebService.addParam("description", mDescription);
            WebService.addParam("hazardtype", String.valueOf(mType));
            // Each photo becomes a quality-100 JPEG in Base64; with three photos the parameters
            // are image_0, image_1 and image_2, numbered in pick order.
            int i=0;
            for (Bitmap bm : imageList) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                WebService.addParam("image_"+i++, encodedImage);
            }
            // A loneid parameter is sent only for a positive work identifier; 0 or below leaves it
            // out.
            if (mLoneid > 0) {
                WebService.addParam("loneid", String.valueOf(mLoneid));
            }
            try {
                // get info from the server
                String mURL = WebService.getBaseURL();
                String wsResponse = WebService.getInfoFromServer(mURL);
                // parse the response code
                JSONObject jObject = new JSONObject(wsResponse);
                // Only kStatusRepHazOK counts as success; every other code, listed or not, copies
                // the server's message field for the alert, and a response without responseCode
                // returns false.
                if (jObject.has("responseCode")) {
                    int responseCode = jObject.getInt("responseCode");
                    switch (responseCode) {
                        case Constants.kStatusRepHazOK:
                            res = true;
                            break;
                        case Constants.kStatusRepHazKO:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusLoginPTWKoNoMission:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusFieldRequired:
                            message = jObject.getString("message");
                            break;
                        default:
                            message = jObject.getString("message");
                            break;
                    }
                }
            } catch (IOException e) {
                // Network, parse and any other failure in this task all collapse to the same
                // download error text.
                message = downloadError;
                e.printStackTrace();
            } catch (JSONException e) {
                message = downloadError;
                e.printStackTrace();
            } catch (Exception e) {
                message = downloadError;
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            mInitReportTask = null;

            // Success opens the confirmation dialog; failure shows whatever message doInBackground
            // left.
            if (success) {
                toMainActivity();
            } else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mInitReportTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate dialog that covers the screen until onPostExecute or onCancelled
            // dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }
    }

    // --- get report type catalog ---
    public class TypeOfReportTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        // Read on the main thread: the fragment may be gone when doInBackground needs it.
        private final String downloadError = getString(R.string.error_download_task);

        TypeOfReportTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean res = false;

            // --- connection to the server ---
            MyCalnolixESBAPI WebService = new MyCalnolixESBAPI();
            WebService.initParams();
            // The catalog request carries only the command and the user's phone.
            WebService.addParam("cmd", "REPORT_HAZARD_TYPE");
            WebService.addParam("phone", user.getPhone());
            try {
                // get info from the server
                String mURL = WebService.getBaseURL();
                String wsResponse = WebService.getInfoFromServer(mURL);
                // parse the response code and report types
                JSONObject jObject = new JSONObject(wsResponse);
                if (jObject.has("responseCode")) {
                    int responseCode = jObject.getInt("responseCode");
                    switch (responseCode) {
                        case Constants.kStatusTypeHazOK:
                            // Cleared only on a good response, so a failed fetch keeps any earlier
                            // catalog.
                            reportTypes.clear();

                            // The message field carries the catalog as a JSON array string of
                            // objects with id and type, read in order into reportTypes.
                            JSONArray jsonArray = new JSONArray(jObject.getString("message"));

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                ReportType reportType = new ReportType(jsonObject.getInt("id"), jsonObject.getString("type"));
                                reportTypes.add(reportType);
                            }

                            res = true;
                            break;
                        // Codes with no case here leave res false and message as it was, so the
                        // alert repeats the previous text.
                        case Constants.kStatusTypeHazKO:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusPhoneActivated:
                            message = jObject.getString("message");
                            break;
                        case Constants.kStatusFieldRequired:
                            message = jObject.getString("message");
                            break;
                    }
                }
            } catch (IOException e) {
                // Unlike InitReportTask, only IOException and JSONException are caught here.
                message = downloadError;
                e.printStackTrace();
            } catch (JSONException e) {
                message = downloadError;
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            mTypeOfReportTask = null;

            if (success) {
                // reloadSpinner runs on the main thread after doInBackground has finished filling
                // reportTypes.
                reloadSpinner(reportTypes);
            } else {
                Utils.showAlert(getContext(), CustomAlertDialog.AlertDialogType.ERROR, message);
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mTypeOfReportTask = null;
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load_dialog_description), true);
        }
    }
}
