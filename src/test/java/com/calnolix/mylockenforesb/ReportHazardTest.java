/*
 * Robolectric tests that drive the hazard report screen and the work screen's finish-report path,
 * then read back what the server recorded through esb.hazards(). Each test logs in first. Then
 * checkMission fills and sends the mission form, submit picks a hazard type and sends the
 * description, and closeSuccessAlert waits for and dismisses the success alert. submit is only
 * reached once a mission check has passed or from the finish screen, because it waits for the type
 * spinner. Some tests pause, destroy or recreate the activity between a request being posted and
 * its reply, using waitForTasksToPost and waitForTasks around those lifecycle calls.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import esb.EsbServer;

/**
 * J19 hazard reports: mission and site checked, types listed, description and photos sent; also
 * from the finish screen of the current work. Rules: the mission form, the server's refusals, an
 * empty description.
 */
public class ReportHazardTest extends JobTest {

    /** Fills the hazard screen's mission form and sends it. */
    private ReportHazardActivity checkMission(ReportHazardActivity activity, String mission, String site) {
        ((EditText) activity.findViewById(R.id.report_mission)).setText(mission);
        ((EditText) activity.findViewById(R.id.report_site)).setText(site);
        // The click only sends the form and nothing is awaited here, so each caller waits for the
        // spinner or an alert itself.
        activity.findViewById(R.id.report_start_button).performClick();
        return activity;
    }

    /** Waits for the hazard types, picks one, types the description and sends the report. */
    private static void submit(Activity activity, int type, String description) {
        // Waiting for a count of six, not just for the spinner to exist, keeps the selection below
        // from racing the type list while it is still being filled.
        waitUntil(() -> activity.findViewById(R.id.report_spinner) != null
                && ((Spinner) activity.findViewById(R.id.report_spinner)).getCount() == 6);
        ((Spinner) activity.findViewById(R.id.report_spinner)).setSelection(type);
        // Idling the main looper delivers the selection to the spinner's listener before the
        // description is typed and the report is sent.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.report_description)).setText(description);
        activity.findViewById(R.id.buttonSubmit).performClick();
    }

    /** Waits for the report's success alert and closes it. */
    private static void closeSuccessAlert(Activity activity) {
        // The alert is polled rather than read once, because the server's reply arrives
        // asynchronously.
        waitUntil(() -> activity.getString(R.string.hazard_successfully_sent).equals(alertMessage()));
        // Pressing the latest dialog's positive button closes it, and the idle that follows runs
        // whatever the screen does next, such as finishing, which the tests then check.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missionCheckedThenReportWithPhotoSent() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ReportHazardActivity activity = checkMission(
                Robolectric.buildActivity(ReportHazardActivity.class).setup().get(), "24100001", "DUB0101");
        waitUntil(() -> activity.findViewById(R.id.report_spinner) != null);
        // pickPhoto must succeed before sending, so the report carries exactly the one photo
        // checked below.
        assertTrue(pickPhoto(activity));
        // Type index 2 is recorded by the server as "Electrical", and the site code DUB0101 sent
        // in the form comes back as the name "Howth Summit".
        submit(activity, 2, "Loose cable tray over the cabin door");
        closeSuccessAlert(activity);
        EsbServer.Hazard hazard = esb.hazards().get(0);
        assertEquals("24100001", hazard.mission);
        assertEquals("Howth Summit", hazard.site);
        assertEquals("Electrical", hazard.type);
        assertEquals("Loose cable tray over the cabin door", hazard.description);
        assertEquals(1, hazard.photos.size());
        // A workId of 0 marks a report sent from the standalone screen, with no current work
        // attached.
        assertEquals(0, hazard.workId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishScreenReportsHazardForCurrentWork() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // The stored open work's identifier is kept so the hazard's workId can be compared with
        // it.
        int work = storeOpenWork("", "24100002", "Three Rock Mountain").getIdentifier();
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().get();
        // The finish screen has no mission form, so the test goes straight to the type spinner
        // with index 0, which the server records as "Slip, trip or fall".
        activity.findViewById(R.id.work_finish_report).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit(activity, 0, "Ice on the access road");
        closeSuccessAlert(activity);
        EsbServer.Hazard hazard = esb.hazards().get(0);
        assertEquals(work, hazard.workId);
        assertEquals("24100002", hazard.mission);
        assertEquals("Slip, trip or fall", hazard.type);
        assertEquals(0, hazard.photos.size());
        // The work screen stays open and swaps back from the report form to the finish screen: the
        // submit button is gone and the finish-report button is shown again.
        assertFalse(activity.isFinishing());
        assertNull(activity.findViewById(R.id.buttonSubmit));
        assertTrue(activity.findViewById(R.id.work_finish_report) != null);
    }

