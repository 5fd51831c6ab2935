package ar.com.pelbefen.app;

import com.getcapacitor.PluginHandle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start command (see README): starts the app under Robolectric and, for each line of the
 * JSON-lines file named by -Dapp.script, does what the web page or the system would do, printing
 * every answer and event as one JSON line. Without a file it prints the registered plugins.
 */
@RunWith(AppHostRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        String script = System.getProperty("app.script", "");
        if (script.isEmpty()) {
            System.out.println(new JSONObject().put("plugins", new JSONArray(plugins(host))));
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(script), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject step = new JSONObject(line);
                if (step.has("call")) {
                    String[] name = step.getString("call").split("\\.", 2);
                    JSONObject answer = host.call(name[0], name[1], step.optJSONObject("options"),
                            step.optLong("timeoutMs", 30_000), AppStart::print);
                    print(answer);
                } else if (step.has("broadcast")) {
                    JSONObject broadcast = step.getJSONObject("broadcast");
                    host.broadcast(broadcast.getString("component"), broadcast.optString("action", null),
                            broadcast.optJSONObject("extras"));
                } else if (step.has("wait")) {
                    host.waitFor(step.getLong("wait"));
                }
                for (JSONObject event : host.drain()) print(event);
            }
        }
    }

    private static void print(JSONObject message) {
        System.out.println(message);
    }

    @SuppressWarnings("unchecked")
    static TreeSet<String> plugins(AppHost host) throws Exception {
        Field field = com.getcapacitor.Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        return new TreeSet<>(((Map<String, PluginHandle>) field.get(host.activity.getBridge())).keySet());
    }
}
