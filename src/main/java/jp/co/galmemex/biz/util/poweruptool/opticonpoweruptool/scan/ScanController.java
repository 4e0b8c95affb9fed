package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.scan;

import android.content.Context;
import android.util.Log;

import com.ralvotec.scannersdk.AllSettings;
import com.ralvotec.scannersdk.BarcodeData;
import com.ralvotec.scannersdk.BarcodeManager;
import com.ralvotec.scannersdk.EventListener;
import com.ralvotec.scannersdk.PropertyID;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.MainService;

/**
 * Wraps one BarcodeManager, with this object registered as its event listener for the controller's
 * whole lifetime, and forwards reads to one replaceable OnDataListener.
 */
public class ScanController implements Disposable, EventListener {

    /**
     * バーコード受信に関するリスナ
     */
    public interface OnDataListener {
        public void onData(ScanResult data);
    }

    private final Object mListenerMutex = new Object(); // ＊HHT対応＊
    /**
     * Guarded by mListenerMutex. Callbacks deliver while holding the lock, so setOnDataListener
     * from another thread waits until a delivery finishes.
     */
    private OnDataListener mListener = null;
    /**
     * Non-null only between start() and stop(); holds the settings to put back.
     */
    private ScanOptionRestorer mSavedOptions = null;

    private final ExternalServiceStub mStub;
    private final Context mContext;
    private final BarcodeManager mBarcodeManager;

    public ScanController(ExternalServiceStub stub) {
        mStub = stub;
        mContext = mStub.getContext();
        mBarcodeManager = new BarcodeManager(mContext);
        mBarcodeManager.addListener(this);
        mBarcodeManager.init();
    }

    @Override
    public void dispose() {
        // Stops first so the saved settings are restored before the manager is released.
        stop();
        mBarcodeManager.removeListener();
        mBarcodeManager.deinit();
    }

    @Override
    // Notify callback function after barcode read complete or read failure
    public void onReadData(BarcodeData data) {
        //#############################################
        // [Enter debug log at processing release]
        Log.d(MainService.TAG, "ScanController : onReadData");
        //#############################################

        ScanResult result;
        // This may be null when the data is rejected; the listener receives it either way.
        result = ScanResult.fromBarcodeData(data);

        synchronized (mListenerMutex) {
            if (mListener != null) {
                mListener.onData(result);
            }
        }
    }

    @Override
    // Notification callback function in case of execution timeout
    public void onTimeout() {
        // #############################################
        // [Enter debug log at processing release]
        Log.d(MainService.TAG, "ScanController : onTimeout");
        //#############################################

        synchronized (mListenerMutex) {
            if (mListener != null) {
                // Null tells the listener that the scan ended without data, which wakes a waiting
                // single scan.
                mListener.onData(null);
            }
        }
    }

    @Override
    // Notify callback function when barcode reader processing starts
    public void onStart() {
        //#############################################
        // [Enter debug log at processing release]
        Log.d(MainService.TAG, "ScanController : onStart");
        //#############################################
    }

    @Override
    // Notification callback function when barcode reader processing stops
    public void onStop() {
        //#############################################
        // [Enter debug log at processing release]
        Log.d(MainService.TAG, "ScanController : onStop");
        //#############################################

        synchronized (mListenerMutex) {
            if (mListener != null) {
                // Same null signal as onTimeout.
                mListener.onData(null);
            }
        }
    }

    @Override
    // Notification callback function after the connection is established by the device
    public void onConnect() {
        //#############################################
        // [Enter debug log at processing release]
        Log.d(MainService.TAG, "ScanController : onConnect");
        //#############################################
    }

    @Override
    // Notification callback function in case of device defective disconnection (disconnection due to power off etc)
    public void onDisconnect() {
        //#############################################
        // [Enter debug log at processing release]
        Log.d(MainService.TAG, "ScanController : onDisconnect");
        //#############################################

        synchronized (mListenerMutex) {
            if (mListener != null) {
                // Same null signal as onTimeout, so a disconnect also ends a waiting single scan.
                mListener.onData(null);
            }
        }
    }

    @Override
    // Image Data Callback Function After Scan Completion
    public void onImgBuffer(byte[] imageData, int type) {
        //#############################################
        // [Enter debug log at processing release]
        Log.d(MainService.TAG, "ScanController : onImgBuffer");
        //#############################################
    }

