// Stand-in for the maker's TCAnalytics library (not served): records each event in the log.
package com.melvovio.tcanalytics;

import android.content.Context;
import android.util.Log;

public class TCAnalytics {

    public static void log(Context context, String event, String value) {
        Log.i("TCAnalytics", context.getPackageName() + ": " + event + " " + value);
    }
}
