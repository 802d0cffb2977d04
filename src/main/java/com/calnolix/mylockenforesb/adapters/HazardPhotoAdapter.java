/*
 * Shows a list of bitmaps as rows, each with a numbered label, a thumbnail, a preview icon and a
 * remove icon. getView fills a recycled or newly inflated row and attaches click listeners that
 * capture the row's position. Tapping the thumbnail or the preview icon opens a full-size dialog
 * through showImagePreview. Tapping the remove icon asks for confirmation before the bitmap is
 * taken out of the adapter's backing list.
 */
package com.calnolix.mylockenforesb.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;

import java.util.List;

public class HazardPhotoAdapter extends ArrayAdapter<Bitmap> {

    public HazardPhotoAdapter(Context context, int layoutResourceId, List<Bitmap> photos) {
        super(context, layoutResourceId, photos);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflation only happens when the list offers no row for reuse. Every view below is bound
        // again on each call, because a reused row still holds the previous item's text, image and
        // listeners.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.hazard_photo_item, parent, false);
        }
        TextView photoLabel = convertView.findViewById(R.id.photo_item_label);
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        photoLabel.setTypeface(typeface);
        // Labels count from 1, so position 0 is formatted into the picture_preffix string as 1.
        photoLabel.setText(String.format(getContext().getString(R.string.picture_preffix), position+1));

        ImageView pictureView = convertView.findViewById(R.id.photo_item_image);
        pictureView.setImageBitmap(getItem(position));
        // The thumbnail and the visibility icon both open the same preview of this row's bitmap.
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreview(getItem(position));
            }
        });

        ImageView visibilityIcon = convertView.findViewById(R.id.photo_item_visibility_icon);
        visibilityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePreview(getItem(position));
            }
        });

        ImageView removeIcon = convertView.findViewById(R.id.photo_item_remove_icon);
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertToRemovePhoto(position);
            }
        });
        return convertView;
    }

    /**
     * Builds a new untitled dialog on each call, using the alert_image_preview layout. The
     * no-title feature has to be requested before setContentView, as Android requires.
     */
    private void showImagePreview(Bitmap bitmap) {
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_image_preview);
        ImageView imageView = dialog.findViewById(R.id.imageview);
        imageView.setImageBitmap(bitmap);
        dialog.show();
    }

    /**
     * Only the positive button removes anything. ArrayAdapter.remove notifies the list, so it
     * redraws and the labels of later rows are renumbered.
     */
    private void showAlertToRemovePhoto(final int position) {
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext());
        customAlertDialog.setIconType(CustomAlertDialog.AlertDialogType.ERROR);
        customAlertDialog.setMessage(getContext().getString(R.string.delete_image_message));
        customAlertDialog.setPositiveButton(getContext().getString(R.string.delete_image_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(getItem(position));
                customAlertDialog.dismiss();
            }
        });
        customAlertDialog.setNegativeButton(getContext().getString(R.string.delete_image_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customAlertDialog.dismiss();
            }
        });
        customAlertDialog.show();
    }

}
