/*
 * Holds one decoded barcode as its raw bytes and a numeric type code, and renders it as JSON for
 * scan results and ReadBarcode events. fromBarcodeData is the only way to build an instance. It
 * maps the scanner's AIM code identifier through convertAimToBarcodeType and rejects any data it
 * cannot use.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.scan;

import android.util.Base64;

import com.ralvotec.scannersdk.BarcodeData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バーコードのデータ本文
 */
public class ScanResult {

    public final byte barcodeRawData[];

    /**
     * バーコードのタイプ。
     */
    public final int barcodeType;

    /**
     * Returns null for a null input, an identifier with no mapping, or raw bytes that are null or
     * empty. ScanController passes that null to the listener just as it does for a timeout.
     */
    public static ScanResult fromBarcodeData(BarcodeData data) {
        if (data == null) {
            return null;
        }

        // 形式をHHCに合わせて変換する
        int type = convertAimToBarcodeType(data.getCodeID());
        if (type == -1) {
            // 不明なバーコード形式
            return null;
        }

        byte[] rawData = data.getRawData();
        if (rawData == null) {
            return null;
        }

        if (rawData.length == 0) {
            return null;
        }

        // The byte array is stored as given, not copied.
        return new ScanResult(rawData, type);
    }

    public JSONObject toJSON() {
        try {
            JSONObject obj = new JSONObject();
            // The type code is stored as a string, for example "2" for an identifier of 'J'.
            obj.put("type", String.valueOf(barcodeType));
            // "data" decodes the bytes with the platform default charset, while "rawdata" keeps
            // them exactly as Base64 with the DEFAULT flag, which wraps lines and ends with a
            // newline.
            obj.put("data", new String(barcodeRawData));
            obj.put("rawdata", Base64.encodeToString(barcodeRawData, Base64.DEFAULT));
            return obj;
        } catch (JSONException e) {
            // A JSONException yields an empty object rather than a partial one.
            return new JSONObject();
        }
    }

    private ScanResult(byte data[], int type) {
        barcodeRawData = data;
        barcodeType = type;
    }

    /**
     * The ranges are half-open and do not overlap, so the order of checks does not change the
     * result. Example: 'M' falls in 'L' up to but not including 'N' and gives 13. The identifiers
     * '@', 'A' and 'B' give 4, and an identifier such as 'N' gives -1.
     */
    public static int convertAimToBarcodeType(int aimId) {
        if (aimId >= 'F' && aimId < 'I') {
            // 1:JAN8
            return 1;
        }
        if (aimId >= 'I' && aimId < 'L') {
            // 2:JAN13
            return 2;
        }
        if (aimId >= 'C' && aimId < 'F') {
            // 3:CODE39
            return 3;
        }
        if (aimId >= '@' && aimId < 'C') {
            // 4:ITF
            return 4;
        }
        if (aimId == 'g') {
            // 5:UPCA
            return 5;
        }
        if (aimId == 0x1e) {
             // 6:CODE128
            return 6;
        }
        if (aimId == 'S') {
            // 9:Redundant CODE39
            return 9;
        }
        if (aimId == '[') {
            // 11:CODABAR
            return 11;
        }
        if (aimId == '\\') {
            // 12:QR
            return 12;
        }
        if (aimId >= 'L' && aimId < 'N') {
            // 13:NW-7
            return 13;
        }
        if (aimId >= 'O' && aimId < 'Q') {
            // 14:DataBar
            return 14;
        }
        if (aimId == 'X') {
            // 16:PDF417
            return 16;
        }
        if (aimId == 'i') {
            // 17:CODE93
            return 17;
        }
        if (aimId >= 'a' && aimId < 'e') {
            // 18: GS1-128
            return 18;
        }
        if (aimId == 'e') {
            // 20:CODE11
            return 20;
        }
        if (aimId == 'k') {
            // 24:MicroPDF
            return 24;
        }
        if (aimId == 'f') {
            // 26:TLC39
            return 26;
        }
        if (aimId == 'l') {
            // 27:DataMatrix
            return 27;
        }
        return -1;
    }

}
