/*
 * Implements a small call protocol over a raw Binder: a client first sends a handshake carrying
 * its own event binder and gets the service name back, then calls functions by name with a JSON
 * array of arguments and gets JSON text back. Calls are resolved by reflection over the @Invocable
 * methods of the objects in the FunctionStore and run, through Caller, on one of two handler
 * threads that the stub owns, while the binder thread waits for the result. Events go the other
 * way through postEvent, as one-way transactions to the stored receiver. After dispose has stopped
 * both threads, Caller can no longer post, so later calls fail.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Caller;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.Disposable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

/**
 * The binder that a bound service returns from onBind. A client handshakes with its event
 * receiver, then calls the @Invocable methods of the stored function objects by name.
 *
 * <p>Each reply starts as Parcel.writeNoException() writes it; a client reads it with
 * readException(), which throws IllegalArgumentException for an unknown name or arguments that
 * don't fit, and IllegalStateException for a function that failed.
 */
public class ExternalServiceStub extends Binder {

    /**
     * data: the client's event receiver (a binder). reply: the service name.
     */
    public static final int TRANSACTION_HANDSHAKE = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * data: the function name, then its arguments as a JSON array. reply: the result as JSON
     * text, null for void or null.
     */
    public static final int TRANSACTION_INVOKE = IBinder.FIRST_CALL_TRANSACTION + 1;
    /**
     * Sent one way to the client's event receiver. data: the event name, then its data.
     */
    public static final int TRANSACTION_EVENT = IBinder.FIRST_CALL_TRANSACTION + 2;

    private static final String TAG = "ExternalServiceStub";

    private final Context mContext;
    private final String mServiceName;
    private final OnHandshakingListener mOnHandshakingListener;
    private final FunctionStore mFunctionStore = new FunctionStore();
    /**
     * Two loopers, so a method marked SubWorker can block while calls on the worker thread keep
     * running.
     */
    private final HandlerThread mWorkerThread = new HandlerThread(TAG + ".Worker");
    private final HandlerThread mSubWorkerThread = new HandlerThread(TAG + ".SubWorker");
    private final Handler mWorkerHandler;
    private final Handler mSubWorkerHandler;
    /**
     * volatile because handshake writes it on a binder thread while postEvent and dispose read or
     * clear it from other threads.
     */
    private volatile IBinder mEventReceiver;

    private ExternalServiceStub(Builder builder) {
        mContext = builder.mContext;
        mServiceName = builder.mServiceName;
        mOnHandshakingListener = builder.mOnHandshakingListener;
        // The threads are started before getLooper, which returns null for a thread that is not
        // alive.
        mWorkerThread.start();
        mSubWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mSubWorkerHandler = new Handler(mSubWorkerThread.getLooper());
    }

    public Context getContext() {
        return mContext;
    }

    public Looper getWorkerThreadLooper() {
        return mWorkerThread.getLooper();
    }

    public FunctionStore getFunctionStore() {
        return mFunctionStore;
    }

