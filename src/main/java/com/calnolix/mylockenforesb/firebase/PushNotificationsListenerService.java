package com.calnolix.mylockenforesb.firebase;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnolix.mylockenforesb.api.MyCalnolixESBAPI;
import com.calnolix.mylockenforesb.utils.Utils;

import java.io.IOException;

/**
 * Receives FCM messages and token refreshes for this app.
 */
public class PushNotificationsListenerService extends FirebaseMessagingService {

    private static final String TAG = "PushListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        // Check if the message came with a notification payload that has a body
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {

            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            // Null when the data has no "type"; showNotification then shows nothing.
            String notificationType = remoteMessage.getData().get("type");

            PushNotificationAction pushNotificationAction = new PushNotificationAction(getApplicationContext());
            pushNotificationAction.createNotification(notificationType, title, body);

        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "Refreshed token: " + token);

        // Register the new token with the server
        sendNewTokenToServer(token);
    }

    // Send the Firebase token to the ESB server when a user is stored
    private void sendNewTokenToServer(String refreshedToken) {
        // Sends the token only when a stored user has a phone, so a token refreshed before login
        // is never sent.
        String phone = Utils.getCurrentUser(this).getPhone();
        if (phone != null && !phone.equals("")) {
            // AsyncTask.execute must be called on the main thread on older Android versions.
            // Calling it from this plain thread can fail there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendFirebaseTokenTask asyncTask = new SendFirebaseTokenTask(refreshedToken, phone);
                    asyncTask.execute();
                }
            }).start();

        }
    }

    /**
     * Static, so it keeps no reference to the service. It registers the FCM token against the
     * phone.
     */
    private static class SendFirebaseTokenTask extends AsyncTask<Void, Void, String> {

        private String firebaseToken;
        private String phone;
        private String json;

        public SendFirebaseTokenTask(String firebaseToken, String phone){
            this.firebaseToken = firebaseToken;
            this.phone = phone;
        }

        @Override
        protected String doInBackground(Void... voids) {

            //Create and initialize the API
            MyCalnolixESBAPI mleapi = new MyCalnolixESBAPI();
            mleapi.initParams();
            //Setting the parameters

            mleapi.addParam("cmd", "APP_TOKEN_REGISTER");
            mleapi.addParam("fb_token", firebaseToken);
            mleapi.addParam("phone", phone);

            //Making the call to the API and extracting the JSON
            try {
                // On failure the "{}" set in onPreExecute is returned.
                json = mleapi.getInfoFromServer(mleapi.getBaseURL());
            } catch (IOException e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            json = "{}";

        }

    }
}
