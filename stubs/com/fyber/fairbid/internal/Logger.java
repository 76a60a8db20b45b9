// Stand-in for the mediation SDK's logger.
package com.fyber.fairbid.internal;

import android.util.Log;

public class Logger {
    public static void debug(String message) {
        Log.d("FairBid", message);
    }
}
