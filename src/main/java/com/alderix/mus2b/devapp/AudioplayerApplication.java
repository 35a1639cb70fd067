package com.alderix.mus2b.devapp;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that are called without one (the connection check
 * and the cache map's folder).
 */
public class AudioplayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate runs this field is null, so getContext must not be called any earlier.
        AudioplayerApplication.context = this;
    }

    static Context getContext() {
        return AudioplayerApplication.context;
    }
}
