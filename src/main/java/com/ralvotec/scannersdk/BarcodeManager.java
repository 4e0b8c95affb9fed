/*
 * Wraps a separate scanner service reached over AIDL. It forwards decode, trigger, snapshot and
 * property calls to the service and passes its callbacks to one EventListener. init() starts and
 * binds the service. On connection it calls Init, registers a callback stub, caches the service's
 * property map and fires onConnect. The context, service proxy, cursor and property map are
 * static, so every instance shares one connection and one cached map. The bulk property operations
 * write values through the service and then refresh that map, and deinit() undoes init() in
 * reverse order.
 */
package com.ralvotec.scannersdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.ralvotec.scannerserver.BarcodeDataParcel;
import com.ralvotec.scannerserver.IAIDLService;
import com.ralvotec.scannerserver.IAIDLeventCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeManager {

	private static final String TAG				= "BarcodeManager";

	private static final String mAUTHORITY		= "com.ralvotec.scannerserver";
	private static final String AUTHORITY		= "com.ralvotec.scannerserver";
	/**
	 * Both URIs are built from the same authority and path, so they name the same provider table;
	 * getCursor queries through the first and resetAllSymbologies through the second.
	 */
	public static final Uri mCONTENT_URI		= Uri.parse("content://"+mAUTHORITY+"/"+"Property");
	public static final Uri CONTENT_URI			= Uri.parse("content://" + AUTHORITY + "/" + "Property");
	/**
	 * Static and overwritten by every constructor, so the most recently constructed manager's
	 * context is the one the static helpers use.
	 */
	static Context mContext;
	ServiceConnection mServiceConnection;
	/**
	 * Shared by all instances; null before onServiceConnected and after deinit or a disconnect,
	 * and every remote call below checks it and silently does nothing while it is null.
	 */
	protected static IAIDLService mAIDLService; //AIDL인터페이스
	protected IAIDLeventCallback mAIDLeventCallback; //AIDL콜백인터페이스

	private static Cursor mCursor					= null;
	/**
	 * Property id to current value as reported by the service, holding either a String or a
	 * Number; null until updateMap succeeds.
	 */
	public static Map<Integer, Object> mMap			= null;
	/**
	 * Keyed by PropertyID field name; it is never cleared, so entries from earlier backups stay
	 * and are overwritten only when the same name is written again.
	 */
	private LinkedHashMap<String, String>mCurrentBackupMap = new LinkedHashMap<String, String> ();
	EventListener mEventListener;

	public BarcodeManager(Context context) {
		Log.d(TAG, "BarcodeManager Constructor");
		mContext = context;
		getCursor();
	}

	/**
	 * Queries lazily and re-queries when the cached cursor has no rows, closing the empty one
	 * first; returns null until some constructor has stored a context.
	 */
	public static Cursor getCursor() {
		if (mContext == null) {
			return null;
		}
		
		if (mCursor == null) {
			mCursor = mContext.getContentResolver().query(mCONTENT_URI, null, null, null, null);
		}
		else {
			if (mCursor.getCount() <= 0) {
				mCursor.close();
				mCursor = mContext.getContentResolver().query(mCONTENT_URI, null, null, null, null);
			}
		}

		return mCursor;
	}

	public static Context getContext() {
		return mContext;
	}

	public static IAIDLService getIAIDLService() {
		return mAIDLService;
	}

	/**
	 * The anonymous connection handles both binding events; nothing is started or bound when
	 * another instance already holds the static proxy.
	 */
	public void init() {
		mServiceConnection = new ServiceConnection() {
			//AIDLService와의 연결이 끊어지면 실행되는 메소드
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Unregistering is attempted even though the binder may already be gone; a
				// RemoteException here is only logged so the cleanup below still runs.
				try {
					if (mAIDLService != null)
						mAIDLService.unregisterClient(mAIDLeventCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				mAIDLService = null;
				isBound = false;
				Log.d(TAG, "Binding - Service disconnected");

				if (mEventListener != null)
					mEventListener.onDisconnect();
			}

			//AIDLService에 연결되면 실행되는 메소드
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mAIDLService = IAIDLService.Stub.asInterface(service);	//리모트 서비스 개체를 얻어내기위해 asInterface사용
				Log.d(TAG, "Binding is done - Service connected");					//캐스팅을 대신해 주는 스태틱 함수

				// Init is called on the service before the callback is registered, so the service
				// is set up before any event can arrive.
				try {
					if (mAIDLService != null)
						mAIDLService.Init();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				// These methods run on a binder thread, so each one only posts a message with
				// codes 1 to 5 to mHandler, and the listener is called later on the handler's
				// thread.
				mAIDLeventCallback = new IAIDLeventCallback.Stub() {

					@Override
					public void onReadData(String data, int type, byte[] rawData)
							throws RemoteException {
						Log.e(TAG, "onReadData " + data + ", type " + type);
						mHandler.obtainMessage(1, new BarcodeData(data, type, rawData)).sendToTarget();
					}

					@Override
					public void onTimeout() throws RemoteException {
						Log.e(TAG, "onTimeout");
						mHandler.obtainMessage(2).sendToTarget();
					}

					@Override
					public void onStart() throws RemoteException {
						Log.e(TAG, "onStart");
						mHandler.obtainMessage(3).sendToTarget();
					}

					@Override
					public void onStop() throws RemoteException {
						Log.e(TAG, "onStop");
						mHandler.obtainMessage(4).sendToTarget();
					}

					@Override
					public void onImgBuffer(byte[] rawData, int type) throws RemoteException {
						Log.e(TAG, "onImgBuffer type=" + type);
						// The image travels inside a BarcodeData with text "0" and type 0; the
						// real image type is carried in arg1 and read back by case 5 of the
						// handler.
						mHandler.obtainMessage(5, type, 0, new BarcodeData("0", 0, rawData)).sendToTarget();
					}
				};

				try {
					if (mAIDLService != null)
						mAIDLService.registerClient(mAIDLeventCallback);	//콜백인터페이스 객체 등록
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// The map is fetched before onConnect so a listener can read getMap() immediately
				// inside that callback.
				updateMap();

				if (mEventListener != null)
					mEventListener.onConnect();
			}
		};

		// startService comes before bindService so the service is started as well as bound, and
		// BIND_AUTO_CREATE creates it if it is not running; isBound keeps bindService's result for
		// deinit.
		if(mAIDLService == null) {
			Intent i = new Intent();
			i.setAction("com.remote.service.ADDITION");
			i.setPackage("com.ralvotec.scannerserver");
			mContext.startService(i);

			try {
				isBound = mContext.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * Unregisters the callback, deinitialises and drops the proxy, unbinds, forgets the listener
	 * and closes the shared cursor, in that order.
	 */
	public void deinit() {
		try {
			if (mAIDLService != null) {
				mAIDLService.unregisterClient(mAIDLeventCallback);
			}

			if (mAIDLService != null) {
				mAIDLService.Deinit();
			}
			// All three remote steps share one try, so a RemoteException from unregisterClient
			// skips Deinit and leaves the proxy set.
			mAIDLService = null;

		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Unbinding happens only when bindService reported success.
		if (mServiceConnection != null && isBound) {
			try {
				mContext.unbindService(mServiceConnection);
			} catch (Exception e) {e.printStackTrace();}

			mServiceConnection = null;
			isBound = false;
		}

		removeListener();

		// The cursor is static, so this closes it for every instance; the next getCursor call
		// queries again.
		if (mCursor != null) {
			mCursor.close();
			mCursor= null;
		}
	}

	/**
	 * The no-argument Handler uses the looper of the thread that constructs the manager, and each
	 * message code maps to one listener method.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1 :
				BarcodeData barcodeData = (BarcodeData)msg.obj;
				if (mEventListener != null)
					mEventListener.onReadData(barcodeData);
				break;

			case 2 :
				if (mEventListener != null)
					mEventListener.onTimeout();
				break;

			case 3 :
				if (mEventListener != null)
					mEventListener.onStart();
				break;

			case 4 :
				if (mEventListener != null)
					mEventListener.onStop();
				break;

			case 5 :
				if (mEventListener != null) {
					byte[] b = ((BarcodeData) msg.obj).getRawData();
					mEventListener.onImgBuffer(b, msg.arg1);
				}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Like the other command forwarders below, this is a no-op while not connected and only logs a
	 * RemoteException.
	 */
	public void startDecode() {
		try {
			if (mAIDLService != null)
				mAIDLService.StartDecode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stopDecode() {
		try {
			if (mAIDLService != null)
				mAIDLService.StopDecode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void startTrigger() {
		try {
			if (mAIDLService != null)
				mAIDLService.StartTriger();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stopTrigger() {
		try {
			if (mAIDLService != null)
				mAIDLService.StopTriger();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void takeSnapshot(int x, int y, int width, int height) {
		try {
			if (mAIDLService != null)
				mAIDLService.takeSnapshot(x, y, width, height);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when not connected, when the remote call fails, or when the service returns no
	 * parcel.
	 */
	public BarcodeDataEx getBarcodeDataEx() {
		BarcodeDataParcel parcel = null;
		BarcodeDataEx data = null;

		try {
			if (mAIDLService != null)
				parcel = mAIDLService.getBarcodeDataEx();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (parcel != null) {
			data = parcel.toBarcodeDataEx();
		}
		return data;
	}

	/**
	 * Only one listener is kept; adding another replaces the previous one.
	 */
	public void addListener(EventListener listener) {
		mEventListener = listener;
	}

	public void removeListener() {
		mEventListener = null;
	}

	private boolean isBound = false;

	/**
	 * Static, so it works without an instance. The map is cleared before the remote call, which
	 * leaves it null if the call throws.
	 */
	public static void updateMap() {
		try {
			if (mAIDLService != null) {
				mMap = null;
				mMap = mAIDLService.getMap();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches from the service only when no map is cached, so the result can be stale until
	 * updateMap runs again.
	 */
	public static Map getMap() {
		if (mMap == null) {
			updateMap();
		}

		return mMap;
	}

	/**
	 * Reads each declared PropertyID field's static int value by reflection and sorts it by name
	 * and id. Ids collected in the list are written as 1 after the scan, and the others are
	 * written as 0 immediately.
	 */
	public void enableAllSymbologies() {
		List<Integer> list = new ArrayList<Integer>();

		try {
			Field[] fields= PropertyID.class.getDeclaredFields();
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {
					int id = fields[i].getInt(null);
					// A name containing EXT_ENABLE also contains _ENABLE, so this test must come
					// first or those ids would be switched on.
					if (fields[i].getName().contains("EXT_ENABLE")) {
						try {
							if (mAIDLService != null)
								mAIDLService.setproperty(id, 0);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					else if (fields[i].getName().contains("_ENABLE") && id >= 256) {
						// DOTCODE_ENABLE is written as 0 and POSTAL_ENABLE is left untouched, unlike
						// the other enable ids.
						if (id == PropertyID.DOTCODE_ENABLE) {
							try {
								if (mAIDLService != null)
									mAIDLService.setproperty(id, 0);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						else
						if (id == PropertyID.POSTAL_ENABLE)
							continue;
						else
							list.add(Integer.valueOf(id));
					}
					else if (fields[i].getName().contains("OCR") && id >= 256) {
						// The OCR templates are left as they are. Other OCR ids of 256 or more are
						// switched off.
						if (id == PropertyID.OCR_TEMPLATE_1 || id == PropertyID.OCR_TEMPLATE_2
								|| id == PropertyID.OCR_TEMPLATE_3)
							continue;
						else
							try {
						 		if (mAIDLService != null)
						 			mAIDLService.setproperty(id, 0);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
					}
					else if (fields[i].getName().contains("COMPOSITE_LINK_FLAG")) {
						try {
					 		if (mAIDLService != null)
					 			mAIDLService.setproperty(id, 0);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else {
				Log.e(TAG, "enableAllSymbologies PropertyID is null.... error..");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		for (int propertyId : list) {
			try {
				if (mAIDLService != null)
					mAIDLService.setproperty(propertyId, 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		updateMap();
	}

	/**
	 * Mirrors enableAllSymbologies but writes 0 and leaves composite link flags untouched.
	 */
	public void disableAllSymbologies() {
		List<Integer> list = new ArrayList<Integer>();

		try {
			Field[] fields= PropertyID.class.getDeclaredFields();
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {
					// Names with _ENABLE_ in the middle are skipped before their value is read. A
					// name that only ends in ENABLE, including EXT_ENABLE, DOTCODE_ENABLE and
					// POSTAL_ENABLE, is still disabled when its id is 256 or more.
					if (fields[i].getName().contains("_ENABLE_"))
						continue;

					int id = fields[i].getInt(null);
					if (fields[i].getName().contains("ENABLE") && id >= 256) {
						list.add(Integer.valueOf(id));
					}
					else if (fields[i].getName().contains("OCR") && id >= 256) {
						if (id == PropertyID.OCR_TEMPLATE_1 || id == PropertyID.OCR_TEMPLATE_2
								|| id == PropertyID.OCR_TEMPLATE_3)
							continue;
						else
							list.add(Integer.valueOf(id));
					}
				}
			}
			else {
				Log.e(TAG, "disableAllSymbologies PropertyID is null.... error..");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		for (int propertyId : list) {
			try {
				if (mAIDLService != null)
					mAIDLService.setproperty(propertyId, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		updateMap();
	}

	/**
	 * Uses its own cursor rather than the shared one, and closes it at the end.
	 */
	public void resetAllSymbologies() {
		if (mContext != null) {
			Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				while(!cursor.isAfterLast()) {
					int id = cursor.getInt(cursor.getColumnIndex("Property_ID"));
					int valueType = cursor.getInt(cursor.getColumnIndex("Value_Type"));
					int defValue = 0;
					String strDefValue = "";
					// Value_Type 1 rows get Default_Value through setproperty and type 2 rows get
					// Default_Str_Value through setpropertyStr. For example, a row with type 1 and
					// default 0 becomes setproperty(id, 0); any other type is read but not
					// written.
					if(valueType == 2) {
						strDefValue = cursor.getString(cursor.getColumnIndex("Default_Str_Value"));
					}
					else if(valueType == 1) {
						defValue = cursor.getInt(cursor.getColumnIndex("Default_Value"));
					}
					//id, value Type의 값
					if(valueType == 1) { //integer Type이면
						try {
							if (mAIDLService != null)
								mAIDLService.setproperty(id, defValue);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					else if(valueType == 2) { //String Type이면
						try {
							if (mAIDLService != null)
								mAIDLService.setpropertyStr(id, strDefValue);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					cursor.moveToNext();
				}
			}
			if (cursor != null)
				cursor.close();
		}
		updateMap();
	}

	public void setproperty_directly(int id, int value) {
		try {
			if (mAIDLService != null)
				mAIDLService.setproperty_directly(id, value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when not connected or when the call fails, which cannot be told apart from a
	 * stored value of -1.
	 */
	public int getproperty_directly(int id) {
		int value = -1;
		try {
			if (mAIDLService != null)
				value = mAIDLService.getproperty_directly(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return value;
	}

	public void force_original(boolean enable) {
		try {
            if (mAIDLService != null)
            	mAIDLService.force_original(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Orders fields by their static int value, ascending; a field that cannot be read compares as
	 * equal.
	 */
	class PropertyIdComparator implements Comparator<Field> {
		@Override
		public int compare(Field lhs, Field rhs) {
			try {
				if (lhs.getInt(null) < rhs.getInt(null)) {
					return -1;
				}
				else if (lhs.getInt(null) > rhs.getInt(null)) {
					return 1;
				}
				else {
					return 0;
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	public int backupCurrentAllSettings(String filename) {
		// Needs a bound service. Returns -1 while no map has been fetched from it.
		updateMap();
		if (mMap == null)
			return -1;

		try {
			Field[] fields= PropertyID.class.getDeclaredFields();
			// Sorting by id makes the names enter the LinkedHashMap in ascending id order, which
			// is the order createXML receives them.
			Arrays.sort(fields, new PropertyIdComparator());
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {
					String key = fields[i].getName();
					int propertyId  = fields[i].getInt(null);
					// Fields whose id the service does not report are left out. Numbers are
					// written as decimal text, so an id holding 3 is stored as "3".
					if (mMap.containsKey(propertyId)) {
						String value = "";
						Object o = mMap.get(propertyId);
						if (o instanceof String)
							value = (String)o;
						else if (o instanceof Number)
							value = String.valueOf((Integer)o);
						mCurrentBackupMap.put(key, value);
					}
				}
			}
			else {
				Log.e(TAG, "backupCurrentAllSettings PropertyID is null.... error..");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return XmlProvider.createXML(mCurrentBackupMap, filename);
	}

	/**
	 * Returns 0 on success. Returns -1 on a parse error, an empty file, no map fetched from the
	 * service, a reflection error or the first remote failure, which stops the remaining writes.
	 */
	public int restoreCurrentAllSettings(String filename) {
		HashMap<String, String> filemap = null;
		try {
			filemap = XmlProvider.parser(filename);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "restoreCurrentAllSettings parser error");
			return -1;
		}

		// An empty file returns before the service is contacted.
		if (filemap.size() == 0) {
			Log.e(TAG, "restoreCurrentAllSettings filemap.size() is 0....");
			return -1;
		}

		updateMap();
		if (mMap == null)
			return -1;

		try {
			Field[] fields= PropertyID.class.getDeclaredFields();
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {
					String key = fields[i].getName();
					int propertyId  = fields[i].getInt(null);
					// Only file keys that match a PropertyID field name are applied, and a key
					// whose id is missing from the cached map matches neither type and is skipped.
					if (filemap.containsKey(key)) {
						String s = filemap.get(key);
						Object o = mMap.get(propertyId);
						// The cached value's type decides whether the string or the integer setter
						// is used. A value is written only when it differs: a file value "1" over
						// a cached 0 calls setproperty(id, 1), while a cached 1 makes no call.
						if (o instanceof String) {		// setString
							String value = (String)o;
							if (!s.equals(value)) {
								try {
									if (mAIDLService != null)
										mAIDLService.setpropertyStr(propertyId, s);
								} catch (RemoteException e) {
									e.printStackTrace();
									return -1;
								}
							}
						}
						else if (o instanceof Number) {	// setInteger
							int value = Integer.valueOf(s);
							if (value != ((Integer)o).intValue()) {
								try {
									if (mAIDLService != null)
										mAIDLService.setproperty(propertyId, value);
								} catch (RemoteException e) {
									e.printStackTrace();
									return -1;
								}
							}
						}
					}
				}
			}
			else {
				Log.e(TAG, "restoreCurrentAllSettings Field is null.... error..");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return -1;
		}
		// Refreshes the cache so getMap reflects the values just written.
		updateMap();
		return 0;
	}
}
