/*
 * Loads the list of work-order types from the server on a background thread and keeps only their
 * identifiers in the static developmentWorks list for other code to read. onPreExecute swaps in a
 * fresh list on the UI thread. doInBackground then sends a request whose cmd is WO_TYPE_LIST,
 * reads the response code and fills the list. The Boolean result is true only when code 0 arrives
 * and the whole array parses.
 */
package com.calnolix.mylockenforesb.utils;

import android.os.AsyncTask;

import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.objects.WorkType;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevelopmentWorkAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public static ArrayList<Integer> developmentWorks = new ArrayList<>();

    @Override
    protected Boolean doInBackground(Void... voids) {

        Boolean loaded = false;
        MyCalnolixESBAPI api = new MyCalnolixESBAPI();

        api.initParams();
        api.addParam(Constants.kBPCMD,CMD.WO_TYPE_LIST);
        try {
            String resp = api.getInfoFromServer(api.getBaseURL());

            JSONObject myObject = new JSONObject(resp);

            if (myObject.has(Constants.kStatusResponseCode)){
                int responseCode = myObject.getInt(Constants.kStatusResponseCode);

                // Code -800, like any code other than 0, leaves the list empty and the result
                // false.
                if (responseCode == Constants.kStatusPhoneActivated){
                    // phone already activated: nothing to load
                }else if (responseCode == Constants.kStatusDevelopmentWTOK){
                    developmentWorks.clear();
                    // The message field holds the array as a JSON string, so it is read as a
                    // String and parsed a second time.
                    JSONArray array = new JSONArray(myObject.getString(Constants.kStatusResponseMessage));
                    // If an entry fails to parse, the catch makes the result false while entries
                    // added so far stay in the list.
                    for (int i=0; i<array.length(); i++){
                        JSONObject objectWork = array.getJSONObject(i);
                        WorkType w = new WorkType(objectWork.getInt(Constants.kWorkTypeID), objectWork.getString(Constants.kWorkTypeDescription));
                        developmentWorks.add(w.getIdentifier());
                    }
                    loaded = true;
                }
            }
            return loaded;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loaded;
    }

    @Override
    protected void onPreExecute() {
        // Replacing the list rather than clearing it leaves any reference taken earlier pointing
        // at the old contents.
        developmentWorks = new ArrayList<>();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }
}
