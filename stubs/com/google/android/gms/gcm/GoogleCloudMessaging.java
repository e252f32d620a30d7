// Stand-in for Google Cloud Messaging (a push server and device service, not served): register()
// gives a registration id derived from the app and the sender ids instead of asking the push server.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Never contacts a server or throws here, unlike the real register, which throws IOException
     * when registration fails.
     */
    public String register(String... senderIds) throws IOException {
        String key = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
        return Integer.toHexString(key.hashCode());
    }
}
