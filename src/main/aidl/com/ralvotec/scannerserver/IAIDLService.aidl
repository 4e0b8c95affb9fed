package com.ralvotec.scannerserver;

import com.ralvotec.scannerserver.BarcodeDataParcel;
import com.ralvotec.scannerserver.IAIDLeventCallback;

/** The device's scanner server, bound with action com.remote.service.ADDITION. */
interface IAIDLService {
    void Init();
    void Deinit();
    void registerClient(IAIDLeventCallback callback);
    void unregisterClient(IAIDLeventCallback callback);
    void StartDecode();
    void StopDecode();
    void StartTriger();
    void StopTriger();
    void takeSnapshot(int x, int y, int width, int height);
    BarcodeDataParcel getBarcodeDataEx();
    /** Property id to its current value: Integer or String. */
    Map getMap();
    /** 0 on success, an error code for an unknown id or a wrong type. */
    int setproperty(int id, int value);
    int setpropertyStr(int id, String value);
    void setproperty_directly(int id, int value);
    int getproperty_directly(int id);
    void force_original(boolean enable);
}
