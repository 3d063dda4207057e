// The start command's program: the Flutter side, played from standard input on the AppHost.
// Each line is a method name and a JSON object of its arguments (a "config" object goes on as its
// text), !revoke / !destroy for the system's two events on the service, or !sleep MS to let MS
// milliseconds pass. It prints each answer, every onStatusChanged call and the foreground
// notification; at the end of input it stops a running tunnel. The app's log goes to
// target/app.log.
package host;

import com.example.client.vpn.LinkXvpnVpnService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppMain {
    private static final String END = "\u0000end";

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        // Each log line starts with its time, as in logcat.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/app.log"), true, "UTF-8") {
            @Override
            public void println(String line) {
                super.println(LocalTime.now() + " " + line);
            }
        };
        AppHost host = new AppHost(Boolean.getBoolean("app.debuggable"), out::println);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.pump();
                continue;
            }
            if (line.equals(END)) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            if (line.equals("!revoke")) {
                host.revoke();
            } else if (line.equals("!destroy")) {
                host.destroyService();
            } else if (line.startsWith("!sleep ")) {
                host.pumpFor(Long.parseLong(line.substring(7).trim()));
            } else {
                int space = line.indexOf(' ');
                String method = space < 0 ? line : line.substring(0, space);
                try {
                    Map<String, Object> args = space < 0 ? new HashMap<>() : arguments(new JSONObject(line.substring(space + 1)));
                    out.println(describe(method, host.call(method, args)));
                } catch (JSONException e) {
                    out.println("bad arguments: " + e.getMessage());
                }
            }
        }
        // A stop still cleaning up ends by itself; a running tunnel is stopped.
        if (!host.pumpUntil(() -> !LinkXvpnVpnService.isServiceActive(), 1000)) {
            out.println("> stopTunnel (end of input)");
            out.println(describe("stopTunnel", host.stopIfActive()));
        }
    }

    static Map<String, Object> arguments(JSONObject json) throws JSONException {
        Map<String, Object> args = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            args.put(key, value == JSONObject.NULL ? null : value instanceof JSONObject ? value.toString() : value);
        }
        return args;
    }

    static String describe(String method, AppHost.Reply reply) {
        if (!reply.done) return "no answer to " + method;
        if (reply.code != null) return "error " + method + ": " + reply.code + (reply.message == null ? "" : " " + reply.message);
        Object value = reply.value instanceof Map ? new TreeMap<>((Map<?, ?>) reply.value) : reply.value;
        return "result " + method + ": " + value;
    }

    static String withoutSnapshot(Map<String, Object> args) {
        Map<String, Object> shown = new TreeMap<>(args);
        return shown.remove("snapshot") == null ? shown.toString() : shown + " +snapshot";
    }
}
