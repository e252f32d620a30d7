// Stand-in for Apache Cordova 2's CordovaWebViewClient (no release with it is served): WebViewClient's defaults, so links stay in the Cordova view.
package org.apache.cordova;

import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

    /**
     * Ignores both arguments, unlike Cordova's, which keeps them.
     */
    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
    }
}
