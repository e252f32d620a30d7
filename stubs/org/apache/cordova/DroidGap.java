// Stand-in for Apache Cordova 2's DroidGap (no release with it is served): an activity whose
// vertical root layout holds the Cordova web view that init() makes.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class DroidGap extends Activity implements CordovaInterface {

    protected LinearLayout root;
    protected CordovaWebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cordova's DroidGap uses a keyboard-detecting LinearLayout subclass here and also applies
        // its configuration.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        setContentView(root);
    }

    public void init() {
        appView = new CordovaWebView(this);
        appView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        appView.getSettings().setJavaScriptEnabled(true);
        appView.setWebViewClient(new CordovaWebViewClient(this, appView));
        appView.setWebChromeClient(new CordovaChromeClient(this, appView));
        root.addView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }
}
