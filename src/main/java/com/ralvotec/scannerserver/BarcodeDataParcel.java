/*
 * Carries one read's text, type and bytes across the binder as a Parcelable and turns them into
 * the SDK's BarcodeDataEx on the receiving side.
 */
package com.ralvotec.scannerserver;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvotec.scannersdk.BarcodeDataEx;

/**
 * One read of the scanner server, as getBarcodeDataEx() carries it across the binder.
 */
public class BarcodeDataParcel implements Parcelable {

	private final String mData;
	private final int mType;
	private final byte[] mRawData;

	public BarcodeDataParcel(String data, int type, byte[] rawData) {
		mData = data;
		mType = type;
		mRawData = rawData;
	}

	public BarcodeDataEx toBarcodeDataEx() {
		return new BarcodeDataEx(mData, mType, mRawData);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (string, int, byte array) must match the read order in createFromParcel;
		// changing one without the other misreads every parcel.
		dest.writeString(mData);
		dest.writeInt(mType);
		dest.writeByteArray(mRawData);
	}

	public static final Creator<BarcodeDataParcel> CREATOR = new Creator<BarcodeDataParcel>() {
		@Override
		public BarcodeDataParcel createFromParcel(Parcel in) {
			// createByteArray gives null when a null array was written, so mRawData may be null
			// after unparceling.
			return new BarcodeDataParcel(in.readString(), in.readInt(), in.createByteArray());
		}

		@Override
		public BarcodeDataParcel[] newArray(int size) {
			return new BarcodeDataParcel[size];
		}
	};
}
