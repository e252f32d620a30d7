/*
 * Robolectric tests for the CordovaWebview activity, started with the subdomain extra "shop".
 * open() builds a fresh activity before each test and keeps handles to its layout, its web view
 * and that view's WebViewClient. The tests then call the client's callbacks and the key handling
 * directly, and read the outcome from the shadow's last loaded URL and the next started activity.
 */
package com.melvovio.contentapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import be.cymetix.mymoment.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaWebviewTest {

    /**
     * The start page the tests expect for subdomain "shop"; the own-page checks below are built on
     * this prefix.
     */
    private static final String OWN = "http://shop.m.mobile.example";

    private CordovaWebview cordova;
    private ViewGroup root;
    private WebView view;
    private WebViewClient client;

    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CordovaWebview.class).putExtra("subdomain", "shop");
        cordova = Robolectric.buildActivity(CordovaWebview.class, intent).setup().get();
        // The views are found by position, not by id: child 1 of the activity's root is the
        // address field and child 2 is the web view. Reordering the layout breaks these casts.
        root = (ViewGroup) ((ViewGroup) cordova.findViewById(android.R.id.content)).getChildAt(0);
        view = (WebView) root.getChildAt(2);
        client = shadowOf(view).getWebViewClient();
    }

    private String loaded() {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Asserts that the client takes the URL away from the web view (returns true), then returns
     * the intent it started, or null if it started none.
     */
    private Intent routed(String url) {
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        return shadowOf(cordova).getNextStartedActivity();
    }

    @Test
    public void opensWithProgressAddressFieldAndTheAppsWebView() {
        assertEquals(OWN, loaded());
        assertNotNull(root.findViewById(R.id.progress));
        assertEquals(cordova.getString(R.string.user_agent), view.getSettings().getUserAgentString());
        assertNotNull(shadowOf(view).getJavascriptInterface("jsinterface"));

        EditText address = (EditText) root.getChildAt(1);
        address.setText("http://news.example");
        // Enter loads the typed text as it stands; no scheme is added here.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://news.example", loaded());
    }

    @Test
    public void finishedPagesGetTheBackScriptAndBackReturnsToTheLastOtherPage() throws Exception {
        // Each finished page gets the back-button script through a javascript: URL, so it becomes
        // the last loaded URL.
        client.onPageFinished(view, OWN + "/a");
        assertTrue(loaded().startsWith("javascript:(function() { $('a.back-button').click("));
        client.onPageFinished(view, OWN + "/b");
        // Finishing /b twice checks that a repeated page does not count as a new step, so Back
        // must still land on /a, the last page that differs from the current one.
        client.onPageFinished(view, OWN + "/b");
        shadowOf(view).pushEntryToHistory(OWN + "/b");

        cordova.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back reloads /a by URL rather than through WebView history, and the activity stays open.
        assertEquals(OWN + "/a", loaded());
        assertFalse(cordova.isFinishing());

        // Once /a is current again there is no earlier distinct page, so the bridge's back() must
        // close the activity.
        client.onPageFinished(view, OWN + "/a");
        Object bridge = shadowOf(view).getJavascriptInterface("jsinterface");
        java.lang.reflect.Method back = bridge.getClass().getMethod("back");
        assertTrue(back.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        back.setAccessible(true);
        back.invoke(bridge);
        // Idling the main looper runs the work the bridge queued there before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cordova.isFinishing());
    }

    @Test
    public void linksStayOnTheAppsOwnPagesAndLeaveForOthers() {
        // Mail links become a SEND intent that carries the cc address taken from the query.
        Intent mail = routed("mailto:to@m.example?cc=cc@m.example");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("cc@m.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals(Intent.ACTION_VIEW, routed("http://x.example/?openinbrowser=1").getAction());
        // Own pages load in place: the client returns false and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, OWN + "/page"));
        assertNull(shadowOf(cordova).getNextStartedActivity());
        // Pages on other hosts, and own pages marked openwithnavigation, open in NativeWebview
        // with the URL passed as the "url" extra.
        for (String url : new String[]{"http://x.example/page", OWN + "/page?openwithnavigation"}) {
            Intent navigation = routed(url);
            assertEquals(NativeWebview.class.getName(), navigation.getComponent().getClassName());
            assertEquals(url, navigation.getStringExtra("url"));
        }
    }

    @Test
    public void progressBarShowsWhileThePageLoads() {
        SplashTest.assertProgressBarFollowsThePage(view, (ProgressBar) root.findViewById(R.id.progress));
    }
}
