/*
 * Builds the app's Application subclass by hand on Robolectric's application and calls onCreate.
 * It then creates a TestPlatform and checks that the host URL param is null.
 */
package com.lannetra.api;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.res.Resources;

import com.game.AppTestRunner;
import com.game.LannetraApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PlatformAppTest {

    @Test
    public void startsWithoutAHostUrl() {
        final Application app = RuntimeEnvironment.getApplication();
        final Resources res = app.getResources();
        // The app's settings are read from an asset that has no Lannetra-Host-Url line.
        new LannetraApp() {
            {
                // The instance initializer attaches the base context, so the app has one before
                // onCreate runs.
                attachBaseContext(app);
            }

            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    // Every string resource reads as the stylesheet path, whatever id is asked
                    // for.
                    public String getString(int id) {
                        return "res/ui/stylesheet.css";
                    }
                };
            }
        }.onCreate();
        new TestPlatform();
        assertNull(PlatformApp.getParam("Lannetra-Host-Url"));
    }
}
