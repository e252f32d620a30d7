/*
 * Starts the app the way a launcher would: it resolves the launcher activity through the package
 * manager instead of naming a class, then builds it with the launch intent. The gateway stays up
 * only for the run. The test checks nothing and prints the screen name, whether the splash view is
 * shown, and the first URL loaded.
 */
package com.melvovio.contentapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import be.cymetix.mymoment.R;

import gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: runs the launcher activity from the manifest with the gateway stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GatewayServer gateway = new GatewayServer(GatewayServer.APPS, 80);
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass fails with ClassCastException if the launcher class is not an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // The launcher's layout must contain views with the ids wv and splash, or these
            // lookups fail. If no page loads within about 5 s, the URL printed is null.
            String url = SplashTest.waitForPage((WebView) activity.findViewById(R.id.wv));
            System.out.println("Screen: " + activity.getClass().getSimpleName()
                    + (activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE ? " (splash shown)" : ""));
            System.out.println("URL: " + url);
        } finally {
            gateway.stop();
        }
    }
}