    @Test
    public void missionFormRulesAndServerRefusalsShowMessages() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ReportHazardActivity activity = Robolectric.buildActivity(ReportHazardActivity.class).setup().get();
        // "2410001" has seven digits against the eight of the valid missions. The alert is read
        // without waiting, so this check happens on the device before any request.
        checkMission(activity, "2410001", "DUB0101");
        assertEquals(activity.getString(R.string.error_wrong_mission), alertMessage());
        // With a valid mission, an empty site gives the location alert instead.
        checkMission(activity, "24100001", "");
        assertEquals(activity.getString(R.string.error_wrong_location), alertMessage());

        // The expected refusal is fetched by posting the same REPORT_HAZARD_MISSION command
        // straight to the server, so the test never hard-codes its text.
        for (String mission : new String[]{"24100009", "99999999"}) {
            String refusal = post("cmd", "REPORT_HAZARD_MISSION", "phone", CONTRACTOR, "mission", mission).getString("message");
            checkMission(activity, mission, "DUB0101");
            waitUntil(() -> refusal.equals(alertMessage()));
        }
        // After only refusals, the hazard type spinner never appears.
        assertNull(activity.findViewById(R.id.report_spinner));
    }

    @Test
    public void leavingWhileTheReportIsSentClosesTheProgressAndDoesNotCrash() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ActivityController<ReportHazardActivity> controller = Robolectric.buildActivity(ReportHazardActivity.class).setup();
        checkMission(controller.get(), "24100001", "DUB0101");
        waitUntil(() -> controller.get().findViewById(R.id.report_spinner) != null
                && ((Spinner) controller.get().findViewById(R.id.report_spinner)).getCount() == 6);
        submit(controller.get(), 2, "Loose cable tray over the cabin door");
        // The report is already posted when the screen is torn down. The server still records
        // exactly one hazard, and the final waitForTasks lets the late reply arrive with no screen
        // left to receive it.
        waitForTasksToPost();
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, esb.hazards().size());
        waitForTasks();
    }

    @Test
    public void submitNeedsDescriptionAndShowsServerRefusal() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ReportHazardActivity activity = checkMission(
                Robolectric.buildActivity(ReportHazardActivity.class).setup().get(), "24100001", "DUB0102");
        // An empty description is refused on the device with an alert, and nothing is sent.
        submit(activity, 1, "");
        assertEquals(activity.getString(R.string.report_no_description), alertMessage());

        ((EditText) activity.findViewById(R.id.report_description)).setText("Broken step on the ladder");
        activity.findViewById(R.id.buttonSubmit).performClick();
        // The mission check passed, but the server refuses the report itself because DUB0102 is
        // not that mission's site. Only the start of its message is matched.
        waitUntil(() -> alertMessage() != null && alertMessage().startsWith("Site DUB0102 is not the site"));
        assertTrue(esb.hazards().isEmpty());
    }

    @Test
    public void missionCheckSurvivesLeavingTheAppAndRotationWhileSending() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ActivityController<ReportHazardActivity> controller = Robolectric.buildActivity(ReportHazardActivity.class).setup();
        checkMission(controller.get(), "24100001", "DUB0101");
        // The screen is stopped before the check's reply, and waitForTasks lets that reply arrive
        // while it is stopped. After resume, the type list must still load.
        controller.pause().stop();
        waitForTasks();
        controller.start().resume();
        waitUntil(() -> controller.get().findViewById(R.id.report_spinner) != null
                && ((Spinner) controller.get().findViewById(R.id.report_spinner)).getCount() == 6);

        // Popping the back stack returns to the mission form for a second check.
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        // 99999999 is refused by the server. The activity is recreated while that request is in
        // flight, and no refusal alert may appear on the new instance.
        checkMission(controller.get(), "99999999", "DUB0101");
        waitForTasksToPost();
        controller.recreate();
        waitForTasks();
        assertNull(alertMessage());
    }
}
