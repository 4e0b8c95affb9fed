package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;
import jp.co.galmemex.biz.util.poweruptool.BuildConfig;

/**
 * A client app's side: binds MainService as Android would, handshakes with this object as its
 * event receiver, calls functions by name and keeps the events that arrive.
 */
public class ServiceClient extends Binder {

    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Intent mIntent = new Intent().setClassName(BuildConfig.APPLICATION_ID,
            MainService.class.getName());
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ServiceController<MainService> mController;
    private IBinder mService;

    /** Binds on the main thread, as Android does, and handshakes; returns the service name. */
    public String bind() throws Exception {
        mService = Caller.call(mMain, () -> {
            mController = Robolectric.buildService(MainService.class, mIntent).create();
            return mController.get().onBind(mIntent);
        });
        Parcel data = Parcel.obtain();
        data.writeStrongBinder(this);
        return transact(ExternalServiceStub.TRANSACTION_HANDSHAKE, data);
    }

    public void unbind() throws Exception {
        Caller.call(mMain, () -> mController.unbind().destroy());
    }

    /** Calls the function with its arguments; returns the reply, or throws the service's error. */
    public String call(String name, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeString(name);
        data.writeString(new JSONArray(Arrays.asList(args)).toString());
        return transact(ExternalServiceStub.TRANSACTION_INVOKE, data);
    }

    private String transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            mService.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** An event: "name data". */
    protected void onEvent(String event) {
        events.add(event);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != ExternalServiceStub.TRANSACTION_EVENT) {
            return super.onTransact(code, data, reply, flags);
        }
        onEvent(data.readString() + " " + data.readString());
        return true;
    }
}