    public void setOnDataListener(OnDataListener listener) {
        synchronized (mListenerMutex) {
            mListener = listener;
        }
    }

    /**
     * バーコードスキャンを初期化する
     */
    public void retain() {
        Log.d(MainService.TAG, "ScanController : retain");

        // Tears down and re-registers so each scan starts from a freshly initialized manager with
        // this object as its listener.
        mBarcodeManager.removeListener();
        mBarcodeManager.deinit();
        mBarcodeManager.addListener(this);
        mBarcodeManager.init();
    }

    /**
     * バーコードスキャンを開始する
     */
    public void start() {
        // -1 takes the negative branch, so identical codes are not ignored.
        start(-1);
    }

    /**
     * バーコードスキャンを開始する
     *
     * @param sameInterval 同一コードとして無視する間隔(ms)。負の場合は無視しない、0の場合は同一コードの連続読み取り。
     */
    public void start(int sameInterval) {
        Log.d(MainService.TAG, "ScanController : start - sameInterval=" + sameInterval);

        // 停止時に元に戻すため現在の設定を保存する
        // A second start() before stop() keeps the originals saved by the first.
        if (mSavedOptions == null) {
            mSavedOptions = ScanOptionRestorer.save();
        }

        AllSettings settings = new AllSettings();

        trySetValue(settings, PropertyID.READ_TIME, 0);

        if (sameInterval < 0) {
            trySetValue(settings, PropertyID.READ_MODE, 0);
        } else if (sameInterval == 0) {
            trySetValue(settings, PropertyID.READ_MODE, 2);
            trySetValue(settings, PropertyID.MAX_UNIQUE_READ, 1);
            trySetValue(settings, PropertyID.MULTIPLE_READ_RESET_TIME, 999);
        } else {
            trySetValue(settings, PropertyID.READ_MODE, 2);
            trySetValue(settings, PropertyID.MAX_UNIQUE_READ, 200);
            // 間隔を10ms単位に換算し、1～999の範囲に収める
            int v = sameInterval / 10;
            // For example, 250 ms gives 25, 5 ms gives 0 and is raised to 1, and 20000 ms gives
            // 2000 and is capped at 999.
            if (v < 1) v = 1;
            if (v > 999) v = 999;
            trySetValue(settings, PropertyID.MULTIPLE_READ_RESET_TIME, v);
        }

        // バーコード読み取りを開始する
        mBarcodeManager.startDecode();
    }

    /**
     * バーコードスキャンを停止する
     */
    public void stop() {
        Log.d(MainService.TAG, "ScanController : stop");

        // The throw only creates a stack trace for the debug log; all of the stop work runs in the
        // catch block.
        try {
            // Throwing an exception here If you want to see the stack trace
            throw new RuntimeException("");
        } catch (RuntimeException e) {
            Log.d(MainService.TAG, "", e);

            // A failed stopDecode is logged, and the saved settings are still restored.
            try {
                mBarcodeManager.stopDecode();
            } catch (Exception e2) {
                Log.w("ScanController : stop - stopDecode failed", e2);
            }

            if (mSavedOptions != null) {
                mSavedOptions.restore();
                // Clearing the field means repeated stop() calls restore only once.
                mSavedOptions = null;
            }
        }
    }

    private void trySetValue(AllSettings settings, final int valueKey, final int value) {
        // Check type
        int type = settings.getPropertyType(valueKey);
        // Keys whose type is not 1 (logged as non-integer) are skipped entirely.
        if (type != 1) {
            Log.e(MainService.TAG, "ScanController : settings.setValue failed(" + valueKey +
                    ") - not integer type");
            return;
        }

        // Check if the value is out of the allowable range
        int max = settings.getPropertyMax(valueKey);
        int min = settings.getPropertyMin(valueKey);
        // Out-of-range values only produce a warning; the write is still attempted.
        if (value < min || value > max) {
            Log.w(MainService.TAG, "ScanController : settings.setValue warning(" + valueKey +
                    ") - out of range : min=" + min + ", max=" + max + ", value=" + value);
        }

        // Parameter setting
        int ret = settings.setValue(valueKey, value);
        // A nonzero result is logged only, and the remaining keys are still set.
        if (ret != 0) {
            Log.e(MainService.TAG, "ScanController : settings.setValue failed(" + valueKey +
                    ") ecode=" + ret);
        }
    }

}
