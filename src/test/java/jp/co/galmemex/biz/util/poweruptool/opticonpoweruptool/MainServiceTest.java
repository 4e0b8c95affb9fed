/*
 * Robolectric tests of MainService through ServiceClient, the way a client app binds and calls it:
 * each test binds, handshakes and brings up the scanner connection, then calls functions by name
 * and checks replies, posted events and the server's properties read through AllSettings. Calls
 * that block while waiting for a scan run on mCalls, so the test thread stays free to idle the
 * main looper and pull StubScannerServer's trigger, and awaitReply moves Robolectric's clock on
 * while such a call waits. The cases cover notification settings, single and continuous scans, the
 * repeat-read rules, unbinding, and refusals.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import com.ralvotec.scannersdk.AllSettings;
import com.ralvotec.scannersdk.PropertyID;
import com.ralvotec.scannerserver.StubScannerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * MainService as a client app reaches it. The test thread is the main thread, so the scanner
 * connection that each scan asks for comes up only when the test idles the main looper; each test
 * brings up every connection that it asks for, as BarcodeManager keeps the last one in a static
 * field.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * The expected JSON for a read with code id 'I' and data 4901234567894, used both in single
     * scan replies and in continuous ReadBarcode events.
     */
    private static final String JAN13 =
            "{\"type\":\"2\",\"data\":\"4901234567894\",\"rawdata\":\"NDkwMTIzNDU2Nzg5NA==\\n\"}";

    /**
     * A single thread, so submitted calls run in order; shutdownNow in unbind interrupts a call
     * that is still waiting.
     */
    private final ExecutorService mCalls = Executors.newSingleThreadExecutor();
    /**
     * Goes to the server's Property table with the context of the last BarcodeManager,
     * independently of the service's own view of the settings.
     */
    private final AllSettings mSettings = new AllSettings();
    private StubScannerServer mServer;
    private ServiceClient mClient;

    @Before
    public void bindAndHandshake() throws Exception {
        mServer = StubScannerServer.install();
        mClient = new ServiceClient();
        // The handshake reply is the service name, which for MainService is its class name.
        assertEquals(MainService.class.getName(), mClient.bind());
        connect();
    }

    @After
    public void unbind() throws Exception {
        mCalls.shutdownNow();
        mClient.unbind();
    }

    /** Brings up the scanner connection that the service asked for last. */
    private void connect() {
        // Every connection registers once with the server, so a count rising by exactly one shows
        // that idling brought up one pending connection.
        int before = mServer.registrations();
        shadowOf(getMainLooper()).idle();
        assertEquals(before + 1, mServer.registrations());
    }

    /** Waits until a scan's start has set the property, as it does before it reads. */
    private void awaitSetting(int id, int value) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s, because the scan sets the properties up on the
        // mCalls thread while the test thread watches.
        for (int i = 0; i < 500 && mSettings.getValue(id) != value; i++) {
            Thread.sleep(10);
        }
        assertEquals(value, mSettings.getValue(id));
    }

    /** Waits for a call's reply, moving Robolectric's clock on as real time passes. */
    private static String awaitReply(Future<String> reply) throws Exception {
        // Robolectric's clock stands still unless advanced, so a call waiting on a timeout
        // measured by that clock would not end; each 10 ms step is matched by a real 10 ms sleep,
        // for up to 500 steps.
        for (int i = 0; i < 500 && !reply.isDone(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The final get still waits up to 1 s and throws TimeoutException if no reply came.
        return reply.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void notificationSettingsMapCallerIdsToProperties() throws Exception {
        // Caller ids 1 and 2 map to the _1 and _2 properties, a boolean is stored as 1 or 0, and a
        // setter replies "true" when it has written.
        assertEquals("true", mClient.call("setNotificationBuzzer", 1, true));
        assertEquals(1, mSettings.getValue(PropertyID.NOTIFICATION_BUZZER_1));
        assertEquals("true", mClient.call("getNotificationBuzzer", 1));
        assertEquals("true", mClient.call("setNotificationBuzzer", 2, false));
        assertEquals(0, mSettings.getValue(PropertyID.NOTIFICATION_BUZZER_2));
        assertEquals("false", mClient.call("getNotificationBuzzer", 2));
        assertEquals("true", mClient.call("setNotificationVibrator", 1, false));
        assertEquals(0, mSettings.getValue(PropertyID.NOTIFICATION_VIBRATOR_1));
        assertEquals("true", mClient.call("setNotificationVibrator", 2, false));
        assertEquals("false", mClient.call("getNotificationVibrator", 2));
        assertEquals(0, mSettings.getValue(PropertyID.NOTIFICATION_VIBRATOR_2));

        // Ids outside 1 and 2, such as 3 and 0, reply "false", and comparing the map snapshots
        // shows that no property was written.
        String before = mServer.getMap().toString();
        assertEquals("false", mClient.call("setNotificationBuzzer", 3, true));
        assertEquals("false", mClient.call("setNotificationVibrator", 0, true));
        assertEquals("false", mClient.call("getNotificationBuzzer", 3));
        assertEquals(before, mServer.getMap().toString());
    }

    @Test
    public void singleScanReturnsTheReadAndPutsTheSettingsBack() throws Exception {
        // Values other than those the scan uses are set first, so the test can see the scan
        // override them and then put them back.
        mSettings.setValue(PropertyID.READ_MODE, 1);
        mSettings.setValue(PropertyID.READ_TIME, 40);
        Future<String> reply = mCalls.submit(() -> mClient.call("startScanBarcode", 5000));
        // While the scan waits, READ_MODE and READ_TIME are both 0; only then is its connection
        // brought up.
        awaitSetting(PropertyID.READ_MODE, 0);
        assertEquals(0, mSettings.getValue(PropertyID.READ_TIME));

        connect();
        mServer.show('I', "4901234567894");
        mServer.pullTrigger(0);
        // A single scan replies with a JSON array of its reads, here one entry.
        assertEquals("[" + JAN13 + "]", awaitReply(reply));
        // Once the reply has come, the earlier values 1 and 40 are back.
        assertEquals(1, mSettings.getValue(PropertyID.READ_MODE));
        assertEquals(40, mSettings.getValue(PropertyID.READ_TIME));
    }

    @Test
    public void singleScanWithoutAReadGivesAnEmptyListOrNullDuringContinuousScan()
            throws Exception {
        // A 100 ms scan with nothing in view ends with an empty array; the connection it asked for
        // is still brought up afterwards, so the registration count stays in step.
        assertEquals("[]", awaitReply(mCalls.submit(() -> mClient.call("startScanBarcode", 100))));
        connect();

        mClient.call("startScanBarcodeContinuous", 3);
        connect();
        // While a continuous scan runs, a single scan replies null at once.
        assertNull(mClient.call("startScanBarcode", 100));
    }

    @Test
    public void continuousScanBegunDuringASingleScanOutlastsIt() throws Exception {
        // The 1000 ms single scan waits on mCalls while the continuous scan is started from the
        // test thread; the single one then ends with [] and the continuous one goes on posting
        // reads.
        Future<String> single = mCalls.submit(() -> mClient.call("startScanBarcode", 1000));
        awaitSetting(PropertyID.READ_TIME, 0);
        connect();
        mClient.call("startScanBarcodeContinuous", 3);
        connect();
        assertEquals("[]", awaitReply(single));

        mServer.show('I', "4901234567894");
        mServer.pullTrigger(0);
        // The read reaches the client as a ReadBarcode event, not as the reply of the single scan
        // that had ended.
        assertEquals("ReadBarcode " + JAN13, mClient.events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void continuousScanPostsEachReadUntilStopped() throws Exception {
        mClient.call("startScanBarcodeContinuous", 3);
        // The properties are already set when the call returns, before its connection comes up;
        // interval 3 gives a MULTIPLE_READ_RESET_TIME of 30, that is 300 ms in 10 ms units.
        assertEquals(2, mSettings.getValue(PropertyID.READ_MODE));
        assertEquals(0, mSettings.getValue(PropertyID.READ_TIME));
        assertEquals(200, mSettings.getValue(PropertyID.MAX_UNIQUE_READ));
        assertEquals(30, mSettings.getValue(PropertyID.MULTIPLE_READ_RESET_TIME));

        connect();
        mServer.show('F', "49123456");
        mServer.pullTrigger(0);
        mServer.show('I', "4901234567894");
        mServer.pullTrigger(0);
        assertEquals("ReadBarcode {\"type\":\"1\",\"data\":\"49123456\",\"rawdata\":\"NDkxMjM0NTY=\\n\"}",
                mClient.events.poll(5, TimeUnit.SECONDS));
        assertEquals("ReadBarcode " + JAN13, mClient.events.poll(5, TimeUnit.SECONDS));

        // After stopScanBarcode the properties hold 0, 50, 20 and 1, and a later trigger pull
        // posts no event within 200 ms.
        mClient.call("stopScanBarcode");
        assertEquals(0, mSettings.getValue(PropertyID.READ_MODE));
        assertEquals(50, mSettings.getValue(PropertyID.READ_TIME));
        assertEquals(20, mSettings.getValue(PropertyID.MAX_UNIQUE_READ));
        assertEquals(1, mSettings.getValue(PropertyID.MULTIPLE_READ_RESET_TIME));
        mServer.show('I', "4901234567894");
        mServer.pullTrigger(0);
        assertNull(mClient.events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void continuousScanIntervalsSetTheRepeatRules() throws Exception {
        // 0 and less read the same code again at once; long intervals are capped at 999.
        int[][] cases = { { 0, 1, 999 }, { -1, 1, 999 }, { 200, 200, 999 } };
        // Together with the interval 3 case: a positive interval keeps 200 codes and sets the
        // reset time to interval × 10, so 3 gives 30 and 200 gives 2000, capped to 999, while 0 or
        // less keeps 1 code with a reset time of 999.
        for (int[] c : cases) {
            mClient.call("startScanBarcodeContinuous", c[0]);
            // Called in every round, since each continuous start asks for a new connection.
            connect();
            assertEquals(c[1], mSettings.getValue(PropertyID.MAX_UNIQUE_READ));
            assertEquals(c[2], mSettings.getValue(PropertyID.MULTIPLE_READ_RESET_TIME));
            mClient.call("stopScanBarcode");
        }
    }

    @Test
    public void unbindPutsTheSettingsBackAndReleasesTheScanner() throws Exception {
        mClient.call("startScanBarcodeContinuous", 3);
        connect();
        // One client is registered while the continuous scan runs; after unbind READ_MODE is 0 and
        // no client is left, without any stopScanBarcode call.
        assertEquals(1, mServer.clients());

        mClient.unbind();
        assertEquals(0, mSettings.getValue(PropertyID.READ_MODE));
        assertEquals(0, mServer.clients());
    }

    @Test
    public void refusesUnknownFunctionsAndArgumentsThatDontFit() throws Exception {
        // Each refusal reaches the client as IllegalArgumentException: an unknown name, a missing
        // argument, "one" where an int is needed, and 2 where a boolean is needed.
        assertThrows(IllegalArgumentException.class, () -> mClient.call("noSuchFunction"));
        assertThrows(IllegalArgumentException.class, () -> mClient.call("getUserDefineKey"));
        assertThrows(IllegalArgumentException.class,
                () -> mClient.call("getNotificationBuzzer", "one"));
        assertThrows(IllegalArgumentException.class,
                () -> mClient.call("setNotificationBuzzer", 1, 2));
        // With its one argument getUserDefineKey answers -1 as JSON text, and systemReboot's reply
        // is null, as the stub sends for void or null results.
        assertEquals("-1", mClient.call("getUserDefineKey", 1));
        assertNull(mClient.call("systemReboot"));
    }
}
