// Stand-in for SmartImagePicker's OnImagePickedListener.
package com.myhexaville.smartimagepicker;

import android.net.Uri;

public interface OnImagePickedListener {

    void onImagePicked(Uri imageUri);
}
