package com.ralvotec.scannerserver;

/** Events that the scanner server sends to each registered client. */
interface IAIDLeventCallback {
    void onReadData(String data, int type, in byte[] rawData);
    void onTimeout();
    void onStart();
    void onStop();
    void onImgBuffer(in byte[] data, int type);
}
