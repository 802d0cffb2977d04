/*
 * Loads a picture from a content URI as a Bitmap that is downsampled toward 600 by 600 and turned
 * upright. handleSamplingAndRotationBitmap reads the size first, asks getImageOrientation for the
 * angle, decodes with a sample size, rotates, then re-encodes and decodes again.
 * getImageOrientation tries the file's EXIF tag and falls back to the MediaStore orientation
 * column; both give -1 when they learn nothing, which means no rotation.
 */
package com.calnolix.mylockenforesb.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * This method is responsible for solving the rotation issue if exist. Also scales the images
     * down towards a 600x600 resolution
     *
     * @param context The current context
     * @param selectedImage The Image URI
     * @return Bitmap image results
     * @throws IOException
     */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage)
            throws IOException {
        int MAX_HEIGHT = 600;
        int MAX_WIDTH = 600;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode fills outWidth and outHeight without allocating pixels; it consumes
        // the stream, so a new one is opened below for the real decode.
        options.inJustDecodeBounds = true;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        // Rotate the image get the orientation and angle
        int rotationAngle = getImageOrientation(context, selectedImage);

        // For a quarter turn the stored width becomes the displayed height, so the dimensions are
        // swapped before comparing; both limits are 600, so swapping them changes nothing.
        if (rotationAngle == 90 || rotationAngle == 270) {
            imageHeight = options.outWidth;
            imageWidth = options.outHeight;

            int tmp = MAX_HEIGHT;
            MAX_HEIGHT = MAX_WIDTH;
            MAX_WIDTH = tmp;
        }
        imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap img;

        if (imageHeight > MAX_HEIGHT || imageWidth > MAX_WIDTH) {

            // Example: 2000x1500 gives ratios 3.33 and 2.5, the cast makes inSampleSize 3, and
            // BitmapFactory rounds that down to the power of two 2, decoding 1000x750. A ratio
            // under 2, such as 900x600, truncates to 1 and decodes at full size.
            float widthRatio = imageWidth / (float) MAX_WIDTH;
            float heightRatio = imageHeight / (float) MAX_HEIGHT;

            float maxRatio = Math.max(widthRatio, heightRatio);

            options = new BitmapFactory.Options();
            options.inSampleSize = (int) maxRatio;
            img = BitmapFactory.decodeStream(imageStream, null, options);
        } else {
            img = BitmapFactory.decodeStream(imageStream);
        }

        imageStream.close();

        // Angles of 0 and -1 skip rotation; passing true filters the rotated pixels.
        if (rotationAngle > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        }

        String imageType = context.getContentResolver().getType(selectedImage);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // PNG stays PNG; every other type (JPEG, WebP, GIF, ...) or an unknown one becomes JPEG.
        if (imageType != null && imageType.equals("image/png")) {
            img.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        } else {
            img.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        }

        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    public static int getImageOrientation(Context context, Uri imageUri) {
        int imageOrientation = getOrientationFromExif(imageUri);
        // Zero or less covers both an upright EXIF tag and a failed read, so in either case
        // MediaStore is asked.
        if (imageOrientation <= 0) {
            imageOrientation = getOrientationFromMediaStore(context, imageUri);
        }
        return imageOrientation;
    }

    private static int getOrientationFromExif(Uri imageFile) {
        int imageOrientation = -1;
        try {
            // The URI's path is used as a file path; if no readable file is there, the IOException
            // is logged and -1 returned.
            ExifInterface exif = new ExifInterface(imageFile.getPath());

            // A missing tag reads as ORIENTATION_NORMAL and gives 0; flipped or transposed values
            // match no case and stay -1.
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    imageOrientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    imageOrientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageOrientation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    imageOrientation = 0;
                    break;
            }
        } catch (IOException e) {
            Log.e("ImageUtils", "Unable to get image exif orientation", e);
        }
        return imageOrientation;
    }

    private static int getOrientationFromMediaStore(Context context, Uri imageUri) {
        if (imageUri == null) {
            return -1;
        }

        String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};

        Cursor cursor = context.getContentResolver().query(imageUri, projection,
                null, null, null);

        // No cursor or no row means the orientation is unknown; the cursor is closed before
        // returning -1.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }

        // Column 0 is the only projected column, ORIENTATION.
        int imageOrientation = cursor.getInt(0);
        cursor.close();

        return imageOrientation;
    }

}
