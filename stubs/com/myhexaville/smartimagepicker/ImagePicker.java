// Stand-in for SmartImagePicker's ImagePicker: asks for the permission it needs, opens the system
// image picker (with the camera when asked) for a result, and hands the picked Uri on.
package com.myhexaville.smartimagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class ImagePicker {

    /** Request code of both the permission request and the picker; fits the 16 bits fragments allow. */
    public static final int REQUEST_CODE = 0x1a7e;

    private final Activity activity;
    private final Fragment fragment;
    private final OnImagePickedListener listener;
    private boolean withCamera;

    public ImagePicker(Activity activity, Fragment fragment, OnImagePickedListener listener) {
        this.activity = activity;
        this.fragment = fragment;
        this.listener = listener;
    }

    /** Opens the picker, first asking for CAMERA (with the camera) or READ_EXTERNAL_STORAGE. */
    public void choosePicture(boolean withCamera) {
        this.withCamera = withCamera;
        String permission = withCamera ? Manifest.permission.CAMERA : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            openPicker();
        else if (fragment != null)
            fragment.requestPermissions(new String[]{permission}, REQUEST_CODE);
        else
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }

    private void openPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        if (withCamera) {
            intent = Intent.createChooser(intent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        if (fragment != null)
            fragment.startActivityForResult(intent, REQUEST_CODE);
        else
            activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Hands the picked image's Uri to the listener. Results of other requests, failed picks and
     * results without a Uri are ignored.
     */
    public void handleActivityResult(int resultCode, int requestCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            listener.onImagePicked(data.getData());
    }

    /** Opens the picker when the permission asked for by choosePicture was granted. */
    public void handlePermission(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openPicker();
    }
}
