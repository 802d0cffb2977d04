/*
 * Application class that adds nothing beyond MultiDexApplication's multidex support.
 */
package com.calnolix.mylockenforesb;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
