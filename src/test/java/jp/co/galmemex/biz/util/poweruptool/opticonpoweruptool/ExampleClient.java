package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool;

import com.ralvotec.scannerserver.StubScannerServer;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: runs the ';'-separated calls of -Dcalls against MainService as a
 * client app would, and prints each reply and each event. A line "scan &lt;AIM code id&gt;
 * &lt;data&gt;" is the operator pulling the stand-in scanner's trigger with that barcode in view,
 * once the scanner connection that the call before it asked for is up.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleClient {

    @Test
    public void run() throws Exception {
        StubScannerServer server = StubScannerServer.install();
        ServiceClient client = new ServiceClient() {
            @Override
            protected void onEvent(String event) {
                System.out.println("event " + event);
            }
        };
        System.out.println("handshake -> " + client.bind());
        server.pullTrigger(0); // nothing in view: waits for the scanner connection

        // Calls run in order on a thread of their own, so a scan can come while one waits. The
        // operator holds up the barcode of a scan before the call that it answers, since the
        // scanner may start reading before the trigger is pulled.
        ExecutorService calls = Executors.newSingleThreadExecutor();
        String[] lines = System.getProperty("calls", "").split(";");
        int registrations = server.registrations();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            String[] words = line.split("\\s+");
            if (line.isEmpty()) {
                continue;
            }
            if (words[0].equals("scan")) {
                if (i == 0 || isScan(lines[i - 1])) {
                    show(server, words);
                }
                server.pullTrigger(registrations);
                continue;
            }
            List<Object> args = new ArrayList<>();
            for (int j = 1; j < words.length; j++) {
                args.add(new JSONTokener(words[j]).nextValue());
            }
            registrations = server.registrations();
            if (i + 1 < lines.length && isScan(lines[i + 1])) {
                show(server, lines[i + 1].trim().split("\\s+"));
            }
            calls.submit(() -> {
                String reply;
                try {
                    reply = client.call(words[0], args.toArray());
                } catch (Exception e) {
                    reply = "error: " + e;
                }
                System.out.println(line + " -> " + reply);
            });
        }
        calls.shutdown();
        calls.awaitTermination(1, TimeUnit.MINUTES);
        client.unbind();
    }

    private static boolean isScan(String line) {
        return line.trim().startsWith("scan ");
    }

    /** "scan &lt;AIM code id&gt; &lt;data&gt;": the operator holds up that barcode. */
    private static void show(StubScannerServer server, String[] words) {
        server.show(words[1].charAt(0), words[2]);
    }
}
