/*
 * Shows the main menu as a vertical list with one row per MenuItem constant, separated by a custom
 * divider. When the activity is created, or receives a new intent, with a "notification" string
 * extra, it calls performClick on the menu list. Back always asks for confirmation and finishes
 * the activity on accept.
 */
package com.calnolix.mylockenforesb;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnolix.mylockenforesb.adapters.MainMenuAdapter;
import com.calnolix.mylockenforesb.adapters.MenuItem;
import com.calnolix.mylockenforesb.utils.CustomAlertDialog;
import com.calnolix.mylockenforesb.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private RecyclerView menuRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initRecyclerViewMenu();
        // Only the presence of the extra is checked, not its content.
        if(getIntent().getStringExtra("notification")!=null)
            menuRecyclerView.performClick();
    }

    /**
     * A status bar colour needs the system-bar-background flag set and the translucent-status flag
     * cleared; setStatusBarColor exists from API 21, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void changeStatusBarColor() { // Sets a white status bar background
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.WHITE);
    }

    private void initRecyclerViewMenu(){
        menuRecyclerView = findViewById(R.id.menu_list);
        // values() returns the constants in declaration order, which sets the order of the rows.
        List<MenuItem> menuItemList = Arrays.asList(MenuItem.values());
        MainMenuAdapter mainMenuAdapter = new MainMenuAdapter(this, menuItemList);
        menuRecyclerView.setAdapter(mainMenuAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        menuRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(menuRecyclerView.getContext(),
                layoutManager.getOrientation());
        // Replaces the default divider with the menu_divider drawable.
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.menu_divider));
        menuRecyclerView.addItemDecoration(dividerItemDecoration);

        // Tells the RecyclerView that adapter changes do not alter its own size.
        menuRecyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles an intent delivered to the already-created activity with the same check as
        // onCreate; getIntent keeps returning the earlier intent because setIntent is not called.
        if(intent.getStringExtra("notification")!=null)
            menuRecyclerView.performClick();
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this);
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
        customAlertDialog.setIconType(CustomAlertDialog.AlertDialogType.ERROR);
        customAlertDialog.setMessage(getString(R.string.exit_description));
        customAlertDialog.setPositiveButton(getString(R.string.alert_accept), new View.OnClickListener() {
            public void onClick(View v) {
                customAlertDialog.dismiss();
                // Finishes directly instead of calling super.onBackPressed.
                MainActivity.this.finish();
            }
        });
        customAlertDialog.setNegativeButton(getString(R.string.alert_cancel), new View.OnClickListener() {
            public void onClick(View v) {
                customAlertDialog.dismiss();
            }
        });
        customAlertDialog.show();
    }
}
