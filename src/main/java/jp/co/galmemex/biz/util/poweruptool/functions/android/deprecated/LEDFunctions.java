package jp.co.galmemex.biz.util.poweruptool.functions.android.deprecated;

import android.content.Context;

/**
 * Registered by MainService; it offers no invocable function yet.
 */
public class LEDFunctions {

    public LEDFunctions(Context context) {
    }
}
