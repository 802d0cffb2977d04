/*
 * Drives WorkActivity under Robolectric through a work's lone-worker question and wind check.
 * startPtwWork logs in, submits the PTW form and waits for LoneWorkerFragment.
 * restartWithPendingWindCheck stores an open work and a wind_status preference, so the activity
 * opens on WindFragment. The tests follow the fragment in work_content and check it against the
 * works the esb server records, the stored current work and wind_status. They include answers that
 * arrive across recreate or while the activity is stopped.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.fragments.FinishWorkFragment;
import com.calnolix.mylockenforesb.fragments.LoneWorkerFragment;
import com.calnolix.mylockenforesb.fragments.WindFragment;
import com.calnolix.mylockenforesb.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * J8 lone-worker question, J9 wind check (kept across restarts); the screen after the question by
 * work type and the wind texts by alert type.
 */
public class WorkFlowTest extends JobTest {

    /**
     * Kept so that tests can recreate, pause, stop and restart the activity the helpers built.
     */
    private ActivityController<WorkActivity> controller;

    private static Fragment shown(WorkActivity activity) {
        // The tests track each screen of the flow by the fragment in work_content.
        return activity.getSupportFragmentManager().findFragmentById(R.id.work_content);
    }

    private static String text(WorkActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences preferences() {
        // The default preferences, where wind_status is kept.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts a work through WorkActivity's PTW form and waits for the lone-worker question. */
    private WorkActivity startPtwWork(String ptw, String mission) throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        controller = Robolectric.buildActivity(WorkActivity.class).setup();
        WorkActivity activity = controller.get();
        // work_init_ptw_init opens the PTW form; work_ptw exists only once that form is shown.
        activity.findViewById(R.id.work_init_ptw_init).performClick();
        waitUntil(() -> activity.findViewById(R.id.work_ptw) != null);
        ((EditText) activity.findViewById(R.id.work_ptw)).setText(ptw);
        ((EditText) activity.findViewById(R.id.work_mission)).setText(mission);
        activity.findViewById(R.id.work_submit_button).performClick();
        // A test may answer only after submitting has led to the lone-worker question.
        waitUntil(() -> shown(activity) instanceof LoneWorkerFragment);
        return activity;
    }

    /** Restarts WorkActivity on a stored work with the wind status that WindFragment keeps. */
    private WorkActivity restartWithPendingWindCheck(String ptw, String mission, String windStatus) throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        storeOpenWork(ptw, mission, "");
        // commit writes at once, so the value is in place when setup runs.
        preferences().edit().putString("wind_status", windStatus).commit();
        controller = Robolectric.buildActivity(WorkActivity.class).setup();
        WorkActivity activity = controller.get();
        assertTrue(shown(activity) instanceof WindFragment);
        return activity;
    }

    @Test
    public void loneWorkerYesTurnsLoneWorkingOnThenWindCheckKeepsItsStatus() throws Exception {
        WorkActivity activity = startPtwWork("PT000108", "24100004");
        activity.findViewById(R.id.work_button_yes).performClick();
        waitUntil(() -> shown(activity) instanceof WindFragment);
        // The server's first recorded work and the local current work must both have lone working
        // turned on.
        assertTrue(esb.works().get(0).lone);
        assertTrue(Utils.getCurrentWork(app).isLoneWorker());
        // This work's wind status is stored as ERROR, and ERROR shows the white title.
        assertEquals("ERROR", preferences().getString("wind_status", null));
        assertEquals(app.getString(R.string.wind_speed_title_white), text(activity, R.id.wind_title));
    }

    @Test
    public void loneWorkerAnswerWithServerDownShowsDownloadError() throws Exception {
        WorkActivity activity = startPtwWork("PT000108", "24100004");
        // With the server stopped the answer cannot be sent: the download error appears and the
        // question stays on screen.
        esb.stop();
        activity.findViewById(R.id.work_button_yes).performClick();
        waitUntil(() -> alertMessage() != null);
        assertEquals(app.getString(R.string.error_download_task), alertMessage());
        assertTrue(shown(activity) instanceof LoneWorkerFragment);
    }

    @Test
    public void loneWorkerAnswerArrivingAfterRotationOrWhileAwayDoesNotCrash() throws Exception {
        startPtwWork("PT000108", "24100004").findViewById(R.id.work_button_yes).performClick();
        // The answer is still in flight when recreate runs; it must finish without a crash and
        // still reach the server.
        waitForTasksToPost();
        controller.recreate();
        waitForTasks();
        assertTrue(esb.works().get(0).lone);

        // A second answer, this time from the recreated activity, completes while the activity is
        // stopped; the wind screen must appear after resume.
        controller.get().findViewById(R.id.work_button_yes).performClick();
        controller.pause().stop();
        waitUntil(() -> Utils.getCurrentWork(app).isLoneWorker());
        controller.start().resume();
        waitUntil(() -> shown(controller.get()) instanceof WindFragment);
    }

    @Test
    public void loneWorkerNoOnWorkWithoutRiggingShowsFinishScreen() throws Exception {
        WorkActivity activity = startPtwWork("PT000103", "24100003");
        // For this work, No leads straight to FinishWorkFragment without a wind check, and lone
        // working stays off.
        activity.findViewById(R.id.work_button_no).performClick();
        waitUntil(() -> shown(activity) instanceof FinishWorkFragment);
        assertFalse(esb.works().get(0).lone);
        assertFalse(Utils.getCurrentWork(app).isLoneWorker());
    }

    @Test
    public void pendingRedWindCheckShownAfterRestartThenPassedIsSent() throws Exception {
        WorkActivity activity = restartWithPendingWindCheck("PT000104", "24100001", "RED");
        assertEquals(app.getString(R.string.wind_speed_title_red), text(activity, R.id.wind_title));
        assertEquals(app.getString(R.string.wind_speed_description_red), text(activity, R.id.wind_description));
        // Pass sends PASSED and removes wind_status.
        activity.findViewById(R.id.wind_pass_button).performClick();
        waitUntil(() -> shown(activity) instanceof FinishWorkFragment);
        assertEquals("PASSED", esb.works().get(0).windCheck);
        assertNull(preferences().getString("wind_status", null));
    }

    @Test
    public void windCheckAnsweredAfterRotationOrWhileAwayDoesNotCrash() throws Exception {
        // As with the lone-worker answer: one pass in flight across recreate, then another while
        // stopped.
        restartWithPendingWindCheck("PT000104", "24100001", "RED").findViewById(R.id.wind_pass_button).performClick();
        waitForTasksToPost();
        controller.recreate();
        waitForTasks();
        controller.get().findViewById(R.id.wind_pass_button).performClick();
        controller.pause().stop();
        waitForTasks();
        controller.start().resume();
        // No wait is needed here, because the tasks were already run while the activity was
        // stopped.
        assertTrue(shown(controller.get()) instanceof FinishWorkFragment);
    }

    @Test
    public void amberWindCheckShowsAmberTextsAndSendsFailed() throws Exception {
        WorkActivity activity = restartWithPendingWindCheck("PT000102", "24100002", "AMBER");
        assertEquals(app.getString(R.string.wind_speed_title_amber), text(activity, R.id.wind_title));
        assertEquals(app.getString(R.string.wind_speed_description_order_amber),
                text(activity, R.id.wind_description_order));
        // Failed sends FAILED and leads to the finish screen.
        activity.findViewById(R.id.wind_failed_button).performClick();
        waitUntil(() -> shown(activity) instanceof FinishWorkFragment);
        assertEquals("FAILED", esb.works().get(0).windCheck);
    }
}
