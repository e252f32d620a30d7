/*
 * Launch activity that shows a splash screen and then opens the app's web content. If Google Play
 * services is available, it uses a cached or newly obtained messaging registration id and opens
 * the login page with that id as the push token. If not, a background task asks the API gateway
 * for the app's settings and chooses the start URL from them. Links in the page are routed to
 * mail, the browser, the dialer, the in-app NativeWebview or the same view. The splash screen is
 * hidden once the first page reports full progress.
 */
package com.melvovio.contentapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import be.cymetix.mymoment.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melvovio.contentapp.plugins.VideoPlayer;
import com.melvovio.tcanalytics.TCAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Uses the same layout as NativeWebview and hides that layout's navigation bar in setupWebview.
 */
public class Splash extends Activity {

    WebView webview;
    /**
     * Set by DownloadTask; if the request or parsing fails it is returned as it stands, which at
     * first is empty.
     */
    private String url = "";
    private String subdomain = "";
    /**
     * Created in onCreate when Play services is present, or created on demand by the registration
     * task.
     */
    private GoogleCloudMessaging gcm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.webview);
        super.onCreate(savedInstanceState);

        // Stays visible until the page's progress reaches 100 in the chrome client set up in
        // setupWebview.
        findViewById(R.id.splash).setVisibility(View.VISIBLE);
        log();


        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            String regid = getRegistrationId();

            // An empty id means nothing is stored or it was stored under a different app version,
            // so a new one is requested and the page loads only after that finishes.
            if (regid == null || regid.length() == 0) {
                registerInBackground();
            } else {
                setupWebview("http://clients.example/app/src/login?platform=android&pushtoken=" + regid);
            }
        } else {
            // Without Play services there is no push token, so the start URL comes from the
            // gateway's app settings.
            new DownloadTask().execute();
        }
    }

    /**
     * Keys in the preferences file returned by getGcmPreferences.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    private void registerInBackground() {
        // gcm.register does blocking network work, so it runs off the UI thread; onPostExecute
        // then runs on the UI thread, where the WebView can be set up.
        new AsyncTask<Void, Void, Void>() {
            private String regid = "";

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(Splash.this);
                    }

                    // The sender id is this constant followed by any "projectids" value stored in
                    // the same preferences file, which defaults to nothing.
                    String projectnumber = PROJECT_NUMBER + getGcmPreferences(Splash.this).getString("projectids", "");

                    regid = gcm.register(projectnumber);
                    // Stored together with the current version code, so getRegistrationId drops it
                    // after an app update.
                    storeRegistrationId(regid);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void msg) {
                // Runs even when registration threw, in which case regid is still empty and the
                // login URL carries an empty token.
                setupWebview("http://clients.example/app/src/login?platform=android&pushtoken=" + regid);
            }
        }.execute(null, null, null);
    }

    /**
     * The "logged" flag in the "tca" preferences makes the start event log only once per install.
     */
    public void log() {
        SharedPreferences pref = getSharedPreferences("tca", MODE_PRIVATE);
        boolean logged = pref.getBoolean("logged", false);
        if (!logged) {
            TCAnalytics.log(this, "App started", "");
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("logged", true);
            edit.commit();
        }
    }

    /**
     * "0" leaves the orientation to the system, "1" locks portrait and "2" locks landscape; any
     * other value leaves the orientation unchanged.
     */
    private void setRotation(String type) {
        if (type.equals("0"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else if (type.equals("1"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (type.equals("2"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void setupWebview(String url) {
        // The shared layout's navigation bar belongs to NativeWebview and is not used here.
        findViewById(R.id.webnavigation).setVisibility(View.GONE);

        webview = (WebView) findViewById(R.id.wv);

        // With the wide viewport off, pages are laid out at the view's own width.
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Exposes play(url) to page script as "videoplayer" only from API 17 on, where the
        // annotation limits script to the marked method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webview.addJavascriptInterface(new JavascriptInterface(), "videoplayer");

        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setPluginsEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        WebSettings ws = webview.getSettings();
        ws.setUserAgentString(getString(R.string.user_agent));

        webview.setWebViewClient(new MyWebViewClient());

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ProgressBar progress = (ProgressBar) findViewById(R.id.progress);

                progress.setProgress(newProgress);

                if (newProgress != 100)
                    progress.setVisibility(ProgressBar.VISIBLE);
                // Any page reaching 100 hides the splash; hiding an already hidden view has no
                // effect.
                if (newProgress == 100) {
                    progress.setVisibility(ProgressBar.GONE);
                    findViewById(R.id.splash).setVisibility(View.GONE);
                }
            }
        });


        // Focus requests on touch down and up give the WebView focus, so text inputs in the page
        // can bring up the keyboard. Returning false lets the WebView still handle the touch.
        webview.requestFocus(View.FOCUS_DOWN);
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        Log.d("Content Url", url);
        webview.loadUrl(url);

    }

    @Override
    public void onBackPressed() {
        // webview is null until setupWebview runs, for example while registration or the gateway
        // request is still pending; in that case back goes straight to the exit prompt.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            // Leaving the WebView's history asks for confirmation; only "Yes" finishes the
            // activity, and "No" just closes the dialog.
            new AlertDialog.Builder(this)
                    .setMessage("Do you want to exit the app?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();

        }
    }

    private void storeRegistrationId(String regId) {
        SharedPreferences prefs = getGcmPreferences(this);
        int appVersion = getAppVersion(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }


    private String getRegistrationId() {
        SharedPreferences prefs = getGcmPreferences(this);
        // The empty default makes "no stored id" and "empty id" look the same.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.length() == 0) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Integer.MIN_VALUE, the default when no version was stored, never matches a real version
        // code, so such an entry is always treated as out of date.
        int currentVersion = getAppVersion(this);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        // Class.toString() prefixes the name with "class ", so the file is named after this class;
        // registration data and "projectids" share it.
        return context.getSharedPreferences(Splash.class.toString(), MODE_PRIVATE);
    }


    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package always exists, so this failure is wrapped as unchecked and not
            // handled.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS, including one the user could fix, takes the gateway path
        // in onCreate.
        return resultCode == ConnectionResult.SUCCESS;
    }

    private class DownloadTask extends AsyncTask<Void, Void, String> {

        /**
         * Sends the app id resource and this package name to the gateway's getApp call, then reads
         * only the first entry of the returned "app" array.
         */
        protected String doInBackground(Void... values) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("appid", getString(R.string.app_id)));
                params.add(new BasicNameValuePair("bundleid", getPackageName()));

                String json = Internet.request("getApp", params);
                // An empty response makes the JSON constructor throw, so the catch below leaves
                // url unchanged.
                JSONObject curApp = (new JSONObject(json)).getJSONArray("app").getJSONObject(0);
                subdomain = curApp.getString("subdomain");
                String contenturl = null;
                if (curApp.has("contenturl")) {
                    contenturl = curApp.getString("contenturl");
                }

                String apptype = curApp.getString("apptype");
                String blankurl = curApp.getString("blankurl");

                // Optional; without it the orientation is left as it is.
                if (curApp.has("rotationviewmode"))
                    setRotation(curApp.getString("rotationviewmode"));

                // Any type other than "Content Flavor" uses the subdomain's mobile host, or
                // blankurl when the subdomain is empty. "Content Flavor" uses contenturl, which is
                // null when the key is absent.
                if (!apptype.equals("Content Flavor")) {
                    if (subdomain.length() > 0)
                        url = "http://" + subdomain + ".m.mobile.example";
                    else
                        url = blankurl;

                } else {
                    url = contenturl;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return url;
        }

        /**
         * Runs on the UI thread with whatever doInBackground returned, including an empty or null
         * URL after a failure.
         */
        protected void onPostExecute(String result) {
            setupWebview(result);
            super.onPostExecute(result);
        }
    }

    private class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void play(String url) {
            try {
                VideoPlayer.playVideo(Splash.this, url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only certificate errors and link routing differ from the default WebViewClient; the other
     * overrides just call the base methods.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse pages whose certificate could not be verified
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // true means the link was handed to another activity; only the last branch loads the
            // link in this view.
            boolean handled = true;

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
            } else if (url.contains("openwithnavigation")) {
                Intent intent = new Intent(Splash.this, NativeWebview.class);
                intent.putExtra("url", url);
                startActivity(intent);

            } else if (url.startsWith("tel:")) {
                Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(in);
            } else {
                // Loading the link in this view keeps it in the WebView history that onBackPressed
                // walks back through.
                view.loadUrl(url);
                handled = false;
            }
            return handled;
        }
    }
}
