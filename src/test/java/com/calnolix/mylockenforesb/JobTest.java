package com.calnolix.mylockenforesb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calnolix.mylockenforesb.datasource.UserDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import esb.EsbServer;

/**
 * Runs each test against a fresh ESB stand-in on a free loopback port, with esb.url pointing the
 * app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    /** Phones and ESB codes of the stand-in's data: a contractor (profile 1) and an internal user. */
    protected static final String CONTRACTOR = "353871234567";
    protected static final String CONTRACTOR_ESB_CODE = "482913";
    protected static final String INTERNAL = "353861122334";

    protected EsbServer esb;
    protected Application app;

    @Before
    public void startEsb() throws IOException {
        esb = EsbServer.start(0, Paths.get("stubs/esb/esb-data.txt"));
        System.setProperty("esb.url", esb.getUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopEsb() {
        esb.stop();
        System.clearProperty("esb.url");
    }

    /** Idles the main looper until the condition holds; the app's AsyncTasks run on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the newest alert shown, or null when none is showing. */
    protected static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.alert_message) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
    }

    /** Registers and validates the phone on the stand-in, then stores it as the app's logged user. */
    protected void logIn(String phone, String esbCode, int profile) throws Exception {
        post("cmd", "APP_REGISTRATION", "phone", phone, "fb_token", "test-token");
        post("cmd", "APP_VALIDATION", "phone", phone, "sms_code", esb.smsCodeFor(phone), "esb_code", esbCode);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phone", phone).commit();
        UserDataSource users = new UserDataSource(app);
        users.open();
        users.createUser(phone, 1, profile);
        users.close();
    }

    /** Posts the form fields (name, value, ...) to the stand-in and returns its reply. */
    protected JSONObject post(String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(esb.getUrl()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
