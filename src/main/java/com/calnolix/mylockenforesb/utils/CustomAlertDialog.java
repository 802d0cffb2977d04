/*
 * A title-less dialog built from the custom_dialog layout, with an icon, a message and up to two
 * buttons. The constructor inflates the layout, looks up its views and installs a close button
 * that dismisses the dialog; callers then set the message, icon and buttons before showing it. The
 * negative button and its separator stay hidden until setNegativeButton is called.
 */
package com.calnolix.mylockenforesb.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnolix.mylockenforesb.R;

public class CustomAlertDialog extends Dialog {

    private ImageView icon;
    private TextView messageTV;
    private View buttonSeparator;

    private Button positiveButton;
    private Button negativeButton;

    public CustomAlertDialog(Context context) {
        super(context);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        // These lookups only work after setContentView, since they search the dialog's inflated
        // content.
        icon = findViewById(R.id.alert_icon);
        messageTV = findViewById(R.id.alert_message);
        positiveButton = findViewById(R.id.alert_positive_button);
        negativeButton = findViewById(R.id.alert_negative_button);
        buttonSeparator = findViewById(R.id.button_separator);

        // Default action is a close button that only dismisses; a later setPositiveButton replaces
        // this listener, so a custom listener must call dismiss itself if the dialog should close.
        this.setPositiveButton(context.getString(R.string.alert_close), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        negativeButton.setVisibility(View.GONE);
        buttonSeparator.setVisibility(View.GONE);
    }

    public void setIconType(AlertDialogType option){
        // A null option throws NullPointerException at the switch; both enum values are handled.
        switch (option){
            case INFO :
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_site_info));
                break;
            case ERROR:
                icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_report_hazard));
                break;
        }

    }

    public void setPositiveButton(String title, View.OnClickListener clickListener){
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(title);
        positiveButton.setOnClickListener(clickListener);
    }

    public void setNegativeButton(String title, View.OnClickListener clickListener){
        buttonSeparator.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(title);
        negativeButton.setOnClickListener(clickListener);
    }

    public void setMessage(String msg){
        this.messageTV.setText(msg);
    }

    public enum AlertDialogType{
        INFO,
        ERROR
    }
}
