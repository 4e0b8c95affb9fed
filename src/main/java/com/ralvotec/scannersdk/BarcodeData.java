package com.ralvotec.scannersdk;

/**
 * One barcode read: the AIM code id that the scanner server reports as its type, and its bytes.
 * The text that the server sends beside them is the same read, so only the bytes are kept.
 */
public class BarcodeData {

	private final int mCodeID;
	private final byte[] mRawData;

	public BarcodeData(String data, int type, byte[] rawData) {
		mCodeID = type;
		mRawData = rawData;
	}

	public int getCodeID() {
		return mCodeID;
	}

	public byte[] getRawData() {
		return mRawData;
	}
}
