// Stand-in for Apache Cordova 2's CordovaWebView (no release with it is served): the WebView a Cordova page runs in.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

    /**
     * Only a plain WebView; Cordova's constructor also runs its setup.
     */
    public CordovaWebView(Context context) {
        super(context);
    }
}
