/*
 * Initializes MobsikSupportId with the application when the process starts, before any activity.
 */
package com.obtebex.zerohour;

import android.app.Application;

public class MobsikApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MobsikSupportId.initialize(this);
    }
}
