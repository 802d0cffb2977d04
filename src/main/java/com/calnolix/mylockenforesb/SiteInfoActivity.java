/*
 * Shows the site information screen. onCreate inflates the layout, puts the first fragment in
 * site_content only on a fresh start, and then sets up the toolbar. The toolbar's back row and the
 * system Back key both end in onBackPressed. It hides the soft keyboard, and then the default
 * handling pops the fragment back stack or, when the stack is empty, finishes the activity.
 */
package com.calnolix.mylockenforesb;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calnolix.mylockenforesb.fragments.SiteInfoFragment;
import com.calnolix.mylockenforesb.utils.Utils;

/**
 * Hosts SiteInfoFragment, and the SiteDetailFragment it opens, in site_content; Back returns from
 * the details to the picker.
 */
public class SiteInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_site_info);

        // After recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.site_content, SiteInfoFragment.newInstance())
                    .commit();
        }

        // Runs after setContentView because the toolbar views it looks up exist only once the
        // layout is inflated.
        initToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textView = findViewById(R.id.toolbar_title);
        textView.setText(R.string.site_info);
        setSupportActionBar(toolbar);

        LinearLayout toolbarBack = findViewById(R.id.toolbar_back_layout);
        toolbarBack.setVisibility(View.VISIBLE);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        super.onBackPressed();
    }
}
