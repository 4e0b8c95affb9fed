package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;

/**
 * Registered by MainService; it offers no invocable function yet.
 */
public class VibrateFunctions {

    public VibrateFunctions(Context context) {
    }
}
