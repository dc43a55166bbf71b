/*
 * Wraps android.util.Log under one tag, with every call gated by a compile-time flag; since
 * DEBUG_ENABLE is false, the three methods log nothing.
 */
package com.valberio.chineseChess.utils;

import android.util.Log;

public class Debug {

    private static final boolean DEBUG_ENABLE = false;
    public static final String TAG = "xqwdroid";

    public static final void i(String msg) {
        if (DEBUG_ENABLE) {
            Log.i(TAG, msg);
        }
    }

    public static final void e(String msg) {
        if (DEBUG_ENABLE) {
            Log.e(TAG, msg);
        }
    }

    public static final void d(String msg) {
        if (DEBUG_ENABLE) {
            Log.d(TAG, msg);
        }
    }

}
