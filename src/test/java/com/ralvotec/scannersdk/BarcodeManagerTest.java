/*
 * Robolectric tests that drive BarcodeManager against StubScannerServer and record each listener
 * callback as a short string. The manager is built on the main thread, so its callbacks are
 * delivered only when the test idles the main looper; events() does that and then drains the list.
 * The tests cover decoding, triggering, snapshots, timeouts, direct property access, the
 * all-symbology switches, and backing up and restoring all settings through an XML file.
 */
package com.ralvotec.scannersdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralvotec.scannerserver.StubScannerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BarcodeManager's calls on the stand-in scanner server, made and heard on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeManagerTest {

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    private final List<String> mEvents = new ArrayList<>();
    private StubScannerServer mServer;
    private BarcodeManager mManager;

    @Before
    public void connect() {
        mServer = StubScannerServer.install();
        mManager = new BarcodeManager(RuntimeEnvironment.getApplication());
        mManager.addListener(new EventListener() {
            public void onReadData(BarcodeData data) {
                // The code id is printed as a character, so a read whose code id is 'I' is logged
                // as "read I" followed by its bytes.
                mEvents.add("read " + (char) data.getCodeID() + " " + new String(data.getRawData()));
            }
            public void onTimeout() {
                mEvents.add("timeout");
            }
            public void onStart() {
                mEvents.add("start");
            }
            public void onStop() {
                mEvents.add("stop");
            }
            public void onConnect() {
                mEvents.add("connect");
            }
            public void onDisconnect() {
                mEvents.add("disconnect");
            }
            public void onImgBuffer(byte[] imageData, int type) {
                mEvents.add("image " + imageData.length);
            }
        });
        mManager.init();
        // Idling here delivers the connection callback, which is why the first events() of a test
        // holds only "connect".
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void release() {
        // restoreSetsBackTheBackedUpValues calls deinit itself before its last checks, so this
        // runs a second time for that test.
        mManager.deinit();
    }

    private List<String> events() {
        // Idles first so that callbacks posted by the calls just made are delivered before the
        // list is copied and cleared.
        shadowOf(getMainLooper()).idle();
        List<String> events = new ArrayList<>(mEvents);
        mEvents.clear();
        return events;
    }

    private static Object value(int id) {
        // Reads the manager's static map rather than the server, so these checks see what the
        // manager itself recorded.
        return BarcodeManager.getMap().get(id);
    }

    @Test
    public void readsStopsAndSnapshotsReachTheListener() throws Exception {
        assertEquals(List.of("connect"), events());
        mServer.show('I', "4901234567894");
        mManager.startDecode();
        mManager.stopDecode();
        mManager.startTrigger();
        mManager.stopTrigger();
        mManager.takeSnapshot(0, 0, 4, 2);
        // The image event carries 8 bytes, the product of the last two snapshot arguments, 4 × 2.
        assertEquals(List.of("start", "read I 4901234567894", "stop", "start", "stop", "image 8"),
                events());

        // A 10 ms decode window ends well inside the 200 ms sleep, so the decode started here ends
        // in a timeout instead of a read.
        mServer.decodeWindowMs = 10;
        mManager.startDecode();
        Thread.sleep(200);
        assertEquals(List.of("start", "timeout"), events());

        BarcodeDataEx last = mManager.getBarcodeDataEx();
        // The last read is still the earlier 'I' read: the decode that timed out did not replace
        // it.
        assertEquals('I', last.getCodeID());
        assertArrayEquals("4901234567894".getBytes(), last.getRawData());

        mManager.setproperty_directly(7, 42);
        assertEquals(42, mManager.getproperty_directly(7));
        mManager.force_original(true);
        assertTrue(mServer.forceOriginal);
    }

    @Test
    public void enableDisableAndResetAllSymbologies() throws Exception {
        // Set straight on the server beforehand, so the test can tell which values
        // enableAllSymbologies changes and which it leaves as they are.
        mServer.setproperty(PropertyID.POSTAL_ENABLE, 1);
        mServer.setproperty(PropertyID.DOTCODE_ENABLE, 1);
        mServer.setproperty(PropertyID.OCR_A, 1);
        mServer.setpropertyStr(PropertyID.OCR_TEMPLATE_1, "ddd");

        // EAN13_ENABLE_ISBN becoming 1 while UPCA_EXT_ENABLE and COMPOSITE_LINK_FLAG become 0
        // shows that enabling all does not just write 1 to every symbology id.
        mManager.enableAllSymbologies();
        assertEquals(1, value(PropertyID.EAN8_ENABLE));
        assertEquals(1, value(PropertyID.EAN13_ENABLE_ISBN));
        assertEquals(0, value(PropertyID.UPCA_EXT_ENABLE));
        assertEquals(0, value(PropertyID.COMPOSITE_LINK_FLAG));
        assertEquals(1, value(PropertyID.POSTAL_ENABLE));
        assertEquals(0, value(PropertyID.DOTCODE_ENABLE));
        assertEquals(0, value(PropertyID.OCR_A));
        assertEquals("ddd", value(PropertyID.OCR_TEMPLATE_1));

        // EAN13_ENABLE_ISBN is still 1 afterwards, so the disable pass does not turn it off, and
        // POSTAL_ENABLE, which the enable pass left alone, is turned off here.
        mManager.disableAllSymbologies();
        assertEquals(0, value(PropertyID.EAN13_ENABLE));
        assertEquals(0, value(PropertyID.POSTAL_ENABLE));
        assertEquals(1, value(PropertyID.EAN13_ENABLE_ISBN));
        assertEquals("ddd", value(PropertyID.OCR_TEMPLATE_1));

        // Reset gives values that differ from both passes: ISBN back to 0, composite link to 1,
        // and the OCR template to the empty string.
        mManager.resetAllSymbologies();
        assertEquals(1, value(PropertyID.EAN13_ENABLE));
        assertEquals(0, value(PropertyID.EAN13_ENABLE_ISBN));
        assertEquals(1, value(PropertyID.COMPOSITE_LINK_FLAG));
        assertEquals("", value(PropertyID.OCR_TEMPLATE_1));
    }

    @Test
    public void restoreSetsBackTheBackedUpValues() throws Exception {
        String file = new File(mFolder.getRoot(), "settings.xml").getPath();
        mServer.setpropertyStr(PropertyID.OCR_TEMPLATE_2, "9a");
        assertEquals(0, mManager.backupCurrentAllSettings(file));

        mServer.setproperty(PropertyID.READ_MODE, 2);
        mServer.setpropertyStr(PropertyID.OCR_TEMPLATE_2, "");
        // READ_MODE held 0 at backup time; the two checks that follow show that restore writes it
        // back to the server and also to the manager's map.
        assertEquals(0, mManager.restoreCurrentAllSettings(file));
        assertEquals(0, mServer.getMap().get(PropertyID.READ_MODE));
        assertEquals(0, value(PropertyID.READ_MODE));
        assertEquals("9a", value(PropertyID.OCR_TEMPLATE_2));

        // A missing file and an empty file both give -1, since the parser throws for either.
        assertEquals(-1, mManager.restoreCurrentAllSettings(mFolder.getRoot() + "/missing.xml"));
        assertEquals(-1, mManager.restoreCurrentAllSettings(mFolder.newFile().getPath()));

        // Before any connection has fetched the map, as in a new process.
        mManager.deinit();
        // Clearing the static map imitates a process in which no connection has fetched the
        // properties yet; backup and restore then both answer -1.
        BarcodeManager.mMap = null;
        assertEquals(-1, mManager.backupCurrentAllSettings(file));
        assertEquals(-1, mManager.restoreCurrentAllSettings(file));
    }
}