    /**
     * Sends the event to the client that handshook; before a handshake it is dropped.
     */
    public void postEvent(EventInfo info) {
        // Copied to a local, so a dispose that clears the field between the check and the transact
        // can't make it null here.
        IBinder receiver = mEventReceiver;
        if (receiver == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeString(info.getName());
            data.writeString(info.getData());
            // With FLAG_ONEWAY and a null reply the call doesn't wait for the client; a dead
            // client shows up as a RemoteException that is only logged.
            receiver.transact(TRANSACTION_EVENT, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            Log.w(TAG, "postEvent failed: " + info.getName(), e);
        } finally {
            data.recycle();
        }
    }

    /**
     * Disposes the stored Disposable objects on the worker thread, then ends the stub's threads.
     */
    public void dispose() {
        try {
            // Posted to the worker queue and waited for, so each dispose runs after any worker
            // task already queued; an exception from one dispose ends the loop and is logged
            // below, and the threads are stopped regardless.
            Caller.call(mWorkerHandler, () -> {
                for (Object function : mFunctionStore.mFunctions) {
                    if (function instanceof Disposable) {
                        ((Disposable) function).dispose();
                    }
                }
                return null;
            });
        } catch (Exception e) {
            Log.e(TAG, "dispose failed", e);
        }
        mEventReceiver = null;
        // After quitSafely, posting fails, so Caller throws IllegalStateException for any call
        // made after dispose.
        mSubWorkerThread.quitSafely();
        mWorkerThread.quitSafely();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Other codes fall through to Binder's default handling, which answers the standard system
        // transactions.
        if (code != TRANSACTION_HANDSHAKE && code != TRANSACTION_INVOKE) {
            return super.onTransact(code, data, reply, flags);
        }
        String result;
        try {
            if (code == TRANSACTION_HANDSHAKE) {
                result = handshake(data.readStrongBinder());
            } else {
                result = invoke(data.readString(), data.readString());
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "refused: " + e.getMessage());
            reply.writeException(e);
            return true;
        } catch (Exception e) {
            // A reflected method's own exception arrives wrapped in InvocationTargetException,
            // which is not caught as a refusal, so even an IllegalArgumentException thrown inside
            // a function reaches the client as IllegalStateException carrying the cause's text.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e(TAG, "transaction " + code + " failed", cause);
            reply.writeException(new IllegalStateException(String.valueOf(cause)));
            return true;
        }
        // The no-exception header must come before the string, matching the client's readException
        // followed by readString.
        reply.writeNoException();
        reply.writeString(result);
        return true;
    }

    private String handshake(IBinder eventReceiver) throws Exception {
        // Stored before the listener runs, so events the listener posts already reach this client;
        // a later handshake replaces the receiver, so only the latest client gets events.
        mEventReceiver = eventReceiver;
        if (mOnHandshakingListener != null) {
            // The binder thread waits until the listener has finished, so the client gets its
            // reply only after that setup.
            Caller.call(mWorkerHandler, () -> {
                mOnHandshakingListener.onHandshaking();
                return null;
            });
        }
        return mServiceName;
    }

    private String invoke(String name, String arguments) throws Exception {
        JSONArray args;
        try {
            // A null argument string counts as no arguments; text that is not a JSON array is a
            // refusal.
            args = new JSONArray(arguments == null ? "[]" : arguments);
        } catch (JSONException e) {
            throw new IllegalArgumentException("arguments are not a JSON array: " + arguments);
        }
        // Objects are searched in the order they were added, and the first @Invocable public
        // method with the name is used even when its parameters don't fit, so other overloads of
        // the same name are never tried.
        for (Object function : mFunctionStore.mFunctions) {
            for (Method method : function.getClass().getMethods()) {
                Invocable invocable = method.getAnnotation(Invocable.class);
                if (invocable == null || !method.getName().equals(name)) {
                    continue;
                }
                Object[] values = toParameters(name, method.getParameterTypes(), args);
                Handler handler = invocable.thread() == InvokingThread.SubWorker
                        ? mSubWorkerHandler : mWorkerHandler;
                // The binder thread blocks here until the handler thread has run the method, so a
                // Worker method also waits behind any earlier worker task.
                Object result = Caller.call(handler, () -> method.invoke(function, values));
                if (result == null) {
                    return null;
                }
                // A String is quoted as a JSON string literal, so "a" is sent with its quotes;
                // other results go through JSONObject.wrap, so true becomes true, 42 becomes 42
                // and a collection becomes a JSON array.
                return result instanceof String
                        ? JSONObject.quote((String) result) : JSONObject.wrap(result).toString();
            }
        }
        throw new IllegalArgumentException("unknown function: " + name);
    }

    private static Object[] toParameters(String name, Class<?>[] types, JSONArray args) {
        // The count must match exactly: for a two-parameter method, both [1] and [1,2,3] are
        // refused.
        if (types.length != args.length()) {
            throw new IllegalArgumentException(name + " takes " + types.length
                    + " arguments, not " + args.length());
        }
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                // int and boolean use JSONArray's coercion, so for int both 5 and "5" are accepted
                // and 5.7 becomes 5, while "one" for an int or 2 for a boolean throws
                // JSONException and is refused.
                if (types[i] == int.class) {
                    values[i] = args.getInt(i);
                } else if (types[i] == boolean.class) {
                    values[i] = args.getBoolean(i);
                } else {
                    // Other parameter types take the parsed JSON value without conversion, so a
                    // String parameter accepts only a JSON string and anything else fails the
                    // cast.
                    values[i] = types[i].cast(args.get(i));
                }
            }
        } catch (JSONException | ClassCastException e) {
            throw new IllegalArgumentException(name + ": arguments don't fit " + args);
        }
        return values;
    }

    /**
     * The function objects whose @Invocable methods clients may call.
     */
    public static class FunctionStore {

        /**
         * Copy-on-write, so invoke and dispose can iterate on binder or worker threads while add
         * runs on another thread without a ConcurrentModificationException.
         */
        private final List<Object> mFunctions = new CopyOnWriteArrayList<>();

        public FunctionStore add(Object function) {
            mFunctions.add(function);
            return this;
        }
    }

    public static class Builder {

        private final Context mContext;
        private String mServiceName;
        private OnHandshakingListener mOnHandshakingListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setServiceName(String serviceName) {
            mServiceName = serviceName;
            return this;
        }

        public Builder setOnHandshakingListener(OnHandshakingListener listener) {
            mOnHandshakingListener = listener;
            return this;
        }

        /**
         * Each build starts two new threads, which stay alive until dispose.
         */
        public ExternalServiceStub build() {
            return new ExternalServiceStub(this);
        }
    }
}
