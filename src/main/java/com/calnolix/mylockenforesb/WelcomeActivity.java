/*
 * Shows a welcome screen and, each time the activity starts, decides whether to skip it. onStart
 * reads a "type" extra from the launching intent: one value opens WorkActivity on the lone worker
 * confirmation screen, another opens LateExitActivity, and any other value or no extras falls
 * through to goToMainAcivity. That method reads the saved phone from the default shared
 * preferences, loads the matching user through UserDataSource, and opens MainActivity only when
 * that user is marked as logged. Otherwise the welcome screen stays up, and its button leads to
 * LoginActivity.
 */
package com.calnolix.mylockenforesb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.calnolix.mylockenforesb.datasource.UserDataSource;
import com.calnolix.mylockenforesb.objects.User;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Matched exactly against the "type" extra in onStart; an unknown value is handled the same as
     * a missing one.
     */
    private final static String LONE_WORKER = "com.mylockenforesb.loneworker";
    private final static String LATE_EXIT = "com.mylockenforesb.lateexit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        Button button = findViewById(R.id.welcome_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                WelcomeActivity.this.startActivity(intent);
                // Finishing removes the welcome screen, so pressing back from the login screen
                // does not return here.
                WelcomeActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        String type;

        // The assignment inside the condition reads the extra only after extras are known to
        // exist; a missing key gives null and takes the outer else branch.
        if (getIntent().getExtras() != null && (type = getIntent().getExtras().getString("type")) != null) {
            if (type.equals(LONE_WORKER)) {
                Intent intent = new Intent(this, WorkActivity.class);
                intent.putExtra("menuFragment", "LoneWorkerConfirmFragment");
                startActivity(intent);
                finish();
            } else if (type.equals(LATE_EXIT)) {
                Intent intent = new Intent(this, LateExitActivity.class);
                startActivity(intent);
                finish();
            } else {
                goToMainAcivity();
            }
        } else {
            goToMainAcivity();
        }
    }

    private void goToMainAcivity() {

        SharedPreferences settings;
        String phone;

        // Look for a logged user
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default means no phone was saved, and "" is still passed to loadUser; the
        // result is dereferenced below without a null check.
        phone = settings.getString("phone", "");
        User user = loadUser(phone);

        // Only a value of exactly 1 counts as logged; any other value leaves the user on the
        // welcome screen.
        if (user.getLogged() == 1) {
            initMainActivity(user.getPhone());
        }
    }

    /**
     * Loads the stored user for the given phone.
     *
     * @param phone phone
     * @return the stored user
     */
    private User loadUser(String phone) {

        UserDataSource dataSource;
        User user;

        dataSource = new UserDataSource(this);
        // The source is opened just for this one lookup and closed before returning.
        dataSource.open();

        user = dataSource.getUser(phone);
        dataSource.close();
        return user;
    }

    public void initMainActivity(String phone) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("phone", phone);
        startActivity(intent);
        finish();
    }
}
