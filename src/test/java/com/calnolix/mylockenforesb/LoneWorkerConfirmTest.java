/*
 * Tests the lone-worker confirmation screen the way a push opens it. openFromPush builds
 * WelcomeActivity with the lone-worker type, checks that it routes to WorkActivity, and builds
 * that activity from the routed intent, keeping its controller. Each test logs in and stores an
 * open work first. It then taps confirm, emergency or cancel and checks both the server record in
 * esb.works() and the local current work from Utils.getCurrentWork.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calnolix.mylockenforesb.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J13 lone-worker confirmation opened from a push: confirm, emergency, cancel. */
public class LoneWorkerConfirmTest extends JobTest {

    /**
     * Holds the controller of the latest screen opened by openFromPush, so lifecycle calls act on
     * that screen.
     */
    private ActivityController<WorkActivity> controller;

    /** Opens the app as the lone-worker push does, with an open work stored. */
    private WorkActivity openFromPush() {
        Intent push = new Intent(app, WelcomeActivity.class).putExtra("type", "com.mylockenforesb.loneworker");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, push).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), next.getComponent().getClassName());
        // Building from the routed intent keeps its menuFragment extra, so the confirmation
        // fragment is what opens.
        controller = Robolectric.buildActivity(WorkActivity.class, next).setup();
        return controller.get();
    }

    @Test
    public void confirmEmergencyAndCancelReachServer() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        storeOpenWork("", "24100002", "Three Rock Mountain");

        WorkActivity confirm = openFromPush();
        // Confirm sets lone working on the server and locally, finishes the screen and returns to
        // the main menu.
        confirm.findViewById(R.id.work_lone_yes).performClick();
        waitUntil(confirm::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(esb.works().get(0).lone);
        assertTrue(Utils.getCurrentWork(app).isLoneWorker());

        // The screen is opened again because the first one finished. Emergency raises the server
        // count to 1 and shows an alert without closing the screen.
        WorkActivity again = openFromPush();
        again.findViewById(R.id.emergency_assistance_layout).performClick();
        waitUntil(() -> alertMessage() != null);
        assertEquals(again.getString(R.string.work_emergency_description), alertMessage());
        assertEquals(1, esb.works().get(0).emergencies);
        assertFalse(again.isFinishing());

        // Cancel clears lone working both on the server and locally, then closes the screen.
        again.findViewById(R.id.work_lone_cancel).performClick();
        waitUntil(again::isFinishing);
        assertFalse(esb.works().get(0).lone);
        assertFalse(Utils.getCurrentWork(app).isLoneWorker());
    }

    @Test
    public void cancelWithoutLoneWorkingShowsServerMessageAndStays() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // No confirm happened first, so the server refuses the cancel. The alert shows the
        // server's text with the work identifier, and the screen stays open.
        int work = storeOpenWork("", "24100002", "Three Rock Mountain").getIdentifier();
        WorkActivity activity = openFromPush();
        activity.findViewById(R.id.work_lone_cancel).performClick();
        waitUntil(() -> alertMessage() != null);
        assertEquals("Lone working is not on for work " + work, alertMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void screenClosedWhileEmergencyRequestRunsDoesNotCrash() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        storeOpenWork("", "24100002", "Three Rock Mountain");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects exceptions thrown on any thread. The finally block restores
        // the previous handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            openFromPush().findViewById(R.id.emergency_assistance_layout).performClick();
            // The request is allowed to post before the screen is destroyed, so its answer arrives
            // after the screen is gone. The emergency must still reach the server with no
            // exception collected.
            waitForTasksToPost();
            controller.pause().stop().destroy();
            waitUntil(() -> esb.works().get(0).emergencies == 1);
            waitForTasks();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(), crashes);
    }
}
