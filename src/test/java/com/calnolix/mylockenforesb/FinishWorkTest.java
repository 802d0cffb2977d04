/*
 * Drives WorkActivity's finish screen against the test ESB server. Each test logs in the
 * contractor, stores an open work through the server and starts the activity on it. It then checks
 * both the server's record of the work and the locally stored work. The helpers share one static
 * controller, so a test can destroy the activity that the latest finishScreen call built.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calnolix.mylockenforesb.fragments.FinishWorkFragment;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.DevelopmentWorkAsyncTask;
import com.calnolix.mylockenforesb.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J10 finish screen (cancel lone working, emergency call), J12 log out of the work; the logout
 * statuses by PTW and work type, and the pre/post button by the stored work.
 */
public class FinishWorkTest extends JobTest {

    /**
     * Replaced by each finishScreen call, so only the newest activity can be closed through it.
     */
    private static ActivityController<WorkActivity> controller;

    @Before
    public void logInContractor() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
    }

    /** Starts WorkActivity on the stored work, which shows the finish screen. */
    private static WorkActivity finishScreen() {
        controller = Robolectric.buildActivity(WorkActivity.class).setup();
        WorkActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.work_content)
                instanceof FinishWorkFragment);
        return activity;
    }

    /** Clicks the logout entry and picks the dialog's item, checking how many statuses it offers. */
    private static void logOutWithDialogItem(WorkActivity activity, int items, int item) {
        activity.findViewById(R.id.work_finish_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // items is the number of statuses the dialog offers and item is a zero-based index; the
        // logout is complete once the activity is finishing.
        assertEquals(items, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(item);
        waitUntil(activity::isFinishing);
    }

    /** The finish screen of a stored work that lone working is on for. */
    private WorkActivity loneWorkFinishScreen() throws Exception {
        Work work = storeOpenWork("", "24100002", "DUB0102");
        // Lone working is switched on at the server first and then in the stored work, so both
        // agree before the screen reads them.
        post("cmd", "LONE_WORKER", "phone", CONTRACTOR, "loneid", String.valueOf(work.getIdentifier()), "islone", "1");
        work.setLoneWorker(true);
        Utils.updateCurrentWork(app, work);
        return finishScreen();
    }

    @Test
    public void emergencyCallWithServerDownShowsDownloadError() throws Exception {
        WorkActivity activity = loneWorkFinishScreen();
        // Stopping the server before the click makes the emergency request fail, and the screen
        // reports that with the download error.
        esb.stop();
        activity.findViewById(R.id.emergency_assistance_layout).performClick();
        waitUntil(() -> alertMessage() != null);
        assertEquals(app.getString(R.string.error_download_task), alertMessage());
    }

    @Test
    public void finishScreenClosedWhileEmergencyCallOrLogoutRunsDoesNotCrash() throws Exception {
        loneWorkFinishScreen().findViewById(R.id.emergency_assistance_layout).performClick();
        // The reply is queued on the main looper but not delivered. Destroying the activity next
        // makes the reply arrive after the screen is gone, and waitUntil then idles the looper to
        // deliver it.
        waitForTasksToPost();
        controller.pause().stop().destroy();
        waitUntil(() -> esb.works().get(0).emergencies == 1);
        finishScreen().findViewById(R.id.work_finish_logout).performClick();
        waitForTasksToPost();
        controller.pause().stop().destroy();
        waitUntil(() -> !esb.works().get(0).open);
        // Delivers anything still queued, so a crash in a late callback shows up in this test.
        waitForTasks();
    }

    @Test
    public void emergencyCallAndLoneWorkingCancelReachTheServer() throws Exception {
        WorkActivity activity = loneWorkFinishScreen();

        activity.findViewById(R.id.emergency_assistance_layout).performClick();
        waitUntil(() -> app.getString(R.string.work_emergency_description).equals(alertMessage()));
        assertEquals(1, esb.works().get(0).emergencies);

        activity.findViewById(R.id.work_lone_cancel).performClick();
        waitUntil(() -> app.getString(R.string.lone_cancel_ok).equals(alertMessage()));
        assertFalse(esb.works().get(0).lone);
        assertFalse(Utils.getCurrentWork(app).isLoneWorker());
        assertEquals(View.GONE, activity.findViewById(R.id.work_lone_cancel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emergency_assistance_layout).getVisibility());
    }

    @Test
    public void logOutWithStatusChosenInDialogClosesServerWorkAndDeletesStoredWork() throws Exception {
        storeOpenWork("PT000103", "24100003", "");
        // With a PTW the dialog offers three statuses; item 2 reaches the server as status 3, and
        // the stored work is gone, reading back as identifier 0.
        logOutWithDialogItem(finishScreen(), 3, 2);
        assertEquals(0, Utils.getCurrentWork(app).getIdentifier());
        assertFalse(esb.works().get(0).open);
        assertEquals(3, esb.works().get(0).status);
    }

    @Test
    public void logOutStatusesByPtwAndWorkType() throws Exception {
        storeOpenWork("PT000101", "24100001", "");
        WorkActivity development = finishScreen();
        // Waits until the background task has listed type 1 as development; the dialog then offers
        // only two statuses, and item 1 gives status 3.
        waitUntil(() -> DevelopmentWorkAsyncTask.developmentWorks.contains(1));
        logOutWithDialogItem(development, 2, 1);
        assertEquals(3, esb.works().get(0).status);

        storeOpenWork("", "24100002", "DUB0102");
        WorkActivity withoutPtw = finishScreen();
        // Without a PTW no dialog appears; the click alone closes the work, which the server
        // records as status 2 on its second work.
        withoutPtw.findViewById(R.id.work_finish_logout).performClick();
        waitUntil(withoutPtw::isFinishing);
        assertEquals(2, esb.works().get(1).status);
        assertEquals(0, Utils.getCurrentWork(app).getIdentifier());
    }

    @Test
    public void prePostButtonFollowsStoredWorkTypeAndPhotoFlags() {
        // Type 1 with neither flag set shows the pre text, and type 2 with pre set shows the post
        // text; type 1 with both flags set, and type 3, hide the button.
        assertEquals(app.getString(R.string.work_init_button_pre), prePostButton(1, false, false));
        assertEquals(app.getString(R.string.work_init_button_post), prePostButton(2, true, false));
        assertNull(prePostButton(1, true, true));
        assertNull(prePostButton(3, false, false));
    }

    /** The finish screen's pre/post button text for a stored work, or null when it is hidden. */
    private String prePostButton(int type, boolean pre, boolean post) {
        Work work = new Work(7);
        work.setType(type);
        work.setPre(pre);
        work.setPost(post);
        // Deletes the previous stored work first, because each call of this helper stores a new
        // one under identifier 7.
        Utils.deleteCurrentWork(app);
        Utils.createWork(app, work);
        WorkActivity activity = finishScreen();
        if (activity.findViewById(R.id.work_finish_post).getVisibility() == View.GONE) {
            return null;
        }
        return ((TextView) activity.findViewById(R.id.work_finish_post_text)).getText().toString();
    }
}
