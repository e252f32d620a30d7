// Stand-in for Apache Cordova 2's CordovaChromeClient (no release with it is served).
package org.apache.cordova;

import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {

    /**
     * Ignores both arguments, which Cordova's client keeps.
     */
    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
    }
}
