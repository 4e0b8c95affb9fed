/*
 * Android bound service that exposes device functions to a client through an External Service
 * Protocol Stack stub. onBind creates the stub and returns it as the binder. The stub later calls
 * onHandshaking on this service, which fills the stub's function store with the function objects.
 * onUnbind disposes the stub. Because onHandshaking dereferences mStub, it relies on onBind having
 * run first and on onUnbind not having cleared it yet. The scan functions receive the same stub so
 * they can use its worker looper and post events through it.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.OnHandshakingListener;
import jp.co.galmemex.biz.util.poweruptool.functions.android.PowerFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.SoundFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.VersionInfoFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.VibrateFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.WifiFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.deprecated.InputModeFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.deprecated.LEDFunctions;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions.NotificationFunctions;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions.PowerControlFunctions;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions.ScanFunctions;
import jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions.UserDefineKeyFunctions;

public class MainService extends Service implements OnHandshakingListener {


    private final Object mMutex = new Object();	/** 同期のためのロックオブジェクト */

    /**
     * External Service Protocol Stackのスタブを格納するインスタンス
     */
    private ExternalServiceStub mStub;

    /**
     * ログ用のタグ
     */
    public static final String TAG = "DeviceControl_Extension";

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");

        // Each bind builds a new stub and overwrites the field. The stub is named after this
        // class's fully qualified name, and this service is registered as its handshake listener.
        mStub = new ExternalServiceStub.Builder(this)
                .setServiceName(MainService.class.getName())
                .setOnHandshakingListener(this)
                .build();

        return mStub;
    }

    @Override
    public void onHandshaking() {
        // Two add chains fill the same function store: the shared Android functions go in first,
        // then the device-specific ones from this package.
        mStub.getFunctionStore()
                //@formatter:off
                .add(new VersionInfoFunctions(this))
                .add(new WifiFunctions(this))
                .add(new SoundFunctions(this))
                .add(new VibrateFunctions(this))
                .add(new PowerFunctions(this))
                .add(new LEDFunctions(this))
                .add(new InputModeFunctions())
                //@formatter:on
                ;
        // ScanFunctions builds its ScanController during construction, and that constructor
        // initializes the barcode manager, so the scanner is set up at handshake time rather than
        // at bind time.
        mStub.getFunctionStore()
                .add(new PowerControlFunctions())
                .add(new NotificationFunctions())
                .add(new UserDefineKeyFunctions())
                .add(new ScanFunctions(this.mStub));
    }

    /**
     * アンバインドされた時に、Service側のState Machineを破棄する。
     */
    /*
     * (非 Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");

        if (null != mStub) {
            mStub.dispose();
            mStub = null;
        }

        return super.onUnbind(intent);
    }

    private AtomicBoolean m_scanExe = new AtomicBoolean(false);
    public boolean m_isScanning = false;

}
