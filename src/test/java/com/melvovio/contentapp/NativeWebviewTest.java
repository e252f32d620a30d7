/*
 * Robolectric tests for the NativeWebview in-app browser. open() starts a new activity with a
 * "url" extra, keeps its web view and address field, and returns the first URL loaded. The tests
 * then drive the prev and next buttons, the address field's keys and taps on its right icon. They
 * check the state through shadows: history moves, reloads, the icon's resource id and whether the
 * activity is finishing.
 */
package com.melvovio.contentapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import be.cymetix.mymoment.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeWebviewTest {

    private NativeWebview browser;
    private WebView webview;
    private EditText address;

    /**
     * Each call builds a new activity and replaces all three fields, so later lookups refer to the
     * latest one.
     */
    private String open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeWebview.class).putExtra("url", url);
        browser = Robolectric.buildActivity(NativeWebview.class, intent).setup().get();
        webview = (WebView) browser.findViewById(R.id.wv);
        address = (EditText) browser.findViewById(R.id.navigate);
        return shadowOf(webview).getLastLoadedUrl();
    }

    /**
     * Sends a press and a lift at x, with y fixed at 5; only the lift triggers
     * ClickableButtonEditText's icon check.
     */
    private void tap(float x) {
        address.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        address.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private int rightIcon() {
        return shadowOf(address.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void loadsTheUrlWithASchemeAndTheAddressBarLoadsWhatIsTyped() {
        assertEquals("https://secure.example", open("https://secure.example"));
        assertEquals("http://shop.example/item", open("shop.example/item"));
        assertEquals("http://shop.example/item", address.getText().toString());

        address.setText("news.example");
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://news.example", shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void arrowsGoBackAndForwardAndPrevClosesAtTheFirstPage() {
        open("http://shop.example");
        View next = browser.findViewById(R.id.next);
        // Two history entries let prev go back one page instead of closing.
        shadowOf(webview).pushEntryToHistory("http://shop.example");
        shadowOf(webview).pushEntryToHistory("http://shop.example/item");

        browser.findViewById(R.id.prev).performClick();
        // The next arrow's state and the address text change only after onPageFinished, so each
        // click is followed by that callback.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "http://shop.example");
        assertTrue(next.isEnabled());
        assertEquals("http://shop.example", address.getText().toString());

        next.performClick();
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "http://shop.example/item");
        // After going forward to the last entry, next is disabled.
        assertFalse(next.isEnabled());
        assertEquals(1, shadowOf(webview).getGoForwardInvocations());

        // The first prev goes back to the first page; a second prev there closes the activity.
        browser.findViewById(R.id.prev).performClick();
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.prev).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void addressBarIconClearsWhileFocusedAndReloadsOtherwise() {
        open("http://shop.example");
        address.requestFocus();
        // While focused, the right icon is the cancel icon.
        assertEquals(R.drawable.icon_cancel, rightIcon());
        // x = 5 is far left of the icon, so the text is kept; a tap 2 pixels from the right edge
        // falls on the icon and clears it.
        tap(5);
        assertEquals("http://shop.example", address.getText().toString());
        tap(address.getWidth() - 2);
        assertEquals("", address.getText().toString());

        address.clearFocus();
        // Without focus the icon switches to refresh, and a tap on it reloads the page once.
        assertEquals(R.drawable.icon_refresh, rightIcon());
        tap(address.getWidth() - 2);
        assertEquals(1, shadowOf(webview).getReloadInvocations());
    }

    @Test
    public void progressBarShowsWhileThePageLoads() {
        open("http://shop.example");
        SplashTest.assertProgressBarFollowsThePage(webview, (ProgressBar) browser.findViewById(R.id.progress));
    }
}
