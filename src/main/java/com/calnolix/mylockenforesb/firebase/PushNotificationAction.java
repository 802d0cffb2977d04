/*
 * Builds and posts a system notification for a push message, choosing the screen it opens from the
 * message type. createNotification logs the body and hands the work to showNotification, which
 * maps the lone-worker type to WorkActivity and the late-exit type to LateExitActivity. The
 * notification is tied to that activity through a PendingIntent, and on Android O and newer the
 * channel is created before posting.
 */
package com.calnolix.mylockenforesb.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.calnolix.mylockenforesb.LateExitActivity;
import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.WorkActivity;

public class PushNotificationAction{


    /**
     * Compared with the "type" value taken from the push message's data to pick the target
     * activity.
     */
    private static final String LONE_WORKER = "com.mylockenforesb.loneworker";
    private static final String LATE_EXIT = "com.mylockenforesb.lateexit";
    private static final String TAG = "PushNListenerService";

    private Context context;

    public PushNotificationAction(Context context){
        this.context = context;
    }

    /**
     * Reads PENDING_NOTIFICATIONS from the default shared preferences, using 0 when it is absent,
     * adds one and stores it with apply, so a stored 2 becomes 3 and 3 is returned.
     */
    private int setPendingNotificationsAlert(){
        // Get shared preferences holding the pending notifications count
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Number of notifications
        int pendingCount = preferences.getInt("PENDING_NOTIFICATIONS", 0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pendingCount += 1;
        editor.putInt("PENDING_NOTIFICATIONS", pendingCount).apply();
        return pendingCount;
    }

    public void createNotification(String notificationType, String title, String body){
        Log.d(TAG,body);
        showNotification(notificationType, title, body);
    }

    private void showNotification(String type, String title, String body) {

        Intent resultIntent = null;
        // Unknown or missing (null) types return before any notification is built.
        if(LONE_WORKER.equals(type)) {
            resultIntent = new Intent(context, WorkActivity.class);
            resultIntent.putExtra("menuFragment", "LoneWorkerConfirmFragment");
        } else if(LATE_EXIT.equals(type)){
            resultIntent = new Intent(context, LateExitActivity.class);
        } else {
            return;
        }


        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        // Auto-cancel clears the notification once tapped. On Android O and newer, sound,
        // vibration and importance come from the channel, so these builder settings only take
        // effect on older versions.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "esb_channel")
                        .setAutoCancel(true)
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.ic_report_hazard)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[] {1000, 1000, 1000})
                        .setTicker(title)
                        .setContentTitle(title)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setContentText(body);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later notification for the same activity
        // reuses the existing PendingIntent and replaces its extras.
        PendingIntent pending = PendingIntent.getActivity(context, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pending);
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {

            // The channel must exist before notify on Android O and newer, and its id matches the
            // builder's "esb_channel". Creating it again on each call keeps the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                String channelId = "esb_channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                mNotificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelId,
                        importance));


            }
            // The fixed id 0 means each new notification replaces the one still shown instead of
            // stacking.
            mNotificationManager.notify(0, mBuilder.build());
        }

    }
}
