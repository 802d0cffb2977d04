/*
 * Tests launch routing, the terms screen and the main menu. Each test builds one activity, acts on
 * it and reads the intent it started through startedBy. getNextStartedActivity removes the intent
 * it returns, so each started intent is checked once. launch builds WelcomeActivity with a type
 * extra, the way a push opens the app. Routing is checked by component class name and extras, and
 * isFinishing shows whether a screen closed.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J1 routing of a logged user and of the push "type" extra, J4 terms, J5 main menu. */
public class LaunchAndMenuTest extends JobTest {

    @Test
    public void loggedUserGoesToMainMenu() throws Exception {
        // A logged user skips the welcome page: setup alone starts MainActivity with the phone
        // extra and finishes the welcome screen.
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CONTRACTOR, next.getStringExtra("phone"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void typeExtraOpensLoneWorkerConfirmationOrLateExit() {
        // No user is logged in here, so the type extra alone picks the target. The lone-worker
        // type opens WorkActivity and names the confirm fragment in menuFragment.
        Intent next = startedBy(launch("com.mylockenforesb.loneworker"));
        assertEquals(WorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LoneWorkerConfirmFragment", next.getStringExtra("menuFragment"));
        next = startedBy(launch("com.mylockenforesb.lateexit"));
        assertEquals(LateExitActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void termsShowBundledPageAndContinueOpensMainMenu() throws Exception {
        TermsConditionActivity terms = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        String url = shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/web/termsconditions_esb.html", url);
        // Reading one byte shows that the asset the page loads is bundled and not empty.
        assertTrue(app.getAssets().open("web/termsconditions_esb.html").read() > 0);
        // Back is ignored on the terms screen; the user can only leave through continue, which
        // opens the main menu and finishes.
        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        terms.findViewById(R.id.button_continue).performClick();
        assertEquals(MainActivity.class.getName(), startedBy(terms).getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void menuEntriesOpenTheirScreensAndBackAsksBeforeClosing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView menu = main.findViewById(R.id.menu_list);
        Class<?>[] screens = {WorkActivity.class, ValidationActivity.class, SiteLocationActivity.class,
                SiteInfoActivity.class, KeyProgrammerLocationActivity.class, ReportHazardActivity.class};
        assertEquals(screens.length, menu.getAdapter().getItemCount());
        // Each row is scrolled into view and given a pass before the click, so that
        // findViewHolderForAdapterPosition has a bound holder. The screens array must follow the
        // adapter's order.
        for (int i = 0; i < screens.length; i++) {
            menu.scrollToPosition(i);
            waitUntil(() -> true);
            menu.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(screens[i].getName(), startedBy(main).getComponent().getClassName());
        }

        // Back does not close at once: it shows the exit alert, and only the positive button
        // finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_description), alertMessage());
        assertFalse(main.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_positive_button).performClick();
        assertTrue(main.isFinishing());
    }

    private WelcomeActivity launch(String type) {
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private static Intent startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
