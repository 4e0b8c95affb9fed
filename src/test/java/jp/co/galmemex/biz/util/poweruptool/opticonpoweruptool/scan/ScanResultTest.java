/*
 * Checks ScanResult's static conversions: AIM id characters become barcode type numbers, unknown
 * ids become -1, and fromBarcodeData returns null for reads it cannot report.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvotec.scannersdk.BarcodeData;

import org.junit.Test;

public class ScanResultTest {

    @Test
    public void aimIdsMapByTheirRanges() {
        // Each character pairs with the types entry at the same index, and both hold 25 entries,
        // so 'I' at index 2 expects type 2.
        String ids = "FHIKCE@BgS[\\LMOPXiadekfl\u001e";
        int[] types = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 9, 11, 12, 13, 13, 14, 14, 16, 17, 18, 18, 20,
                24, 26, 27, 6 };
        for (int i = 0; i < types.length; i++) {
            assertEquals("AIM id " + ids.charAt(i), types[i],
                    ScanResult.convertAimToBarcodeType(ids.charAt(i)));
        }
        for (char unknown : "NQ?z".toCharArray()) {
            assertEquals(-1, ScanResult.convertAimToBarcodeType(unknown));
        }
    }

    @Test
    public void readsThatCannotBeReportedGiveNull() {
        assertNull(ScanResult.fromBarcodeData(null));
        // 'N' is one of the unknown ids checked above, so even a read with data gives null.
        assertNull(ScanResult.fromBarcodeData(new BarcodeData("1", 'N', "1".getBytes())));
        assertNull(ScanResult.fromBarcodeData(new BarcodeData("", 'I', new byte[0])));
        assertNull(ScanResult.fromBarcodeData(new BarcodeData(null, 'I', null)));
        // The 'I' id here gives type 2, matching the mapping test.
        assertEquals(2, ScanResult.fromBarcodeData(new BarcodeData("1", 'I', "1".getBytes())).barcodeType);
    }
}
