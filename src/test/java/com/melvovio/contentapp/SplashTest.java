/*
 * Robolectric tests for the Splash start activity, served by GatewayServer. launch() writes a
 * one-app JSON list to a temporary file, restarts the gateway on port 80 with that file, builds a
 * new Splash and waits for its first loaded URL. The tests check how gateway fields pick the start
 * URL and rotation, how links are routed, push registration, the back dialog and the script
 * bridge. waitForPage and assertProgressBarFollowsThePage are static so other test classes can
 * reuse them.
 */
package com.melvovio.contentapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import be.cymetix.mymoment.R;

import gateway.GatewayServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GatewayServer gateway;
    private Splash splash;
    private WebView webview;

    /**
     * Runs after every test; port 80 can be bound only once, so a gateway left running would make
     * the next test's server fail to start.
     */
    @After
    public void stopGateway() {
        if (gateway != null)
            gateway.stop();
    }

    /**
     * Polls up to 200 times at 25 ms (about 5 s), idling the main looper each time so work posted
     * after the gateway answer can run; returns null if nothing loaded in time.
     */
    static String waitForPage(WebView webview) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(webview).getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webview).getLastLoadedUrl();
    }

    /**
     * A progress of 40 must show the bar at 40, and 100 must hide it.
     */
    static void assertProgressBarFollowsThePage(WebView webview, ProgressBar progress) {
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * apps is spliced into the entry after "apptype":"Site", so it must be further key/value
     * pairs. Each launch stops the previous gateway first and serves a fresh file.
     */
    private String launch(String apps) throws Exception {
        stopGateway();
        File file = folder.newFile();
        // Every entry carries appid 1, the app's bundle id, a blank URL and the type Site, so it
        // matches the getApp request unless apps overrides a field.
        Files.write(file.toPath(), ("[{\"appid\":\"1\",\"bundleid\":\"be.cymetix.mymoment\",\"blankurl\":\"http://blank.example\","
                + "\"apptype\":\"Site\"," + apps + "}]").getBytes("UTF-8"));
        gateway = new GatewayServer(file, 80);
        splash = Robolectric.buildActivity(Splash.class).setup().get();
        webview = (WebView) splash.findViewById(R.id.wv);
        return waitForPage(webview);
    }

    private Intent routed(String url) {
        // Asserts that the client keeps the URL from the web view, then returns the intent started
        // for it.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, url));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startShowsTheSplashLoadsTheAppAndLogsOnFirstLaunchOnly() throws Exception {
        assertEquals("http://shop.m.mobile.example", launch("\"subdomain\":\"shop\""));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash).getVisibility());
        // A second launch in the same test must not log again, so exactly one TCAnalytics line,
        // "App started", shows the first-launch check.
        launch("\"subdomain\":\"shop\"");
        assertEquals(1, ShadowLog.getLogsForTag("TCAnalytics").size());
        assertTrue(ShadowLog.getLogsForTag("TCAnalytics").get(0).msg.contains("App started"));
    }

    @Test
    public void pushRegistrationIsReusedUntilTheVersionChanges() throws Exception {
        // Installing a package named like Play services makes the availability check succeed, so
        // Splash registers for push.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // The preferences file is named by Splash.class.toString(), so the tests read the same
        // store Splash writes.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Splash.class.toString(), 0);
        String login = "http://clients.example/app/src/login?platform=android&pushtoken=";

        // With no subdomain the app opens the login page with the push token appended, and that
        // token is the one saved as registration_id.
        String url = launch("");
        String regid = prefs.getString("registration_id", "");
        assertEquals(login + regid, url);
        assertTrue(regid.length() > 0);

        // A stored id is reused as is while the saved app version still matches.
        prefs.edit().putString("registration_id", "stored").commit();
        assertEquals(login + "stored", launch(""));
        // Version 0 does not match, so Splash registers again. The same id comes back because the
        // stubbed register() derives it from the package and sender ids, and version 1 is saved.
        prefs.edit().putInt("appVersion", 0).commit();
        assertEquals(login + regid, launch(""));
        assertEquals(1, prefs.getInt("appVersion", 0));
    }

    @Test
    public void gatewaySettingsPickTheUrlAndRotation() throws Exception {
        // rotationviewmode 1 gives portrait, 2 landscape and 0 unspecified. An empty subdomain
        // falls back to blankurl, apptype "Content Flavor" uses contenturl, and appid 2 matches no
        // app, so nothing loads.
        assertEquals("http://shop.m.mobile.example", launch("\"subdomain\":\"shop\",\"rotationviewmode\":\"1\""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        assertEquals("http://blank.example", launch("\"subdomain\":\"\",\"rotationviewmode\":\"2\""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
        assertEquals("http://content.example", launch("\"subdomain\":\"shop\",\"apptype\":\"Content Flavor\","
                + "\"contenturl\":\"http://content.example\",\"rotationviewmode\":\"0\""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, splash.getRequestedOrientation());
        assertEquals("", launch("\"appid\":\"2\""));
    }

    @Test
    public void linksAreRoutedByKind() throws Exception {
        launch("\"subdomain\":\"shop\"");
        // The mailto query fills subject, body and cc; the address before the query becomes the
        // EMAIL extra.
        Intent mail = routed("mailto:to@m.example?subject=Hi&body=Text&cc=cc@m.example");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("to@m.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("cc@m.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals(Intent.ACTION_VIEW, routed("http://x.example/?openinbrowser=1").getAction());
        Intent navigation = routed("http://x.example/?openwithnavigation");
        assertEquals(NativeWebview.class.getName(), navigation.getComponent().getClassName());
        assertEquals("http://x.example/?openwithnavigation", navigation.getStringExtra("url"));
        // tel: links open the dialer.
        assertEquals(Intent.ACTION_DIAL, routed("tel:012345").getAction());

        WebViewClient client = shadowOf(webview).getWebViewClient();
        // The client returns false for an own page yet /page becomes the last loaded URL, so the
        // client loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webview, "http://shop.m.mobile.example/page"));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("http://shop.m.mobile.example/page", shadowOf(webview).getLastLoadedUrl());

        final boolean[] cancelled = new boolean[1];
        // Any SSL error must be cancelled; proceed() fails the test.
        client.onReceivedSslError(webview, new android.webkit.SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
            public void proceed() { fail(); }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void progressBarFollowsThePageThenHidesWithTheSplash() throws Exception {
        launch("\"subdomain\":\"shop\"");
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash).getVisibility());
        assertProgressBarFollowsThePage(webview, (ProgressBar) splash.findViewById(R.id.progress));
        // Reaching 100 also hides the splash view.
        assertEquals(View.GONE, splash.findViewById(R.id.splash).getVisibility());
    }

    /**
     * Sends a full press and release of Back and returns the latest dialog shown, which may still
     * be one from an earlier call.
     */
    private AlertDialog back() {
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backGoesBackInThePageElseAsksToExit() throws Exception {
        launch("\"subdomain\":\"shop\"");
        shadowOf(webview).pushEntryToHistory("http://shop.m.mobile.example");
        shadowOf(webview).pushEntryToHistory("http://shop.m.mobile.example/page");
        // With history to go back through, Back calls goBack once and shows no dialog.
        assertNull(back());
        assertEquals(1, shadowOf(webview).getGoBackInvocations());

        // With no history left, Back asks before exiting. The negative button keeps the activity,
        // and the positive one finishes it once the looper runs.
        AlertDialog dialog = back();
        assertEquals("Do you want to exit the app?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing());
        back().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pageScriptPlaysVideoInTheDevicePlayer() throws Exception {
        launch("\"subdomain\":\"shop\"");
        // The videoplayer bridge's play method must carry @JavascriptInterface; calling it starts
        // a video view intent for the given URL.
        Object bridge = shadowOf(webview).getJavascriptInterface("videoplayer");
        java.lang.reflect.Method play = bridge.getClass().getMethod("play", String.class);
        assertTrue(play.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        play.setAccessible(true);
        play.invoke(bridge, "http://cdn.example/clip.mp4");
        Intent video = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://cdn.example/clip.mp4", video.getDataString());
        assertEquals("video/*", video.getType());

        // The bridge is removed, then setupWebview runs again with SDK_INT set to 16. The assert
        // shows that no videoplayer bridge is added at that level.
        webview.removeJavascriptInterface("videoplayer");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            splash.setupWebview("http://shop.m.mobile.example");
        } finally {
            // Restoring SDK_INT in finally keeps the change from leaking into later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(webview).getJavascriptInterface("videoplayer"));
    }
}
