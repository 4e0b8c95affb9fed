package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool;

import com.ralvotec.scannerserver.StubScannerServer;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

        // Each call runs on a thread of its own, so a scan can come while it waits, and ends
        // before the next one starts.
        ExecutorService calls = Executors.newSingleThreadExecutor();
        Future<?> pending = CompletableFuture.completedFuture(null);
        int registrations = server.registrations();
        for (String entry : System.getProperty("calls", "").split(";")) {
            String line = entry.trim();
            String[] words = line.split("\\s+");
            if (line.isEmpty()) {
                continue;
            }
            if (words[0].equals("scan")) {
                try {
                    // A call that starts a continuous scan has its reply before the reads.
                    pending.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // The call waits for this scan.
                }
                server.show(words[1].charAt(0), words[2]);
                server.pullTrigger(registrations);
                continue;
            }
            List<Object> args = new ArrayList<>();
            for (int j = 1; j < words.length; j++) {
                args.add(new JSONTokener(words[j]).nextValue());
            }
            pending.get();
            registrations = server.registrations();
            pending = calls.submit(() -> {
                String reply;
                try {
                    reply = client.call(words[0], args.toArray());
                } catch (Exception e) {
                    reply = "error: " + e;
                }
                System.out.println(line + " -> " + reply);
            });
        }
        pending.get();
        calls.shutdown();
        client.unbind();
    }
}
