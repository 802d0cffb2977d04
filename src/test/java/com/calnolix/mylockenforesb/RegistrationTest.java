/*
 * Tests the launch and registration screens end to end. sendRegistration types a phone after the
 * fixed +353 prefix and taps register; the validation fields appear once the server answers. The
 * tests check routing to terms and the stored user's logged and profile values. They also check
 * that destroying, recreating or stopping the screen while a request runs neither crashes nor
 * leaves a dialog showing.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.calnolix.mylockenforesb.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J1 launch and routing, J2 registration, J3 validation. */
public class RegistrationTest extends JobTest {

    @Test
    public void welcomeShowsWithoutUserAndContinueOpensRegistration() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With no user stored, welcome starts nothing until continue is tapped.
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
        welcome.findViewById(R.id.welcome_continue).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationThenValidationStoresLoggedUserAndShowsTerms() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(() -> true);
        ((EditText) login.findViewById(R.id.prefix)).setText("+353");
        ((EditText) login.findViewById(R.id.phone)).setText("871234567");
        login.findViewById(R.id.email_sign_in_button).performClick();
        waitUntil(() -> login.findViewById(R.id.codeSMS) != null);
        // Registration must also have sent a token to the server for this phone.
        assertTrue(esb.tokenFor(CONTRACTOR) != null);

        ((EditText) login.findViewById(R.id.codeSMS)).setText(esb.smsCodeFor(CONTRACTOR));
        ((EditText) login.findViewById(R.id.codeESB)).setText(CONTRACTOR_ESB_CODE);
        // Valid codes finish the login screen and open terms, storing the user with logged 1 and
        // profile 1.
        login.findViewById(R.id.sendButton).performClick();
        waitUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TermsConditionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, Utils.getCurrentUser(app).getLogged());
        assertEquals(1, Utils.getCurrentUser(app).getProfile());
    }

    @Test
    public void leavingWhileTheCodesAreCheckedClosesTheProgressAndDoesNotCrash() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        sendRegistration(login, "871234567");
        waitUntil(() -> login.findViewById(R.id.codeSMS) != null);
        ((EditText) login.findViewById(R.id.codeSMS)).setText(esb.smsCodeFor(CONTRACTOR));
        ((EditText) login.findViewById(R.id.codeESB)).setText(CONTRACTOR_ESB_CODE);
        login.findViewById(R.id.sendButton).performClick();
        // The code check is posted, then the activity is destroyed. The progress dialog must
        // already be closed, and the late answer must not crash.
        waitForTasksToPost();
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitForTasks();
    }

    @Test
    public void registrationSurvivesRotationAndLeavingTheAppWhileSending() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // The first number's answer arrives only after recreate, and no alert may appear on the
        // new screen.
        sendRegistration(controller.get(), "870000000");
        waitForTasksToPost();
        controller.recreate();
        waitForTasks();
        assertNull(alertMessage());

        // The second send runs while the screen is stopped. After start and resume the validation
        // fields appear, so the result was kept for the returning screen.
        sendRegistration(controller.get(), "871234567");
        controller.pause().stop();
        waitForTasks();
        controller.start().resume();
        waitUntil(() -> controller.get().findViewById(R.id.codeSMS) != null);
    }

    private static void sendRegistration(LoginActivity login, String phone) {
        waitUntil(() -> true);
        ((EditText) login.findViewById(R.id.prefix)).setText("+353");
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }
}
