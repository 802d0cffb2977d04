/*
 * Robolectric tests for starting work on the work screen: the no-PTW form with mission and site,
 * the PTW form, the safety instruction step, and the form rules on the device. Small helpers build
 * the activity, type into fields, open the PTW form, press submit and read the fragment in
 * work_content. Tests check which fragment the flow reaches, the current work stored by
 * Utils.getCurrentWork, and what the server recorded in works(). submitMissionAndSite leaves the
 * start request running so that two tests can stop or destroy the screen before its reply.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.fragments.LoneWorkerFragment;
import com.calnolix.mylockenforesb.fragments.SiFragment;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.DevelopmentWorkAsyncTask;
import com.calnolix.mylockenforesb.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J6 start work (no-PTW form by profile, PTW form, work types loaded on start), J7 safety
 * instruction; the form rules, the LOGIN reply parsing and a LOGIN error.
 */
public class StartWorkTest extends JobTest {

    private static WorkActivity startWorkActivity() {
        return Robolectric.buildActivity(WorkActivity.class).setup().get();
    }

    private static void type(WorkActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static void showPtwForm(WorkActivity activity) {
        activity.findViewById(R.id.work_init_ptw_init).performClick();
        // The PTW field may not exist right after the click, so the helper waits for it before the
        // caller types into it.
        waitUntil(() -> activity.findViewById(R.id.work_ptw) != null);
    }

    private static void submit(WorkActivity activity) {
        activity.findViewById(R.id.work_submit_button).performClick();
    }

    private static Fragment shown(WorkActivity activity) {
        // The fragment in work_content is how the tests tell which step of starting work the flow
        // has reached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.work_content);
    }

    @Test
    public void contractorStartsWorkWithMissionAndSite() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // The static list is reset so the wait below sees only what this screen loads on start,
        // here exactly 1 then 2.
        DevelopmentWorkAsyncTask.developmentWorks = new ArrayList<>();
        WorkActivity activity = startWorkActivity();
        waitUntil(() -> DevelopmentWorkAsyncTask.developmentWorks.equals(Arrays.asList(1, 2)));

        type(activity, R.id.work_mission, "24100002");
        type(activity, R.id.work_location, "DUB0102");
        submit(activity);
        waitUntil(() -> shown(activity) instanceof LoneWorkerFragment);
        // The server records the site by name, e.g. DUB0102 as "Three Rock Mountain".
        assertEquals("Three Rock Mountain", esb.works().get(0).site);
        Work stored = Utils.getCurrentWork(app);
        assertEquals(esb.works().get(0).id, stored.getIdentifier());
        assertEquals("24100002", stored.getMission());
        // A no-PTW start stores no PTW, type -1, and both pre and post set. The PTW test below
        // expects type 1 with both cleared.
        assertNull(stored.getPtw());
        assertEquals(-1, stored.getType());
        assertTrue(stored.isPre() && stored.isPost());
    }

    @Test
    public void internalUserStartsWorkWithInternalIdThenSafetyInstructionLeadsToLoneWorkerQuestion() throws Exception {
        // The internal profile with mission 71000217 and site COR0202 gets a safety instruction
        // step first. Its text is checked, and Yes then leads to the lone worker question.
        logIn(INTERNAL, "715204", 2);
        WorkActivity activity = startWorkActivity();
        type(activity, R.id.work_mission, "71000217");
        type(activity, R.id.work_location, "COR0202");
        submit(activity);
        waitUntil(() -> shown(activity) instanceof SiFragment);
        assertEquals("71000217", esb.works().get(0).mission);
        assertEquals("Roof access only with the centre's permit signed.",
                ((TextView) activity.findViewById(R.id.siText)).getText().toString());

        activity.findViewById(R.id.work_button_yes).performClick();
        waitUntil(() -> shown(activity) instanceof LoneWorkerFragment);
    }

