/*
 * Tests the key programmer location screen. Each test logs in and builds the activity through
 * open, then drives site selection, the near-me button or lifecycle steps and checks the listed
 * rows, the navigation intent, dialogs and location listeners. Helpers from SiteFinderTest do
 * shared work: locationOn switches location on and returns the shadowed manager, moveTo delivers a
 * position fix, and answerWith returns an HttpServer with a fixed reply that the test stops
 * itself. The fields are set by open and read by the assertions, so open must run first in any
 * test that uses them.
 */
package com.calnolix.mylockenforesb;

import static com.calnolix.mylockenforesb.SiteFinderTest.answerWith;
import static com.calnolix.mylockenforesb.SiteFinderTest.listed;
import static com.calnolix.mylockenforesb.SiteFinderTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J18 key programmer (authoriser) location: by chosen site or near me, a tapped row, Go navigates. */
public class KeyProgrammerTest extends JobTest {

    private Activity activity;
    private Spinner sites;
    private ListView list;

    private ActivityController<KeyProgrammerLocationActivity> controller;

    /**
     * Logs in before the activity is built because setup already starts loading the sites. The
     * wait on the spinner adapter makes sure the sites are there before a test selects one.
     */
    private void open() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        controller = Robolectric.buildActivity(KeyProgrammerLocationActivity.class).setup();
        activity = controller.get();
        sites = activity.findViewById(R.id.site_spinner);
        list = activity.findViewById(R.id.siteList);
        waitUntil(() -> sites.getAdapter() != null);
    }

    @Test
    public void keyProgrammersOfASiteOrNearMeAndGoStartsNavigationToTheTappedOne() throws Exception {
        // Location is switched on before the screen opens. The returned manager is used later to
        // deliver the fix that the near-me search waits for.
        LocationManager manager = SiteFinderTest.locationOn(app);
        open();
        select(sites, "Three Rock Mountain");
        // The list fills after the selection, so the test waits for a row before comparing. Each
        // row reads as a name, then the distance in km with two decimals.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Niamh Walsh 8.17 km"), listed(list.getAdapter()));

        // Near me is pressed before the fix arrives, so the search is already waiting when moveTo
        // reports the position. Three rows are expected, nearest first: 0.39, 5.40, 29.43.
        activity.findViewById(R.id.buttonMe).performClick();
        SiteFinderTest.moveTo(manager, 51.8985, -8.4756);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("Declan O'Brien 0.39 km", "Orla Nolan 5.40 km", "Brian Ryan 29.43 km"), listed(list.getAdapter()));
        // Tapping the first row selects it. Go must then start a view intent aimed at the maps app
        // package with a navigation query URI.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        activity.findViewById(R.id.goBttn).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals("google.navigation:q=51.898,-8.47", navigation.getDataString());
    }

    @Test
    public void sitesByNameAuthorisersNearestFirstAndAnEmptyAnswerEmptiesTheList() throws Exception {
        open();
        assertEquals(List.of("Ballymun Rooftop", "Howth Summit", "Kinsale Road Depot", "Mahon Point Rooftop",
                "Mallow Mast", "Spur Hill", "Swords Business Park", "Three Rock Mountain"), listed(sites.getAdapter()));
        // The reply lists three rows out of order, with distances as strings. The expected list
        // sorts them in ascending order and formats them with two decimals, so "5" becomes 5.00
        // and "12.5" becomes 12.50.
        HttpServer server = answerWith(6, "[{\"site\":\"Far\",\"distance\":\"12.5\"},"
                + "{\"site\":\"Near\",\"distance\":\"2.25\"},{\"site\":\"Middle\",\"distance\":\"5\"}]");
        select(sites, "Howth Summit");
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // The server is stopped as soon as the rows arrive, before comparing, so the next request
        // cannot reach it.
        server.stop(0);
        assertEquals(List.of("Near 2.25 km", "Middle 5.00 km", "Far 12.50 km"), listed(list.getAdapter()));

        // Setting esb.url back to esb.getUrl() sends the next selection to the usual server, whose
        // answer empties the list. No alert is expected, so an empty answer is not shown as an
        // error.
        System.setProperty("esb.url", esb.getUrl());
        select(sites, "Ballymun Rooftop");
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertNull(alertMessage());
    }

    @Test
    public void leavingWhileTheSitesLoadClosesTheProgressAndDoesNotCrash() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        synchronized (esb) { // the stand-in answers the request started by setup only once the screen is gone
            Robolectric.buildActivity(KeyProgrammerLocationActivity.class).setup().pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        waitForTasks();
    }

    @Test
    public void nearMeSurvivesRotationDuringLocationSettingsAndTheFixEndsTheSearch() throws Exception {
        LocationManager manager = SiteFinderTest.locationOn(app);
        open();
        // The helper goes through location settings with a rotation and returns the recreated
        // activity. The fix that follows must close the searching dialog, leave no location
        // listener registered and keep the toolbar title.
        activity = SiteFinderTest.nearMeThroughSettingsWithRotation(controller, manager, R.id.buttonMe);
        Dialog searching = ShadowDialog.getLatestDialog();
        SiteFinderTest.moveTo(manager, 51.8985, -8.4756);
        waitUntil(() -> !searching.isShowing());
        assertEquals(List.of(), shadowOf(manager).getLocationUpdateListeners());
        assertEquals(activity.getString(R.string.key_programmer_location_title),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void closingTheScreenDuringNearMeStopsTheSearchAndItsTimeout() throws Exception {
        LocationManager manager = SiteFinderTest.locationOn(app);
        open();
        // Both near-me lifecycle checks are delegated to SiteFinderTest helpers with this screen's
        // button, so this screen is held to the same search rules.
        SiteFinderTest.nearMeTwiceThenCloseDuringTheSearch(controller, manager, R.id.buttonMe, 15);
    }

    @Test
    public void nearMeAgainAfterAFixGetsItsWholeTimeout() throws Exception {
        LocationManager manager = SiteFinderTest.locationOn(app);
        open();
        SiteFinderTest.nearMeAgainAfterAFixGetsItsWholeTimeout(activity, manager, R.id.buttonMe, 15);
    }
}
