/*
 * Stand-in for the device's scanner server (a device: not rebuilt): its Property table at
 * content://com.ralvotec.scannerserver/Property, over StubScannerServer's properties. A query or
 * an update takes one id as "Property_ID=?"; a query without one lists every row. An update sets
 * the Current_Value of an integer property.
 */
package com.ralvotec.scannerserver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class StubPropertyProvider extends ContentProvider {

    private static final String[] COLUMNS = { "Property_ID", "Value_Type", "Default_Value",
            "Default_Str_Value", "Current_Value", "Min_Value", "Max_Value" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        for (Map.Entry<Integer, StubScannerServer.Property> entry
                : new TreeMap<>(StubScannerServer.PROPERTIES).entrySet()) {
            if (selectionArgs != null && !String.valueOf(entry.getKey()).equals(selectionArgs[0])) {
                continue;
            }
            StubScannerServer.Property p = entry.getValue();
            boolean text = p.type == 2;
            Object[] row = { entry.getKey(), p.type, text ? null : p.defaultValue,
                    text ? p.defaultValue : null, text ? null : p.value, p.min, p.max };
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                builder.add(row[Arrays.asList(COLUMNS).indexOf(column)]);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = StubScannerServer.set(Integer.parseInt(selectionArgs[0]), 1,
                values.getAsInteger("Current_Value"));
        return result == 0 ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the Property table has fixed rows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the Property table has fixed rows");
    }
}
