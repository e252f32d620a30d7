// Stand-in for Apache Cordova 2's CordovaWebViewClient (no release with it is served): links stay in the Cordova view.
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
