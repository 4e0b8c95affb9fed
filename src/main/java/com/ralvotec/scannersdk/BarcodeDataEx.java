package com.ralvotec.scannersdk;

/**
 * The last read, as BarcodeManager.getBarcodeDataEx() gives it.
 */
public class BarcodeDataEx extends BarcodeData {

	public BarcodeDataEx(String data, int type, byte[] rawData) {
		super(data, type, rawData);
	}
}
