/*
 * Robolectric tests for the site location and site info screens: county and site spinners, the Go
 * button, and the near-me search by device position. The static helpers listed, select, locationOn
 * and moveTo are shared with the other tests. The three nearMe helpers take a button id and a
 * timeout, so they also run against another screen. answerWith redirects the app through the
 * esb.url system property to a loopback HttpServer giving a fixed reply. Tests stop that server
 * when done, and set the property back to esb.getUrl() where later requests need the usual server.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * J16 site location (spinners, Go to the maps app, near me by the device position) and J17 site
 * info (spinners with safety notes, Go to the site's details).
 */
public class SiteFinderTest extends JobTest {

    /** The texts an adapter lists, in order: spinner entries, or list rows as name and distance. */
    static List<String> listed(Adapter adapter) {
        // String items are spinner entries. Other items are list rows, rendered with getView and
        // no recycled view or parent, then joined as name, space and distance text, e.g. "Kinsale
        // Road Depot 2.09 km".
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof String) {
                texts.add((String) adapter.getItem(i));
            } else {
                View row = adapter.getView(i, null, null);
                texts.add(((TextView) row.findViewById(R.id.adapter_site)).getText() + " "
                        + ((TextView) row.findViewById(R.id.adapter_distance)).getText());
            }
        }
        return texts;
    }

    /** Selects the spinner entry with that text and lets the selection reach the listener. */
    static void select(Spinner spinner, String text) {
        // The text must be one of the entries, or indexOf yields -1. Passing false turns off the
        // selection animation.
        spinner.setSelection(listed(spinner.getAdapter()).indexOf(text), false);
        // The condition is true at once, so waitUntil is called only for the pending work it runs
        // before checking.
        waitUntil(() -> true);
    }

    /** Grants location, enables GPS, and returns the device's location manager. */
    static LocationManager locationOn(Application app) {
        // Fine location is granted and GPS enabled so near me searches right away, instead of
        // opening the location settings as in nearMeThroughSettingsWithRotation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** Moves the device to the point. */
    static void moveTo(LocationManager manager, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time. simulateLocation then hands it to every
        // listener registered on the manager.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void siteLocationGoOpensTheMapsAppOnTheSiteAndNearMeListsSitesByDistance() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        LocationManager manager = locationOn(app);
        Activity activity = Robolectric.buildActivity(SiteLocationActivity.class).setup().get();
        Spinner counties = activity.findViewById(R.id.county_spinner);
        Spinner sites = activity.findViewById(R.id.site_spinner);
        waitUntil(() -> sites.getAdapter() != null);
        select(counties, "Dublin");
        select(sites, "Howth Summit");
        activity.findViewById(R.id.goBttn).performClick();
        // The Go button is expected to hand the site's coordinates and its name, with spaces
        // turned into '+', to the maps app as a geo: URI.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals("geo:0,0?z=10&q=53.3786,-6.066(Howth+Summit)", map.getDataString());

        ListView list = activity.findViewById(R.id.siteList);
        activity.findViewById(R.id.geoBttn).performClick();
        // Moving the device delivers the fix that the near-me search registered for. The rows are
        // then filled from the server's reply.
        moveTo(manager, 51.8985, -8.4756);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // Rows are in ascending distance, each shown with two decimals.
        assertEquals(List.of("Kinsale Road Depot 2.09 km", "Spur Hill 4.70 km", "Mahon Point Rooftop 5.54 km",
                "Mallow Mast 28.64 km"), listed(list.getAdapter()));
    }

    @Test
    public void siteInfoShowsSafetyNotesAndGoShowsTheSiteDetails() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        Activity activity = Robolectric.buildActivity(SiteInfoActivity.class).setup().get();
        Spinner sites = activity.findViewById(R.id.spinnerSite);
        TextView notes = activity.findViewById(R.id.safety_notes);
        waitUntil(() -> sites.getAdapter() != null);
        select(activity.findViewById(R.id.spinnerCounty), "Dublin");
        select(sites, "Howth Summit");
        waitUntil(() -> notes.getText().toString().equals("Exposed headland with strong gusts; keep off the cliff path."));
        activity.findViewById(R.id.goBttn).performClick();
        waitUntil(() -> activity.findViewById(R.id.site_detail_description) != null
                && ((TextView) activity.findViewById(R.id.site_detail_description)).length() > 0);
        assertEquals("Address: Summit Road, Howth, Co. Dublin\n\nCoordinates: 53.3786, -6.066\n\n"
                + "Site access: Key safe at the gate, code from the NOC\n\nMEWP: No, steep track\n\n"
                + "Structure type: Lattice tower\n\nStructure height: 36 meters\n\nFall arrest: Vertical rail system\n\n"
                + "Local rules: Howth Head\n\nClimbing: 2026-09-30",
                ((TextView) activity.findViewById(R.id.site_detail_description)).getText().toString());
        assertEquals("Compound shared with a broadcaster; sign in at their cabin.",
                ((TextView) activity.findViewById(R.id.site_detail_comments)).getText().toString());
    }

    @Test
    public void siteSpinnersListCountiesAndTheirSitesByName() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        List<String> dublin = List.of("Ballymun Rooftop", "Howth Summit", "Swords Business Park", "Three Rock Mountain");
        Activity location = Robolectric.buildActivity(SiteLocationActivity.class).setup().get();
        Spinner sites = location.findViewById(R.id.site_spinner);
        waitUntil(() -> sites.getAdapter() != null);
        assertEquals(List.of("Cork", "Dublin"), listed(((Spinner) location.findViewById(R.id.county_spinner)).getAdapter()));
        select(location.findViewById(R.id.county_spinner), "Dublin");
        assertEquals(dublin, listed(sites.getAdapter()));

        Activity info = Robolectric.buildActivity(SiteInfoActivity.class).setup().get();
        Spinner infoSites = info.findViewById(R.id.spinnerSite);
        waitUntil(() -> infoSites.getAdapter() != null);
        assertEquals(List.of("Cork", "Dublin"), listed(((Spinner) info.findViewById(R.id.spinnerCounty)).getAdapter()));
        select(info.findViewById(R.id.spinnerCounty), "Dublin");
        assertEquals(dublin, listed(infoSites.getAdapter()));
    }

    @Test
    public void nearMeListsTheNearestFirstAndKeepsItWhenNoSiteIsNear() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        LocationManager manager = locationOn(app);
        Activity activity = Robolectric.buildActivity(SiteLocationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.siteList);
        waitUntil(() -> ((Spinner) activity.findViewById(R.id.site_spinner)).getAdapter() != null);
        // The reply's message is a JSON array held as a string, given out of order and with
        // distances as strings. "12.5" and "5" must be shown as "12.50 km" and "5.00 km", sorted
        // to Near, Middle, Far.
        HttpServer server = answerWith(5, "[{\"site_name\":\"Far\",\"distance\":\"12.5\"},"
                + "{\"site_name\":\"Near\",\"distance\":\"2.25\"},{\"site_name\":\"Middle\",\"distance\":\"5\"}]");
        activity.findViewById(R.id.geoBttn).performClick();
        moveTo(manager, 51.8985, -8.4756);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The server is stopped once the rows are in, so no further request reaches it.
        server.stop(0);
        assertEquals(List.of("Near 2.25 km", "Middle 5.00 km", "Far 12.50 km"), listed(list.getAdapter()));

        // The property is pointed back at the usual server, whose reply for the second position
        // brings the no-sites alert.
        System.setProperty("esb.url", esb.getUrl());
        activity.findViewById(R.id.geoBttn).performClick();
        moveTo(manager, 48.8566, 2.3522);
        waitUntil(() -> alertMessage() != null);
        assertEquals(activity.getString(R.string.site_no_array), alertMessage());
        // The refused search leaves the three earlier rows in place rather than clearing the list.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void anEmptyCountyListOrACountyWithoutSitesLeavesTheSpinnersEmpty() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        // A reply with code 7 and an empty array still gives the county spinner an adapter, but
        // with no entries.
        HttpServer none = answerWith(7, "[]");
        Spinner counties = Robolectric.buildActivity(SiteLocationActivity.class).setup().get().findViewById(R.id.county_spinner);
        waitUntil(() -> counties.getAdapter() != null);
        none.stop(0);
        assertEquals(0, counties.getCount());

        // A single county whose sites array is empty leaves both screens' site spinners empty.
        HttpServer empty = answerWith(7, "[{\"county\":\"Kerry\",\"sites\":[]}]");
        Spinner sites = Robolectric.buildActivity(SiteLocationActivity.class).setup().get().findViewById(R.id.site_spinner);
        Spinner infoSites = Robolectric.buildActivity(SiteInfoActivity.class).setup().get().findViewById(R.id.spinnerSite);
        waitUntil(() -> sites.getAdapter() != null && infoSites.getAdapter() != null);
        empty.stop(0);
        assertEquals(0, sites.getCount());
        assertEquals(0, infoSites.getCount());
    }

    @Test
    public void leavingSiteScreensWhileTheirRequestsRunClosesTheirProgressAndDoesNotCrash() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        ActivityController<SiteInfoActivity> info = Robolectric.buildActivity(SiteInfoActivity.class).setup();
        waitUntil(() -> ((Spinner) info.get().findViewById(R.id.spinnerSite)).getAdapter() != null);
        info.get().findViewById(R.id.goBttn).performClick();
        // Running the pending fragment transactions before tearing down makes the details request
        // start while the screen still exists.
        info.get().getSupportFragmentManager().executePendingTransactions();
        waitForTasksToPost();
        // Destroying the screen mid-request must close its progress dialog.
        info.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        synchronized (esb) { // the stand-in answers the request started by setup only once the screen is gone
            // Setup, pause, stop and destroy run in one chain while esb's monitor is held.
            Robolectric.buildActivity(SiteLocationActivity.class).setup().pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // After the monitor is released, the held replies finish and find no screen to update.
        waitForTasks();
    }

    /**
     * Near me with location off opens the location settings; the screen is rotated meanwhile and,
     * back with GPS on, the recreated screen keeps its toolbar and searches. Same for the
     * key programmer screen (KeyProgrammerTest).
     */
    static <T extends Activity> T nearMeThroughSettingsWithRotation(ActivityController<T> controller,
                                                                 LocationManager manager, int button) {
        // With both providers off, near me cannot search and instead opens the location settings
        // for a result.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        controller.get().findViewById(button).performClick();
        IntentForResult settings = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Recreating while the settings are open stands for a rotation. The result is delivered to
        // the new instance with the original request code, after GPS is turned on.
        T activity = controller.recreate().get();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // RESULT_CANCELED is what the settings screen returns, so the screen must recheck the
        // providers itself rather than trust the result code.
        shadowOf(activity).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        return activity;
    }

    /**
     * Near me times out, its alert is closed with Back and near me is tapped again; then the screen
     * is closed mid-search: its dialog closes, nothing listens for the position any more, and no
     * late alert appears.
     */
    static void nearMeTwiceThenCloseDuringTheSearch(ActivityController<? extends Activity> controller,
                                                   LocationManager manager, int button, int timeoutSeconds) {
        controller.get().findViewById(button).performClick();
        // Idling one second past the timeout (11 s for a 10 s timeout) with no fix must show the
        // no-location alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(timeoutSeconds + 1));
        assertEquals(controller.get().getString(R.string.dialog_not_location_description), alertMessage());
        // Cancelling the dialog is how the test presses Back.
        ShadowDialog.getLatestDialog().cancel();
        controller.get().findViewById(button).performClick();
        Dialog searching = ShadowDialog.getLatestDialog();
        // Counting distinct listeners after the second tap checks that exactly one is registered,
        // so the first search's listener does not linger beside the new one.
        assertEquals(1, new HashSet<>(shadowOf(manager).getLocationUpdateListeners()).size());
        controller.pause().stop().destroy();
        assertFalse(searching.isShowing());
        // After destroy, no listener is left on the manager. Idling past the timeout again must
        // raise no alert, so the pending timeout was dropped too.
        assertEquals(List.of(), shadowOf(manager).getLocationUpdateListeners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(timeoutSeconds + 1));
        assertNull(alertMessage());
    }

    /** Near me gets its fix and is tapped again shortly before the first timeout: that timeout spares the new search. */
    static void nearMeAgainAfterAFixGetsItsWholeTimeout(Activity activity, LocationManager manager, int button,
                                                       int timeoutSeconds) {
        activity.findViewById(button).performClick();
        moveTo(manager, 51.8985, -8.4756);
        // With a 10 s timeout, the second tap comes at 8 s after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(timeoutSeconds - 2));
        activity.findViewById(button).performClick();
        // Idling 3 s more reaches 11 s, past the first search's 10 s deadline but inside the
        // second's 18 s. No alert means the old timeout did not cut the new search short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(alertMessage());
    }

    @Test
    public void nearMeAgainAfterAFixGetsItsWholeTimeout() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        LocationManager manager = locationOn(app);
        Activity activity = Robolectric.buildActivity(SiteLocationActivity.class).setup().get();
        waitUntil(() -> ((Spinner) activity.findViewById(R.id.site_spinner)).getAdapter() != null);
        // The site location screen's near-me search is tested with a 10 s timeout.
        nearMeAgainAfterAFixGetsItsWholeTimeout(activity, manager, R.id.geoBttn, 10);
    }

    @Test
    public void nearMeSurvivesRotationDuringLocationSettingsAndTheToolbarStays() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        LocationManager manager = locationOn(app);
        ActivityController<SiteLocationActivity> controller = Robolectric.buildActivity(SiteLocationActivity.class).setup();
        waitUntil(() -> ((Spinner) controller.get().findViewById(R.id.site_spinner)).getAdapter() != null);
        Activity activity = nearMeThroughSettingsWithRotation(controller, manager, R.id.geoBttn);
        // The recreated screen must still show its own title in the toolbar.
        assertEquals(activity.getString(R.string.site_location_title),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        moveTo(manager, 51.8985, -8.4756);
        ListView list = activity.findViewById(R.id.siteList);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The same point as the first test gives the same nearest site first.
        assertEquals("Kinsale Road Depot 2.09 km", listed(list.getAdapter()).get(0));
    }

    @Test
    public void closingTheScreenDuringNearMeStopsTheSearchAndItsTimeout() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        LocationManager manager = locationOn(app);
        ActivityController<SiteLocationActivity> controller = Robolectric.buildActivity(SiteLocationActivity.class).setup();
        waitUntil(() -> ((Spinner) controller.get().findViewById(R.id.site_spinner)).getAdapter() != null);
        nearMeTwiceThenCloseDuringTheSearch(controller, manager, R.id.geoBttn, 10);
    }

    /** Points the app at a loopback server that answers every request with the code and message. */
    static HttpServer answerWith(int code, String message) throws Exception {
        // The message is put in as a plain string, so a JSON array passed in travels as string
        // content inside the reply.
        byte[] body = new JSONObject().put("responseCode", code).put("message", message).toString()
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue size to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before replying. Every path and method get status 200
            // with the same body and its exact length.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL is built from the loopback address and the port actually bound, with a trailing
        // slash.
        System.setProperty("esb.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/");
        return server;
    }
}
