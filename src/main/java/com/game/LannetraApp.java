/*
 * Application subclass that holds process-wide statics: the application instance, set in onCreate,
 * and the current activity, registered by GameActivity. It also has helpers that open bundled
 * assets, start intents from that activity and return the files directory path.
 */
package com.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;

public class LannetraApp extends Application {

    private static LannetraApp instance;
    private static Activity currentActivity; 
    private Context context;

	public static LannetraApp getInstance() {
		return LannetraApp.instance;
	}

	public static InputStream openAsset (final String path) throws IOException {
		String myPath = path;
		// AssetManager paths are relative, so a leading slash is dropped: "/img/a.png" opens
		// "img/a.png".
		if (path.startsWith("/")) {
			myPath = path.substring(1);
		}
		return instance.getAssets().open(myPath);
	}

	static void setCurrentActivity(Activity activity) {
        currentActivity = activity;    
    }

    public static void launchIntent(Intent intent) {
        // If no activity has been registered, the intent is silently ignored.
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        }
    }

    public final String getFilesDirPath() {
        return context.getFilesDir().getPath();
    }

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		PreferenceManager.getDefaultSharedPreferences(context);
		LannetraApp.instance = this;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
