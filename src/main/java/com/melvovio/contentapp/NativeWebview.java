/*
 * In-app browser opened for URLs that the main web views pass on in the "url" extra. It loads the
 * page in a WebView with back and forward arrows, and an address field that loads typed URLs on
 * Enter. The address field's right-hand icon shows cancel while the field has focus and refresh
 * otherwise, and onClick and refresh() act to match the icon. Each finished page writes its URL
 * back into the field and updates whether the forward arrow is enabled.
 */
package com.melvovio.contentapp;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import be.cymetix.mymoment.R;

import com.melvovio.contentapp.views.ClickableButtonEditText;

public class NativeWebview extends Activity implements ClickableButtonEditText.DrawableClickListener {

    ImageView previous, next;
    WebView webview;
    ClickableButtonEditText addressbar;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        previous = (ImageView) findViewById(R.id.prev);
        next = (ImageView) findViewById(R.id.next);
        // Starts disabled because a new view has no forward history; updateArrows changes it after
        // each page load.
        next.setEnabled(false);

        url = getIntent().getStringExtra("url");
        if (url.length() > 4 && !url.subSequence(0, 4).toString().equalsIgnoreCase("http"))
            url = "http://" + url;

        addressbar = (ClickableButtonEditText) findViewById(R.id.navigate);
        webview = (WebView) findViewById(R.id.wv);

        addressbar.setText(url);
        addressbar.setDrawableClickListener(this);
        addressbar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                /* Allow only carriage return */
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String url = ((EditText) v).getText().toString();


                    // Applies the same scheme rule as onCreate to what the user typed.
                    if (url.length() > 4 && !url.subSequence(0, 4).toString().equalsIgnoreCase("http"))
                        url = "http://" + url;


                    webview.loadUrl(url);
                }
                // Returning false lets the field still handle the key itself.
                return false;
            }
        });

        addressbar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Drawable x = getResources().getDrawable(R.drawable.icon_cancel);
                    // setCompoundDrawables draws using the drawable's own bounds, so the 18-by-18
                    // bounds must be set first or the icon would have no size.
                    x.setBounds(0, 0, 18, 18);
                    addressbar.setCompoundDrawables(null, null, x, null);
                } else {
                    Drawable x = getResources().getDrawable(R.drawable.icon_refresh);
                    x.setBounds(0, 0, 18, 18);
                    addressbar.setCompoundDrawables(null, null, x, null);
                }
            }
        });


        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setPluginsEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same view, so in-app navigation builds the WebView's
                // back and forward history that the arrows use.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                addressbar.setText(url);
                // The forward state is only known once a page has finished, so the arrow is
                // updated here and not when the page starts.
                updateArrows();
                super.onPageFinished(view, url);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is looked up again on every progress callback, since the activity keeps
                // no field for it.
                ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

                progress.setProgress(newProgress);

                if (newProgress != 100)
                    progress.setVisibility(ProgressBar.VISIBLE);
                if (newProgress == 100)
                    progress.setVisibility(ProgressBar.GONE);
            }
        });

        webview.loadUrl(url);
    }

    public void navigate(View v) {
        switch (v.getId()) {
            // When the view has no back history, the previous arrow closes the activity and
            // returns to the screen that opened it.
            case R.id.prev:
                if (webview.canGoBack())
                    webview.goBack();
                else
                    finish();
                break;
            case R.id.next:
                if (webview.canGoForward())
                    webview.goForward();
                break;
        }
    }

    public void updateArrows() {
        if (webview.canGoForward())
            next.setEnabled(true);
        else
            next.setEnabled(false);
    }

    @Override
    public void onClick(DrawablePosition target) {
        switch (target) {
            case RIGHT:
                refresh();
                break;

            default:
                break;
        }
    }

    public void refresh() {
        // Matches the icon set by the focus listener: with focus the icon is cancel, so the text
        // is cleared; without focus it is refresh, so the page is reloaded.
        if (addressbar.hasFocus()) {
            addressbar.setText("");
        } else {
            webview.reload();
        }
    }
}
