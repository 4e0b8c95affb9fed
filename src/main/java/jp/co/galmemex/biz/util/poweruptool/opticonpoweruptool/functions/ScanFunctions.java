/*
 * Turns client invocations into barcode scans on a ScanController built from the stub. A single
 * scan blocks its sub-worker thread and hands retain, listener and start to the stub's worker
 * looper through Caller.call. It then waits for the first result or the timeout, stops the
 * controller, and returns at most one barcode as a JSONArray. Continuous scanning instead posts
 * each barcode as a ReadBarcode event. mIsContinuousScanActive makes a single scan refuse to
 * start, or to stop the controller, while continuous mode runs.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions;

import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.MainService;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.scan.ScanController;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.scan.ScanResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanFunctions implements Disposable {

    /**
     * External Service Protocol Stackのスタブクラス
     */
    private final ExternalServiceStub mStub;
    private final ScanController mController;

    /**
     * 連続読み取り中か
     */
    private boolean mIsContinuousScanActive = false;

    /**
     * コンストラクタ
     *
     * @param stub External Service Protocol Stackのスタブクラス
     */
    public ScanFunctions(ExternalServiceStub stub) {
        super();
        mStub = stub;
        // The ScanController constructor registers itself as the barcode manager's listener and
        // initializes the manager, so one controller serves every scan of this object.
        mController = new ScanController(mStub);
    }

    /*
     * (non-Javadoc)
     * @see jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable#dispose()
     */
    @Override
    public void dispose() {
        mController.dispose();
    }

    /**
     * バーコードの読み取りを開始する。
     *
     * @param timeoutInMs 読み取りタイムアウト時間(ms)。 0以下の場合はデフォルトの時間となる。
     * @return 読み取ったバーコード情報のリスト。
     * タイムアウトが発生した場合は空のリスト。
     * 連続読み取り中は処理が行われずにnullを返す。
     */
    @Invocable(thread = InvokingThread.SubWorker)
    public JSONArray startScanBarcode(int timeoutInMs) {
        Log.d(MainService.TAG, "ScanFunctions : startScanBarcode begin");

        // Returning null rather than an empty array lets the caller tell a refused call from a
        // timed-out one.
        if (mIsContinuousScanActive) {
            return null;
        }

        if (timeoutInMs <= 0) {
            timeoutInMs = 7000;
        }

        // The result and the wake-up signal are shared between the listener and this waiting
        // thread. The listener keeps only the first non-null result. A null result, from a
        // timeout, stop or disconnect callback, still opens readEvent, which ends the wait early
        // with an empty array.
        AtomicReference<ScanResult> data = new AtomicReference<>();
        ConditionVariable readEvent = new ConditionVariable();

        // リスナを初期化する
        ScanController.OnDataListener listener = (ScanResult newData) -> {
            // 1件しか読み取らない
            data.compareAndSet(null, newData);
            // 待機状態から起こす
            readEvent.open();
        };

        Handler handler = new Handler(mStub.getWorkerThreadLooper());

        // 暗黙的なスキャン開始をする
        try {
            Caller.call(handler, () -> {
                mController.retain();
                mController.setOnDataListener(listener);
                mController.start();
                return null;
            });
        } catch (Exception e) {
            Log.e(MainService.TAG, "ScanFunctions : startScanBarcode failed.", e);
            // スキャン開始に失敗
            return null;
        }

        // タイムアウトの代入
        long timeout = System.currentTimeMillis() + timeoutInMs;

        // 読み取り待機。もしくはタイムアウトまで待機。
        while (true) {
            // Remaining time is recomputed on each pass. Example: a timeoutInMs of 0 becomes 7000,
            // so the first pass waits up to 7000 ms, and the loop ends when readEvent opens or the
            // deadline passes.
            long block = timeout - System.currentTimeMillis();
            // タイムアウトしたか
            if (block <= 0) {
                break;
            }
            // 読み取りが完了しているか
            if (readEvent.block(block)) {
                break;
            }
        }

        // 暗黙的なスキャン停止をする
        try {
            // The listener is cleared before stopping so later callbacks cannot reach this call's
            // readEvent. A continuous scan begun meanwhile owns the controller and keeps running.
            // A failure here discards any read data and returns null.
            Caller.call(handler, () -> {
                if (!mIsContinuousScanActive) {
                    mController.setOnDataListener(null);
                    mController.stop();
                }
                return null;
            });
        } catch (Exception e) {
            Log.e(MainService.TAG, "ScanFunctions : startScanBarcode failed.", e);
            // スキャン停止に失敗
            return null;
        }

        // 返却値の代入
        JSONArray ret = new JSONArray();
        // The array is empty when the wait ended by deadline or by a null callback; otherwise it
        // holds one element with the result's JSON object.
        if (data.get() != null) {
            // 読み取り成功
            ret.put(data.get().toJSON());
        }
        return ret;
    }

    /**
     * 連続読み取りを開始する
     */
    @Invocable
    public void startScanBarcodeContinuous(int scanInterval) {
        if (mIsContinuousScanActive) {
            return;
        }

        // The interval is counted in units of 100 ms, and negative input becomes 0. Example: 3
        // becomes 300 ms, which ScanController.start turns into a reset time of 30. An interval of
        // 0 selects repeated reading of the same code.
        int scanIntervalInMs = scanInterval >= 0 ? scanInterval * 100 : 0;

        mController.setOnDataListener((ScanResult data) -> {
            if (data == null) {
                return;
            }

            JSONObject json = data.toJSON();
            EventInfo info = new EventInfo("ReadBarcode", json.toString());
            // バーコード情報を通知する
            mStub.postEvent(info);
        });

        // The flag is set before the controller starts, so a single scan that is just finishing
        // sees it and leaves the controller running.
        mIsContinuousScanActive = true;

        mController.retain();
        mController.start(scanIntervalInMs);
    }

    /**
     * バーコードの読み取りを終了する。
     */
    @Invocable
    public void stopScanBarcode() {
        // Works in either mode. Because the listener is cleared first, a single scan that is still
        // waiting is no longer woken and runs until its deadline.
        mController.setOnDataListener(null);
        mController.stop();

        mIsContinuousScanActive = false;
    }

}
