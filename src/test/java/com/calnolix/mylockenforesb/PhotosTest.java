/*
 * Tests the pre and post installation photo flow of an open development work. openPhotoScreen logs
 * in, stores the work, builds WorkActivity and taps the finish entry, idling the main looper so
 * the photo screen is shown. pickPhoto adds one photo and reports whether it was accepted. send
 * taps send and waits until the send button is no longer in the view tree, which marks the return
 * to the finish screen. assertPhotos decodes each byte array the server received. The kept
 * controller lets tests rotate or pause the screen while an upload runs.
 */
package com.calnolix.mylockenforesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnolix.mylockenforesb.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** J11 pre and post installation photos, from the finish screen of an open development work. */
public class PhotosTest extends JobTest {

    private ActivityController<WorkActivity> controller;

    /** Opens a development work (PTW PT000101) and the photo screen of its pending step. */
    private WorkActivity openPhotoScreen() throws Exception {
        logIn(CONTRACTOR, CONTRACTOR_ESB_CODE, 1);
        storeOpenWork("PT000101", "24100001", "");
        controller = Robolectric.buildActivity(WorkActivity.class).setup();
        WorkActivity activity = controller.get();
        activity.findViewById(R.id.work_finish_post).performClick();
        // Idling the main looper runs the pending fragment change, so the photo screen's views can
        // be found right away.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Sends the photos and waits for the finish screen to come back. */
    private static void send(WorkActivity activity) {
        activity.findViewById(R.id.pre_post_button).performClick();
        // findViewById returns null only once the photo screen has been replaced, so this waits
        // for the upload to end.
        waitUntil(() -> activity.findViewById(R.id.pre_post_button) == null);
    }

    private static void assertPhotos(int count, List<byte[]> photos) throws Exception {
        assertEquals(count, photos.size());
        for (byte[] photo : photos) {
            // ImageIO reads JPEG and GIF alike, so every photo must decode and keep the 40 by 30
            // size. If no reader matches, read returns null and getWidth throws.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
            assertEquals(40, image.getWidth());
            assertEquals(30, image.getHeight());
        }
    }

    @Test
    public void preThenPostPhotosAreSentAndFlagsStored() throws Exception {
        WorkActivity activity = openPhotoScreen();
        assertEquals(activity.getString(R.string.work_init_button_pre),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // After the pre step the work is flagged pre but not post, and the finish entry now offers
        // the post step.
        assertTrue(pickPhoto(activity));
        send(activity);
        assertPhotos(1, esb.works().get(0).pre);
        assertTrue(Utils.getCurrentWork(app).isPre());
        assertFalse(Utils.getCurrentWork(app).isPost());
        assertEquals(activity.getString(R.string.work_init_button_post),
                ((TextView) activity.findViewById(R.id.work_finish_post_text)).getText().toString());

        // Second round for post: afterwards the post flag is stored and the finish entry is
        // hidden.
        activity.findViewById(R.id.work_finish_post).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pickPhoto(activity));
        send(activity);
        assertPhotos(1, esb.works().get(0).post);
        assertTrue(Utils.getCurrentWork(app).isPost());
        assertEquals(View.GONE, activity.findViewById(R.id.work_finish_post).getVisibility());
    }

    @Test
    public void sendingNeedsAPhotoAndAFourthPhotoIsRefused() throws Exception {
        WorkActivity activity = openPhotoScreen();
        // Sending with no photo shows an alert and sends nothing.
        activity.findViewById(R.id.pre_post_button).performClick();
        assertEquals(activity.getString(R.string.pre_post_without_photo), alertMessage());

        // Three photos are accepted and a fourth is refused with a toast, so only three are sent.
        for (int i = 0; i < 3; i++) {
            assertTrue(pickPhoto(activity));
        }
        assertFalse(pickPhoto(activity));
        assertEquals(activity.getString(R.string.no_more_images_to_add), ShadowToast.getTextOfLatestToast());
        send(activity);
        assertPhotos(3, esb.works().get(0).pre);
    }

    @Test
    public void gifPhotoIsSentLikeAJpegOne() throws Exception {
        WorkActivity activity = openPhotoScreen();
        // One photo comes from pickPhoto and the second from a GIF served through a content uri,
        // so two photos are expected.
        assertTrue(pickPhoto(activity));
        File gif = File.createTempFile("photo", ".gif", app.getCacheDir());
        // The GIF is written at 40 by 30 so that it passes assertPhotos like the others.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        Uri uri = Uri.parse("content://gallery/photo");
        // The registered provider reports image/gif for the gallery authority. The stream supplier
        // serves the temp file's bytes for the uri.
        ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri u) { return "image/gif"; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(gif);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        ListView list = activity.findViewById(R.id.hazard_photo_list);
        // Clicking the last row starts an activity. Its result is then delivered with the uri as
        // data, as a picker would return it.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                android.app.Activity.RESULT_OK, new Intent().setData(uri));
        send(activity);
        assertPhotos(2, esb.works().get(0).pre);
    }

    @Test
    public void photoScreenRotatedWhileUploadRunsDoesNotCrash() throws Exception {
        WorkActivity activity = openPhotoScreen();
        assertTrue(pickPhoto(activity));
        activity.findViewById(R.id.pre_post_button).performClick();
        waitForTasksToPost();
        // Recreating the activity after the upload is posted but before it finishes checks that
        // exactly one photo still arrives.
        controller.recreate();
        waitForTasks();
        assertEquals(1, esb.works().get(0).pre.size());
    }

    @Test
    public void uploadEndingWhileTheAppIsAwayKeepsTheFlagAndDoesNotCrash() throws Exception {
        WorkActivity activity = openPhotoScreen();
        assertTrue(pickPhoto(activity));
        activity.findViewById(R.id.pre_post_button).performClick();
        // The upload finishes while the activity is paused and stopped, and the pre flag must
        // still be stored.
        controller.pause().stop();
        waitForTasks();
        assertTrue(Utils.getCurrentWork(app).isPre());
    }
}
