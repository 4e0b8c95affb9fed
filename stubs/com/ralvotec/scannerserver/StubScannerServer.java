/*
 * Stand-in for the device's scanner server (a device: not rebuilt), for the example client and the
 * tests only. It holds the properties of PropertyID, the registered clients, the barcode in view
 * (which a read takes away, as the operator does after the beep) and the last read; install()
 * registers it with Robolectric where Android would find the real one. A decode with nothing in
 * view waits for decodeWindowMs, as a scanner's engine does, then times out; the settings that it
 * holds don't change how it reads.
 */
package com.ralvotec.scannerserver;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.ralvotec.scannersdk.BarcodeData;
import com.ralvotec.scannersdk.PropertyID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class StubScannerServer extends IAIDLService.Stub {

    private static final String PACKAGE = "com.ralvotec.scannerserver";
    private static final int UNKNOWN_ID = -1;
    private static final int WRONG_TYPE = -2;

    /** One row of the Property table. */
    static final class Property {
        final int type;
        final Object defaultValue;
        final int min;
        final int max;
        Object value;

        Property(int type, Object defaultValue, int min, int max) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }
    }

    /** The properties by id, shared with StubPropertyProvider; install() lays them anew. */
    static final Map<Integer, Property> PROPERTIES = new ConcurrentHashMap<>();

    private final List<IAIDLeventCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final AtomicInteger mRegistrations = new AtomicInteger();
    private final Map<Integer, Integer> mDirect = new ConcurrentHashMap<>();
    private final AtomicReference<BarcodeData> mInView = new AtomicReference<>();
    private final Timer mTimer = new Timer("StubScannerServer.decode", true);
    /** The decode that waits for a barcode, guarded by this. */
    private TimerTask mDecoding;
    /** How long a decode waits for a barcode to come into view before it times out. */
    public volatile long decodeWindowMs = 3000;
    private volatile BarcodeDataParcel lastRead;
    public volatile boolean forceOriginal;

    /**
     * Registers a new server for BarcodeManager's bind intent and its Property table at the
     * provider's authority. As on a device, unbinding tells the client nothing.
     */
    public static StubScannerServer install() {
        PROPERTIES.clear();
        for (int id : new int[] { PropertyID.NOTIFICATION_VIBRATOR_1,
                PropertyID.NOTIFICATION_BUZZER_1, PropertyID.NOTIFICATION_VIBRATOR_2, PropertyID.NOTIFICATION_BUZZER_2,
                PropertyID.EAN13_ENABLE, PropertyID.EAN8_ENABLE, PropertyID.COMPOSITE_LINK_FLAG }) {
            PROPERTIES.put(id, new Property(1, 1, 0, 1));
        }
        for (int id : new int[] { PropertyID.UPCA_EXT_ENABLE, PropertyID.EAN13_ENABLE_ISBN,
                PropertyID.POSTAL_ENABLE, PropertyID.DOTCODE_ENABLE, PropertyID.OCR_A }) {
            PROPERTIES.put(id, new Property(1, 0, 0, 1));
        }
        for (int id : new int[] { PropertyID.OCR_TEMPLATE_1, PropertyID.OCR_TEMPLATE_2,
                PropertyID.OCR_TEMPLATE_3 }) {
            PROPERTIES.put(id, new Property(2, "", 0, 0));
        }
        PROPERTIES.put(PropertyID.READ_MODE, new Property(1, 0, 0, 2));
        PROPERTIES.put(PropertyID.READ_TIME, new Property(1, 50, 0, 255));
        PROPERTIES.put(PropertyID.MAX_UNIQUE_READ, new Property(1, 20, 1, 200));
        PROPERTIES.put(PropertyID.MULTIPLE_READ_RESET_TIME, new Property(1, 1, 1, 999));

        StubScannerServer server = new StubScannerServer();
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(application);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.remote.service.ADDITION").setPackage(PACKAGE),
                new ComponentName(PACKAGE, StubScannerServer.class.getName()), server);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        Robolectric.setupContentProvider(StubPropertyProvider.class, PACKAGE);
        return server;
    }

    /** How many times a client has registered, to tell when a new connection is up. */
    public int registrations() {
        return mRegistrations.get();
    }

    /** How many clients are registered now. */
    public int clients() {
        return mCallbacks.size();
    }

    /** The operator holds this barcode in view until the scanner reads it. */
    public void show(int codeId, String data) {
        mInView.set(new BarcodeData(data, codeId, data.getBytes()));
    }

    /**
     * The operator pulls the trigger once a client has registered more than the given number of
     * times (10 s at most), unless the scanner has already read the barcode in view.
     */
    public void pullTrigger(int registrationsBefore) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (registrations() <= registrationsBefore && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        synchronized (this) {
            if (mInView.get() != null) {
                decode();
            }
        }
    }

    /**
     * Reads the barcode in view, which the operator then takes away, or waits for one to come into
     * view until decodeWindowMs has passed. One decode at a time, as the scanner has one engine.
     */
    private synchronized void decode() throws RemoteException {
        for (IAIDLeventCallback callback : mCallbacks) {
            callback.onStart();
        }
        endDecoding();
        BarcodeData barcode = mInView.getAndSet(null);
        if (barcode == null) {
            mDecoding = new TimerTask() {
                @Override
                public void run() {
                    timeout(this);
                }
            };
            mTimer.schedule(mDecoding, decodeWindowMs);
            return;
        }
        String data = new String(barcode.getRawData());
        lastRead = new BarcodeDataParcel(data, barcode.getCodeID(), barcode.getRawData());
        for (IAIDLeventCallback callback : mCallbacks) {
            callback.onReadData(data, barcode.getCodeID(), barcode.getRawData());
        }
    }

    private synchronized void timeout(TimerTask decoding) {
        if (mDecoding != decoding) {
            return;
        }
        mDecoding = null;
        try {
            for (IAIDLeventCallback callback : mCallbacks) {
                callback.onTimeout();
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void endDecoding() {
        if (mDecoding != null) {
            mDecoding.cancel();
            mDecoding = null;
        }
    }

    private void stop() throws RemoteException {
        endDecoding();
        for (IAIDLeventCallback callback : mCallbacks) {
            callback.onStop();
        }
    }

    @Override
    public void Init() {
    }

    @Override
    public void Deinit() {
    }

    @Override
    public void registerClient(IAIDLeventCallback callback) {
        mCallbacks.add(callback);
        mRegistrations.incrementAndGet();
    }

    @Override
    public void unregisterClient(IAIDLeventCallback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void StartDecode() throws RemoteException {
        decode();
    }

    @Override
    public void StopDecode() throws RemoteException {
        stop();
    }

    @Override
    public void StartTriger() throws RemoteException {
        decode();
    }

    @Override
    public void StopTriger() throws RemoteException {
        stop();
    }

    @Override
    public void takeSnapshot(int x, int y, int width, int height) throws RemoteException {
        byte[] blank = new byte[width * height];
        Arrays.fill(blank, (byte) 0xff);
        for (IAIDLeventCallback callback : mCallbacks) {
            callback.onImgBuffer(blank, 0);
        }
    }

    @Override
    public BarcodeDataParcel getBarcodeDataEx() {
        return lastRead;
    }

    @Override
    public Map getMap() {
        Map<Integer, Object> map = new HashMap<>();
        for (Map.Entry<Integer, Property> entry : PROPERTIES.entrySet()) {
            map.put(entry.getKey(), entry.getValue().value);
        }
        return map;
    }

    @Override
    public int setproperty(int id, int value) {
        return set(id, 1, value);
    }

    @Override
    public int setpropertyStr(int id, String value) {
        return set(id, 2, value);
    }

    static int set(int id, int type, Object value) {
        Property property = PROPERTIES.get(id);
        if (property == null) {
            return UNKNOWN_ID;
        }
        if (property.type != type) {
            return WRONG_TYPE;
        }
        property.value = value;
        return 0;
    }

    @Override
    public void setproperty_directly(int id, int value) {
        mDirect.put(id, value);
    }

    @Override
    public int getproperty_directly(int id) {
        return mDirect.getOrDefault(id, 0);
    }

    @Override
    public void force_original(boolean enable) {
        forceOriginal = enable;
    }
}
