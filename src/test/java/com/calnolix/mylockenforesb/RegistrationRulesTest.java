/*
 * Tests the input checks of registration and validation, a server error code and an unreachable
 * server. register and validate type into the fields, tap the button and return alertMessage
 * straight away. Checks done before any request therefore show up in the returned text, while
 * server answers are awaited with waitUntil.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.calnolix.mylockenforesb.fragments.ValidationFragment;
import com.calnolix.mylockenforesb.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Rules of J2 and J3: the prefix and phone checks, the validation code checks, a server error code
 * and an unreachable server.
 */
public class RegistrationRulesTest extends JobTest {

    @Test
    public void prefixAndPhoneChecksBeforeRegistering() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A prefix without a plus sign is refused, and so is the eight-digit number 87123456. No
        // SMS code is stored, so neither reached the server.
        assertEquals(login.getString(R.string.error_login_empty_prefix), register(login, "353", "871234567"));
        assertEquals(login.getString(R.string.error_login_empty_phone), register(login, "+353", "87123456"));
        assertNull(esb.smsCodeFor(CONTRACTOR));

        // The valid nine-digit number is sent. Once the code field appears, the stored user's
        // phone equals CONTRACTOR.
        register(login, "+353", "871234567");
        waitUntil(() -> login.findViewById(R.id.codeSMS) != null);
        assertEquals(CONTRACTOR, Utils.getCurrentUser(app).getPhone());
    }

    @Test
    public void validationCodeChecksAndServerMessage() throws Exception {
        // Registering by direct post gives the server an SMS code. The validation fragment is then
        // put in place with commitNow, so its fields exist at once.
        post("cmd", "APP_REGISTRATION", "phone", CONTRACTOR, "fb_token", "test-token");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_content, ValidationFragment.newInstance(CONTRACTOR)).commitNow();

        // An empty code and one holding a letter are refused locally. The real SMS code with a
        // wrong esb code reaches the server, whose message is awaited.
        assertEquals(login.getString(R.string.error_validation_empty), validate(login, "", CONTRACTOR_ESB_CODE));
        assertEquals(login.getString(R.string.error_validation_wrong), validate(login, "12a456", CONTRACTOR_ESB_CODE));
        validate(login, esb.smsCodeFor(CONTRACTOR), "111111");
        waitUntil(() -> "Wrong SMS code or ESB code".equals(alertMessage()));
    }

    @Test
    public void unreachableServerShowsDownloadError() {
        // Stopping the server makes the registration request fail, which is shown as the download
        // error alert.
        esb.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        register(login, "+353", "871234567");
        waitUntil(() -> login.getString(R.string.error_download_task).equals(alertMessage()));
    }

    /** Types the prefix and phone, taps register and returns the alert shown at once, if any. */
    private static String register(LoginActivity login, String prefix, String phone) {
        waitUntil(() -> true);
        ((EditText) login.findViewById(R.id.prefix)).setText(prefix);
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return alertMessage();
    }

    /** Types both codes, taps send and returns the alert shown at once, if any. */
    private static String validate(LoginActivity login, String smsCode, String esbCode) {
        ((EditText) login.findViewById(R.id.codeSMS)).setText(smsCode);
        ((EditText) login.findViewById(R.id.codeESB)).setText(esbCode);
        login.findViewById(R.id.sendButton).performClick();
        return alertMessage();
    }
}
