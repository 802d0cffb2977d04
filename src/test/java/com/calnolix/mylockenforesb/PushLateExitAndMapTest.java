/*
 * Tests late exit, the push listener service and the map screen. Late exit tests store a work,
 * pick a time, save it and read the time the server recorded. Push tests start
 * PushNotificationsListenerService with messaging intents and inspect the shadowed
 * NotificationManager. deliver checks that exactly one notification is present afterwards and
 * returns it. The map test waits for the async map callback, then checks the marker and camera
 * built from the intent extras.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TimePicker;

import com.calnolix.mylockenforesb.firebase.PushNotificationsListenerService;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J14 late exit, J20 push messages and token, J21 a site on a map. */
public class PushLateExitAndMapTest extends JobTest {

    @Test
    public void lateExitSendsPickedTimeForOpenWork() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // A LOGIN post creates the work on the server. Its id is parsed from the JSON held in the
        // message field, so the local work matches the server's record.
        JSONObject login = post("cmd", "LOGIN", "phone", CONTRACTOR, "mission", "24100002", "site", "DUB0102");
        Work work = new Work(new JSONObject(login.getString("message")).getInt("id"));
        work.setMission("24100002");
        Utils.createWork(app, work);

        LateExitActivity lateExit = Robolectric.buildActivity(LateExitActivity.class).setup().get();
        TimePicker picker = lateExit.findViewById(R.id.late_timePicker);
        // 23:45 is picked. The saved millis must give hour 23 and minute 45 on today's day of the
        // year.
        picker.setHour(23);
        picker.setMinute(45);
        lateExit.findViewById(R.id.late_save_button).performClick();
        waitUntil(lateExit::isFinishing);

        Calendar sent = Calendar.getInstance();
        sent.setTimeInMillis(esb.works().get(0).lateExit);
        assertEquals(23, sent.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, sent.get(Calendar.MINUTE));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), sent.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void lateExitRefusalAfterRotationShowsNoAlertOnTheClosedScreen() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // Work 999 is expected to be refused. The refusal arrives after recreate and must not show
        // an alert on the closed screen.
        Utils.createWork(app, new Work(999));
        ActivityController<LateExitActivity> controller = Robolectric.buildActivity(LateExitActivity.class).setup();
        controller.get().findViewById(R.id.late_save_button).performClick();
        waitForTasksToPost();
        controller.recreate();
        waitForTasks();
        assertNull(alertMessage());
    }

    @Test
    public void pushMessageWithoutTypeShowsNoNotification() {
        // A message with only a body and no type extra must post no notification.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.body", "Please answer");
        Robolectric.buildService(PushNotificationsListenerService.class, intent).create().startCommand(0, 1);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void pushMessageNotificationOpensItsScreen() {
        // The content intent is checked through the intent it saved: the lone-worker type opens
        // WorkActivity with the confirm fragment.
        Intent opened = shadowOf(deliver("com.mylockenforesb.loneworker").contentIntent).getSavedIntent();
        assertEquals(WorkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("LoneWorkerConfirmFragment", opened.getStringExtra("menuFragment"));
        Notification notification = deliver("com.mylockenforesb.lateexit");
        // Title and text are taken from the gcm.notification title and body extras.
        assertEquals("Work alert", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Please answer", notification.extras.getString(Notification.EXTRA_TEXT));
        opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LateExitActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void newTokenIsSentForStoredUser() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "refreshed-token");
        Robolectric.buildService(PushNotificationsListenerService.class, intent).create().startCommand(0, 1);
        // The test passes once the server stores the refreshed token for the logged user.
        waitUntil(() -> "refreshed-token".equals(esb.tokenFor(CONTRACTOR)));
    }

    @Test
    public void mapShowsMarkerAndCameraAtExtras() {
        // Coordinates arrive as strings. The marker and camera must hold the parsed values with a
        // delta of 0, and the camera zoom must be 15.
        Intent intent = new Intent(app, MapsActivity.class).putExtra("latitude", "53.3786")
                .putExtra("longitude", "-6.0660").putExtra("site_name", "Howth Summit");
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(map::set);
        waitUntil(() -> map.get() != null);

        MarkerOptions marker = map.get().getMarkers().get(0);
        assertEquals(1, map.get().getMarkers().size());
        assertEquals("Howth Summit", marker.getTitle());
        assertEquals(53.3786, marker.getPosition().latitude, 0);
        assertEquals(-6.0660, marker.getPosition().longitude, 0);
        assertEquals(53.3786, map.get().getCameraPosition().target.latitude, 0);
        assertEquals(-6.0660, map.get().getCameraPosition().target.longitude, 0);
        assertEquals(15, map.get().getCameraPosition().zoom, 0);
    }

    /** Delivers a push message of the type to the service and returns the notification it posted. */
    private Notification deliver(String type) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", type)
                .putExtra("gcm.notification.title", "Work alert")
                .putExtra("gcm.notification.body", "Please answer");
        Robolectric.buildService(PushNotificationsListenerService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getNotification(0);
    }
}
