/*
 * Drives ValidationActivity under Robolectric. open logs in and builds the activity, and type
 * fills a field. check taps the Check button, waits for the alert, takes its message and dismisses
 * it. Tests compare that message, and the alert icon, for the key form and the PTW-plus-mission
 * form. They also cover recreate and destroy and the internal profile.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J15 key expiration / validity check by mission, by case (profile 2) and by PTW plus mission. */
public class ValidityCheckTest extends JobTest {

    /**
     * The activity under test, set by open or directly by a test; type, check and the view lookups
     * all read it.
     */
    private ValidationActivity activity;

    private void open(String phone, String esbCode, int profile) throws Exception {
        logIn(phone, esbCode, profile);
        activity = Robolectric.buildActivity(ValidationActivity.class).setup().get();
        waitUntil(() -> true);
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Taps Check and returns the alert's message once shown. */
    private String check() {
        // button3_validation is the Check button of either form.
        activity.findViewById(R.id.button3_validation).performClick();
        waitUntil(() -> alertMessage() != null);
        String message = alertMessage();
        // The alert is dismissed so that it does not stay over the next check.
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /** The drawable of the newest alert's icon: ic_site_info for INFO, ic_report_hazard for ERROR. */
    private static int alertIcon() {
        ImageView icon = ShadowDialog.getLatestDialog().findViewById(R.id.alert_icon);
        // getCreatedFromResId gives the resource id the drawable was loaded from, which can be
        // compared with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void missionCheckShowsTheMissionState() throws Exception {
        open(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        type(R.id.validation_keyET, "24100001");
        assertEquals("Mission 24100001 (Howth Summit) is valid: key access granted", check());
        assertEquals(R.drawable.ic_site_info, alertIcon());
    }

    @Test
    public void contractorFormsCheckLengthsBeforeAskingTheServer() throws Exception {
        open(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // Seven characters fail the local length check with description1.
        type(R.id.validation_keyET, "2410000");
        assertEquals(activity.getString(R.string.error_validation_description1), check());
        // Nine characters pass, but the reply names 24199999, so only the first eight characters
        // are sent.
        type(R.id.validation_keyET, "241999999");
        assertEquals("Mission 24199999 not found", check());
        assertEquals(R.drawable.ic_report_hazard, alertIcon());

        // button2_validation switches to the PTW form; the wait lasts until its PTW field exists.
        activity.findViewById(R.id.button2_validation).performClick();
        waitUntil(() -> activity.findViewById(R.id.validation_ptwET) != null);
        // A seven-character PTW gives description3, while the eight-character PT000104 below
        // passes.
        type(R.id.validation_ptwET, "PT00010");
        type(R.id.validation_missionET, "24100001");
        assertEquals(activity.getString(R.string.error_validation_description3), check());
        type(R.id.validation_ptwET, "PT000104");
        // With the PTW accepted, a seven-character mission gives the same description1 as the key
        // form.
        type(R.id.validation_missionET, "2410000");
        assertEquals(activity.getString(R.string.error_validation_description1), check());
        type(R.id.validation_missionET, "24100001");
        assertEquals("PTW PT000104 (mission 24100001, Howth Summit) is valid; the key needs a sync", check());
    }

    @Test
    public void afterRotationTheFormButtonsAndCheckStillWork() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // recreate rebuilds the activity as a rotation would; the new instance's buttons must
        // still switch forms.
        activity = Robolectric.buildActivity(ValidationActivity.class).setup().recreate().get();
        activity.findViewById(R.id.button2_validation).performClick();
        waitUntil(() -> activity.findViewById(R.id.validation_ptwET) != null);
        activity.findViewById(R.id.button1_validation).performClick();
        // button1_validation returns to the key form, which removes the PTW field.
        waitUntil(() -> activity.findViewById(R.id.validation_ptwET) == null);
        type(R.id.validation_keyET, "24100001");
        assertEquals("Mission 24100001 (Howth Summit) is valid: key access granted", check());
    }

    @Test
    public void closingTheScreenDuringACheckClosesItsDialogAndShowsNoAlert() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ActivityController<ValidationActivity> controller = Robolectric.buildActivity(ValidationActivity.class).setup();
        activity = controller.get();
        type(R.id.validation_keyET, "24100001");
        activity.findViewById(R.id.button3_validation).performClick();
        // The loading dialog shown by the click, kept so it can be checked after destroy.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitForTasksToPost();
        // The screen is destroyed while the check is in flight: the dialog must be closed and the
        // late answer must raise no alert.
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        waitForTasks();
        assertNull(alertMessage());
    }

    @Test
    public void internalUserChecksOnlyCasesOfFiveCharacters() throws Exception {
        open(INTERNAL, "715204", 2);
        // Profile 2 hides the form buttons, so only the key field is in use.
        assertEquals(View.GONE, activity.findViewById(R.id.button_layout).getVisibility());
        type(R.id.validation_keyET, "4037");
        // Four characters fail with description2, the case length error.
        assertEquals(activity.getString(R.string.error_validation_description2), check());
        type(R.id.validation_keyET, "403779");
        // Six characters give case 40377, so only the first five characters are sent.
        assertEquals("Case 40377 (Spur Hill) has expired", check());
    }
}
