package com.solnorel.setan.impor1.id;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It holds the application context in one place for the helpers whose
 * callers hand them none: NetworkUtils and AudioCacheMap's directory.
 */
public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

}
