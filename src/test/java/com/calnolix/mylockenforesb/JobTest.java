package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.objects.Work;
import com.calnolix.mylockenforesb.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
        // Port 0 takes a free port; getUrl reports the one bound.
        esb = EsbServer.start(0, Paths.get("stubs/esb/esb-data.txt"));
        // Set before any app code runs, so every request in the test goes to this server.
        System.setProperty("esb.url", esb.getUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopEsb() {
        esb.stop();
        // Cleared so the next test cannot reach a stopped server.
        System.clearProperty("esb.url");
    }

    /** Idles the main looper until the condition holds; the app's AsyncTasks run on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A 15 second deadline keeps a condition that is never met from hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first delivers posted results before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so one that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The 20 ms pause lets the worker threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the running AsyncTasks have posted their results, then delivers them. */
    protected static void waitForTasks() {
        waitForTasksToPost();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the running AsyncTasks have posted their results, without delivering them: a
     * screen closed next gets its reply only after it is gone.
     */
    protected static void waitForTasksToPost() {
        CountDownLatch posted = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this runnable runs only after
        // earlier tasks have finished and posted; tasks on other executors are not waited for.
        AsyncTask.SERIAL_EXECUTOR.execute(posted::countDown);
        try {
            // Fails instead of hanging when a task never ends.
            assertTrue(posted.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the newest alert shown, or null when none is showing. */
    protected static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialogs without an alert_message view, such as item lists, count as no alert.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.alert_message) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
    }

    /** Registers and validates the phone on the stand-in, then stores it as the app's logged user. */
    protected void logIn(String phone, String esbCode, int profile) throws Exception {
        post("cmd", "APP_REGISTRATION", "phone", phone, "fb_token", "test-token");
        // Validation uses the SMS code the server issued for the registration just made.
        post("cmd", "APP_VALIDATION", "phone", phone, "sms_code", esb.smsCodeFor(phone), "esb_code", esbCode);
        // commit writes synchronously, so getCurrentUser sees the phone at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phone", phone).commit();
        UserDataSource users = new UserDataSource(app);
        users.open();
        // Stored as logged in, as the app expects after validation.
        users.createUser(phone, 1, profile);
        users.close();
    }

    /**
     * Opens a work of the logged phone on the stand-in (LOGIN; an empty ptw for none) and stores
     * it as the app's current work, as WorkActivity does after its form.
     */
    protected Work storeOpenWork(String ptw, String mission, String site) throws Exception {
        String phone = PreferenceManager.getDefaultSharedPreferences(app).getString("phone", "");
        JSONObject reply = new JSONObject(post("cmd", "LOGIN", "phone", phone, "ptw", ptw, "mission", mission,
                "site", site, "caseid", "").getString("message"));
        Work work = new Work(reply.getInt("id"));
        work.setMission(mission);
        // An empty ptw is stored as null.
        work.setPtw(ptw.isEmpty() ? null : ptw);
        // -1 for a work without a PTW, otherwise the server's work type.
        work.setType(ptw.isEmpty() ? -1 : reply.getInt("wt"));
        // Only the text "1" sets a flag; any other value leaves it false.
        work.setPre("1".equals(reply.getString("preinstall")));
        work.setPost("1".equals(reply.getString("postinstall")));
        Utils.createWork(app, work);
        return work;
    }

    /**
     * Adds a photo on the screen's photo list as a user would: taps the add row, allows the camera
     * when asked, and returns a small JPEG (40x30) from the picker. False when no picker opened.
     */
    protected boolean pickPhoto(Activity activity) throws IOException {
        // Read before the click, since after the grant the permission no longer shows as missing.
        boolean asked = app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        ListView list = activity.findViewById(R.id.hazard_photo_list);
        // The add row is the adapter's last item.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        if (asked) {
            String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
            // The permission request starts an activity; answering it with a granted result
            // resumes the flow.
            Intent permissionDialog = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(permissionDialog, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        Intent picker = shadowOf(activity).getNextStartedActivity();
        if (picker == null) {
            return false;
        }
        File photo = File.createTempFile("photo", ".jpg", app.getCacheDir());
        // TYPE_INT_RGB because the JPEG writer cannot store an alpha channel.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return true;
    }

    /** Posts the form fields (name, value, ...) to the stand-in and returns its reply. */
    protected JSONObject post(String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields go in name/value pairs; an odd count throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            // Only values are URL-encoded; names are sent as given.
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(esb.getUrl()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The reply must be one JSON object, or this throws.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
