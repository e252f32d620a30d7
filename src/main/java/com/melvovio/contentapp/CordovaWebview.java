/*
 * Hosts the app's mobile site in a Cordova web view, with a progress bar and an address field
 * above it. Every finished page URL is pushed onto a stack that the activity keeps itself. The
 * hardware back key and in-page back buttons both pop that stack, so going back does not rely on
 * the WebView's own history. Link taps are routed by URL: mail links open a mail composer, flagged
 * links open the external browser, links on the app's own subdomain stay in this view, and all
 * other links open in NativeWebview.
 */
package com.melvovio.contentapp;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.cymetix.mymoment.R;

import java.util.Stack;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;

public class CordovaWebview extends DroidGap {
    /**
     * URLs of finished pages, newest on top; onPageFinished pushes them and goBack pops them.
     */
    Stack<String> history = new Stack<String>();
    /**
     * Comes from the launching intent's "subdomain" extra; it is used both to build the start URL
     * and to decide which links stay in this view.
     */
    String subdomain;
    ProgressBar progressbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subdomain = getIntent().getStringExtra("subdomain");
        String url = "http://" + subdomain + ".m.mobile.example";

        // PROGRESS BAR
        View v = getLayoutInflater().inflate(R.layout.progressbar, null);
        progressbar = (ProgressBar) v.findViewById(R.id.progress);
        // root is the layout supplied by DroidGap, so it must already exist when this runs, which
        // is why super.onCreate comes first.
        root.addView(v);

        // ADDRESS BAR
        EditText edittext = new EditText(this);
        edittext.setText("m.example");
        edittext.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edittext.setSingleLine(true);
        edittext.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the hardware Enter key and IME_ACTION_SEARCH covers the soft
                // keyboard's search key; both load the typed text as a URL.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadUrl(v.getText().toString());
                }
                // Returning false lets the EditText go on with its default handling of the action.
                return false;
            }
        });
        root.addView(edittext);


        // Runs after both bars are added, so they sit above the web view in root.
        setupWebview(url);
    }

    public void setupWebview(String url) {
        // super.init() creates appView; every appView call below depends on it running first.
        super.init();
        appView.setWebViewClient(new MyCordovaWebViewClient(this, appView));

        appView.setWebChromeClient(new CordovaChromeClient(null, appView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                progressbar.setProgress(newProgress);

                // Below 100 the bar stays visible; at exactly 100 the page is done and the bar is
                // removed from the layout.
                if (newProgress != 100)
                    progressbar.setVisibility(ProgressBar.VISIBLE);
                if (newProgress == 100)
                    progressbar.setVisibility(ProgressBar.GONE);
            }
        });


        // From API 17 on, only methods marked @JavascriptInterface are reachable from page script;
        // on older versions no "jsinterface" object is exposed at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            appView.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");
        super.loadUrl(url);

        WebSettings ws = appView.getSettings();
        ws.setUserAgentString(getString(R.string.user_agent));
    }

    /**
     * Wraps the script in an immediately invoked function and runs it through a javascript: URL,
     * so any variables it declares stay local to that function.
     */
    public void loadScript(String script) {
        appView.loadUrl("javascript:(function() { " + script + "})()");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // The repeat-count check stops a held-down back key from popping several history entries.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            handled = true;
        } else {
            // Let the system handle all other key events
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * The top entry is the current page, so it is dropped first and the entry beneath it is the
     * target. Entries equal to the current original URL are skipped, such as reloads. Example:
     * with [A, B, C] and C showing, C and B are popped and B is loaded, and when B finishes it is
     * pushed again, giving [A, B]. The activity finishes when nothing is left to go back to.
     */
    private void goBack() {
        if (history.isEmpty()) {
            finish();
        } else {
            history.pop();
            if (!history.isEmpty()) {
                String prevurl = history.pop();
                while (prevurl.equals(appView.getOriginalUrl())) {
                    if (history.empty()) {
                        finish();
                        return;
                    }


                    prevurl = history.pop();
                }
                appView.loadUrl(prevurl);
            } else {
                finish();
            }
        }
    }

    /**
     * Page script calls back() on a background thread, so the work is posted to the UI thread,
     * where the WebView and finish() may be used.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void back() {
            runOnUiThread(new Runnable() {
                public void run() {
                    goBack();
                }
            });
        }
    }

    public class MyCordovaWebViewClient extends CordovaWebViewClient {
        public MyCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
            super(cordova, view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            history.push(url);
            // Relies on jQuery being loaded by the page. Because this runs after every page load,
            // each new page gets its back-button handler, which sends clicks to the native back
            // logic and cancels the link's own navigation.
            loadScript("$('a.back-button').click(function(event) {window.jsinterface.back();event.preventDefault();});");
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // true tells the WebView that the URL was handled here and must not be loaded in
            // place; only the own-subdomain branch lets Cordova decide.
            boolean handled = true;

            // The branches are checked in order, so a mailto link that contains "openinbrowser=1"
            // is still sent to the mail composer.
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                intent.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                intent.setType("message/rfc822");
                startActivity(intent);
            } else if (url.contains("openinbrowser=1")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else if (url.contains(subdomain + ".m.mobile.example") && !url.contains("openwithnavigation")) {
                handled = super.shouldOverrideUrlLoading(view, url);
            } else {
                Intent intent = new Intent(CordovaWebview.this, NativeWebview.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
            return handled;
        }
    }
}
