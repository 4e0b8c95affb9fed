package jp.co.galmemex.biz.util.poweruptool.functions.android.deprecated;

/**
 * Registered by MainService; it offers no invocable function yet.
 */
public class InputModeFunctions {
}
