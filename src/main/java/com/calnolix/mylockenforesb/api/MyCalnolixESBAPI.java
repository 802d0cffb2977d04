/*
 * Sends form-encoded POST requests to a mobile API endpoint and returns the response body as text.
 * It also has helpers that turn parsed JSON into plain Java maps and lists. The calls have to run
 * in order. initParams fills the shared parameter set with the password, device model, app
 * version, timestamp, OS version and language, and addParam adds fields for the request.
 * getInfoFromServer then encodes the whole set through getQuery as the POST body and reads the
 * reply through readIt. destroyParams sets the set to null, so addParam and getInfoFromServer
 * throw until initParams runs again.
 */
package com.calnolix.mylockenforesb.api;

import android.content.ContentValues;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalnolixESBAPI {

    /**
     * Converts recursively: a nested JSONArray becomes a list through toList, and a nested
     * JSONObject becomes a map. Any other value, including JSONObject.NULL, is stored just as get
     * returns it.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private final int STATUS_CODE_OK = 200;
    private final int READ_TIMEOUT = 7000;
    private final int CONNECTION_TIMEOUT = 10000;
    private final String TAG = "MyCalnolixGNFESB";
    private final String version = "1.0.0";
    private String pass = "YOUR_API_PASSWORD";

    private ContentValues parameters;
    private String appVersion = "2.2.6";
    // RESPONSE
    private String response;
    private String message;
    private int responseCode;

    public MyCalnolixESBAPI() {}

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getPass() {
        return pass;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Must run before addParam or getInfoFromServer. Each call replaces the whole set, so fields
     * added for an earlier request are dropped. ts is the current time in milliseconds.
     */
    public void initParams() {
        parameters = new ContentValues();
        parameters.put("pwd", pass);
        parameters.put("device", String.valueOf(Build.MODEL));
        parameters.put("app_version", "2.2.6");
        parameters.put("ts", String.valueOf(System.currentTimeMillis()));
        parameters.put("os_version", String.valueOf(Build.VERSION.RELEASE));
        parameters.put("language", Locale.getDefault().getLanguage());
    }

    public void destroyParams() {
        parameters = null;
    }

    public void addParam(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * Joins the entries as key=value pairs separated by '&', URL-encoding both key and value as
     * UTF-8, so spaces become '+'. For example, device "My Phone" and language "en" give
     * "device=My+Phone&language=en", in whatever order the set yields them.
     */
    private String getQuery(ContentValues params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.valueSet())
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }

    public enum RequestMethod {
        GET,
        POST
    }

    /**
     * The esb.url system property overrides the endpoint; without it, the built-in default is
     * used.
     */
    public String getBaseURL() {
        return System.getProperty("esb.url", "https://esb.vendor.example/modules/ESB_MobileAPI.do");
    }

    /**
     * The request body comes only from the shared parameter set, and the request is always sent as
     * a POST. Connecting may take up to 10 seconds and each read up to 7 seconds. A timeout, or an
     * HTTP error status, shows up as an IOException from getInputStream.
     */
    public String getInfoFromServer(String urlStr) throws IOException {
        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);

            // Starts the query
            conn.setRequestMethod(String.valueOf(RequestMethod.POST));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Opening the output stream already connects, so the later connect call has no further
            // effect.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(parameters));
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            // Convert the InputStream into a string
            int len = 100;
            Log.d(TAG, "The response is: " + conn.getResponseCode());
            is = conn.getInputStream();

            String jsonStr = readIt(is, len);
            Log.d(TAG, "The JSON response is: " + jsonStr.trim());
            // Trimming removes the newline that readIt adds after the last line.
            return jsonStr.trim();

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Reads the stream line by line as UTF-8 and joins the lines with "\n", so CR LF endings
     * become LF. A non-empty body always ends with a newline, and an empty body gives an empty
     * string.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"), len);
        String inputLine;
        StringBuilder result = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            result.append(inputLine);
            result.append("\n");
        }
        return result.toString();
    }

}
