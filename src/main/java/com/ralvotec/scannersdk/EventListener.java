package com.ralvotec.scannersdk;

/**
 * BarcodeManager's events, delivered on the thread that constructed the manager.
 */
public interface EventListener {

	void onReadData(BarcodeData data);

	void onTimeout();

	void onStart();

	void onStop();

	void onConnect();

	void onDisconnect();

	void onImgBuffer(byte[] imageData, int type);
}
