/*
 * Captures four scanner read settings (read mode, read time, maximum unique reads and
 * multiple-read reset time) and writes them back later. ScanController calls save on its first
 * start and restore on stop, so a scan can change these settings only temporarily.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.scan;

import android.util.Log;

import com.ralvotec.scannersdk.AllSettings;
import com.ralvotec.scannersdk.PropertyID;

import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.MainService;

/**
 * バーコードの読み取り設定を元に戻すためのオブジェクト
 */
public class ScanOptionRestorer {

    private int mReadMode = 0;
    private int mReadTime = 0;
    private int mMaxUniqueRead = 20;
    private int mMultipleReadResetTime = 1;

    /**
     * Instances come only from save, which overwrites all four field defaults.
     */
    private ScanOptionRestorer() {
    }

    public static ScanOptionRestorer save() {
        ScanOptionRestorer restorer = new ScanOptionRestorer();
        AllSettings settings = new AllSettings();
        restorer.mReadMode = settings.getValue(PropertyID.READ_MODE);
        restorer.mReadTime = settings.getValue(PropertyID.READ_TIME);
        restorer.mMaxUniqueRead =  settings.getValue(PropertyID.MAX_UNIQUE_READ);
        restorer.mMultipleReadResetTime = settings.getValue(PropertyID.MULTIPLE_READ_RESET_TIME);
        return restorer;
    }

    public void restore() {
        AllSettings settings = new AllSettings();
        // 保存した設定値に戻す
        trySetValue(settings, PropertyID.READ_MODE, mReadMode);
        trySetValue(settings, PropertyID.READ_TIME, mReadTime);
        trySetValue(settings, PropertyID.MAX_UNIQUE_READ, mMaxUniqueRead);
        trySetValue(settings, PropertyID.MULTIPLE_READ_RESET_TIME, mMultipleReadResetTime);
    }

    /**
     * Writes a value only when the property's type is 1, the integer type according to the log
     * text. An out-of-range value is still written after a warning. Each failure is only logged,
     * so one failed key does not stop restore from trying the rest.
     */
    private void trySetValue(AllSettings settings, final int valueKey, final int value) {
        // データ型を調べる
        int type = settings.getPropertyType(valueKey);
        if (type != 1) {
            Log.e(MainService.TAG, "ScanOptionRestorer : settings.setValue failed(" + valueKey +
                    ") - not integer type");
            return;
        }

        // 設定可能な範囲内かチェックする
        int max = settings.getPropertyMax(valueKey);
        int min = settings.getPropertyMin(valueKey);
        if (value < min || value > max) {
            Log.w(MainService.TAG, "ScanOptionRestorer : settings.setValue warning(" + valueKey +
                    ") - out of range : min=" + min + ", max=" + max + ", value=" + value);
        }

        // パラメータ設定を行う
        int ret = settings.setValue(valueKey, value);
        if (ret != 0) {
            Log.e(MainService.TAG, "ScanOptionRestorer : settings.setValue failed(" + valueKey +
                    ") ecode=" + ret);
        }
    }

}
