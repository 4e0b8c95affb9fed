package com.ralvotec.scannersdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Reads and writes the scanner server's properties through its Property table, with the context
 * of the last BarcodeManager. It needs no service connection.
 */
public class AllSettings {

	private static final String SELECTION = "Property_ID=?";

	public int getValue(int id) {
		return getInt(id, "Current_Value");
	}

	/**
	 * Returns 0 when the value is written, -1 when no BarcodeManager has set a context or the
	 * server refuses the id or the type.
	 */
	public int setValue(int id, int value) {
		Context context = BarcodeManager.getContext();
		if (context == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("Current_Value", value);
		int rows = context.getContentResolver().update(BarcodeManager.CONTENT_URI, values,
				SELECTION, new String[] { String.valueOf(id) });
		return rows > 0 ? 0 : -1;
	}

	/** 1: integer, 2: string, 0: unknown id */
	public int getPropertyType(int id) {
		return getInt(id, "Value_Type");
	}

	public int getPropertyMin(int id) {
		return getInt(id, "Min_Value");
	}

	public int getPropertyMax(int id) {
		return getInt(id, "Max_Value");
	}

	/** Returns the column of the id's row, or 0 for an unknown id. */
	private int getInt(int id, String column) {
		Context context = BarcodeManager.getContext();
		if (context == null) {
			return 0;
		}
		Cursor cursor = context.getContentResolver().query(BarcodeManager.CONTENT_URI,
				new String[] { column }, SELECTION, new String[] { String.valueOf(id) }, null);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