    @Test
    public void ptwFormStoresPtwAndTypeWithPhotosPendingForDevelopmentWork() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        WorkActivity activity = startWorkActivity();
        showPtwForm(activity);
        type(activity, R.id.work_ptw, "PT000101");
        type(activity, R.id.work_mission, "24100001");
        submit(activity);
        waitUntil(() -> shown(activity) instanceof SiFragment);
        Work stored = Utils.getCurrentWork(app);
        assertEquals("PT000101", stored.getPtw());
        assertEquals(1, stored.getType());
        assertFalse(stored.isPre() || stored.isPost());
    }

    @Test
    public void afterRotationTheFormSelectorsAndSubmitStillStartWork() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // The screen is recreated before any tap, so the form selectors and submit must still work
        // on the new instance.
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class).setup().recreate().get();
        showPtwForm(activity);
        activity.findViewById(R.id.work_init_noptw_bttn).performClick();
        // Switching back to the no-PTW form removes the PTW field.
        waitUntil(() -> activity.findViewById(R.id.work_ptw) == null);
        type(activity, R.id.work_mission, "24100002");
        type(activity, R.id.work_location, "DUB0102");
        submit(activity);
        waitUntil(() -> shown(activity) instanceof LoneWorkerFragment);
        assertEquals("Three Rock Mountain", esb.works().get(0).site);
    }

    /** Logs the contractor in and submits the no-PTW form, leaving its LOGIN request running. */
    private ActivityController<WorkActivity> submitMissionAndSite() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class).setup();
        type(controller.get(), R.id.work_mission, "24100002");
        type(controller.get(), R.id.work_location, "DUB0102");
        submit(controller.get());
        return controller;
    }

    @Test
    public void closingTheScreenWhileWorkStartsClosesItsDialogAndTheReplyChangesNoScreen() throws Exception {
        ActivityController<WorkActivity> controller = submitMissionAndSite();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The request is already posted when the screen is destroyed. Its loading dialog must
        // close, and waitForTasks lets the reply arrive with no screen to change.
        waitForTasksToPost();
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        waitForTasks();
    }

    @Test
    public void workStartAnsweredWhileTheAppIsAwayShowsTheNextScreenOnReturn() throws Exception {
        ActivityController<WorkActivity> controller = submitMissionAndSite();
        controller.pause().stop();
        // The reply arrives while the screen is stopped. Right after resume, with no wait, the
        // lone worker question must already be shown.
        waitForTasks();
        controller.start().resume();
        assertTrue(shown(controller.get()) instanceof LoneWorkerFragment);
    }

    @Test
    public void formRulesByProfileAndFormShowTheirAlertsWithoutStartingWork() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        WorkActivity contractor = startWorkActivity();
        // An empty form fails on the mission first, then on the site once the mission is valid.
        // Each alert is read without waiting, so these rules are applied on the device.
        submit(contractor);
        assertEquals(app.getString(R.string.error_wrong_mission), alertMessage());
        type(contractor, R.id.work_mission, "24100002");
        submit(contractor);
        assertEquals(app.getString(R.string.error_wrong_location), alertMessage());

        showPtwForm(contractor);
        // "PT00010" is one character short of the valid "PT000102". With a valid PTW, the
        // seven-digit mission "2410000" still gives the mission alert.
        type(contractor, R.id.work_ptw, "PT00010");
        type(contractor, R.id.work_mission, "24100002");
        submit(contractor);
        assertEquals(app.getString(R.string.error_wrong_ptw), alertMessage());
        type(contractor, R.id.work_ptw, "PT000102");
        type(contractor, R.id.work_mission, "2410000");
        submit(contractor);
        assertEquals(app.getString(R.string.error_wrong_mission), alertMessage());

        logIn(INTERNAL, "715204", 2);
        WorkActivity internal = startWorkActivity();
        // For the internal profile, a seven-digit mission gives a different alert,
        // error_validation_description4. No request reached the server in any of these cases.
        type(internal, R.id.work_mission, "7100021");
        type(internal, R.id.work_location, "COR0202");
        submit(internal);
        assertEquals(app.getString(R.string.error_validation_description4), alertMessage());
        assertTrue(esb.works().isEmpty());
    }

    @Test
    public void loginErrorShowsTheServerMessageAndStoresNoWork() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // The expected message is fetched by posting the same LOGIN command straight to the
        // server, with this PTW and mission and empty site and caseid.
        String expired = post("cmd", "LOGIN", "phone", CONTRACTOR, "ptw", "PT000105", "mission", "24100004",
                "site", "", "caseid", "").getString("message");
        WorkActivity activity = startWorkActivity();
        showPtwForm(activity);
        type(activity, R.id.work_ptw, "PT000105");
        type(activity, R.id.work_mission, "24100004");
        submit(activity);
        waitUntil(() -> expired.equals(alertMessage()));
        // An identifier of 0 in the stored current work means no work was saved after the error.
        assertEquals(0, Utils.getCurrentWork(app).getIdentifier());
        assertTrue(esb.works().isEmpty());
    }
}
