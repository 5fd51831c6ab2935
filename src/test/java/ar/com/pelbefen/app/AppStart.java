package ar.com.pelbefen.app;

import android.webkit.WebView;

import com.getcapacitor.PluginHandle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start command (see README): starts the app under Robolectric and, for each line of the
 * JSON-lines file named by -Dapp.script, does what the web page, the user, the court pages or the
 * system would do, printing every answer, event and device step as one JSON line. The device's
 * part (screens, services and pickers the app starts) is AppHost's. Without a file it prints the
 * registered plugins.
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
        host.device(AppStart::print);
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(script), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject step = new JSONObject(line);
                if (step.has("call")) {
                    call(host, step);
                } else if (step.has("broadcast")) {
                    JSONObject broadcast = step.getJSONObject("broadcast");
                    host.broadcast(broadcast.getString("component"), broadcast.optString("action", null),
                            broadcast.optJSONObject("extras"));
                } else if (step.has("wait")) {
                    host.waitFor(step.getLong("wait"));
                } else if (step.has("tap")) {
                    if (!host.tap(step.getString("tap"))) print(AppHost.json("tap", step.get("tap"), "found", false));
                } else if (step.has("screen")) {
                    host.idle();
                    print(host.look());
                } else if (step.has("pick")) {
                    pick(host, step);
                } else if (step.has("page")) {
                    page(host, step);
                } else if (step.has("back")) {
                    host.back();
                } else if (step.has("permission")) {
                    permission(host, step);
                }
                host.idle();
                for (JSONObject event : host.drain()) print(event);
            }
        }
    }

    /**
     * Posts the call and prints its answer; an addListener call is only registered. When a screen
     * or picker opens meanwhile it is the user's turn: the answer prints when it comes.
     */
    private static void call(AppHost host, JSONObject step) throws Exception {
        String[] name = step.getString("call").split("\\.", 2);
        String id = host.post(name[0], name[1], step.optJSONObject("options"));
        if ("addListener".equals(name[1])) {
            JSONObject options = step.optJSONObject("options");
            print(AppHost.json("listener", options == null ? null : options.optString("eventName"), "callbackId", id));
            return;
        }
        int opened = host.opened;
        long timeoutMs = step.optLong("timeoutMs", 30_000);
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(5)) {
            host.idle();
            boolean answered = false;
            for (JSONObject message : host.drain()) {
                print(message);
                answered |= id.equals(message.optString("callbackId"));
            }
            if (answered || host.opened != opened) return;
        }
        print(AppHost.json("callbackId", id, "error", step.getString("call") + " gave no answer in " + timeoutMs + " ms"));
    }

    /** Answers the open picker with a file under -Dapp.files (or the line's own path), or closes it. */
    private static void pick(AppHost host, JSONObject step) throws Exception {
        long end = System.currentTimeMillis() + step.optLong("timeoutMs", 5_000);
        while (host.picker == null && System.currentTimeMillis() < end) host.waitFor(20);
        if (host.picker == null) {
            print(AppHost.json("pick", step.get("pick"), "error", "no picker is open"));
            return;
        }
        Object pick = step.get("pick");
        if (pick instanceof JSONObject && ((JSONObject) pick).optBoolean("cancel")) {
            host.pick(null);
            return;
        }
        File file = new File(String.valueOf(pick));
        if (!file.isAbsolute()) file = new File(System.getProperty("app.files", "target/app-files"), file.getPath());
        host.pick(host.document(file.getAbsoluteFile()));
        print(AppHost.json("picked", file.getAbsolutePath()));
    }

    /** Answers the open permission prompt: "allow" grants what it asks, anything else denies it. */
    private static void permission(AppHost host, JSONObject step) throws Exception {
        long end = System.currentTimeMillis() + step.optLong("timeoutMs", 5_000);
        while (!host.promptOpen() && System.currentTimeMillis() < end) host.waitFor(20);
        if (!host.answerPrompt("allow".equals(step.getString("permission")))) {
            print(AppHost.json("permission", step.get("permission"), "error", "no permission prompt is open"));
        }
    }

    /**
     * Plays the page in the current screen's WebView (or the hidden one the app drives): loads the
     * URL as the WebView reports it, sets what the page's scanner answers to every scan and how
     * high the page is laid out, posts the page's messages to the app's listeners, answers the
     * scripts the app evaluates in order, and makes the page's calls to the app's bridge objects.
     */
    private static void page(AppHost host, JSONObject step) throws Exception {
        long timeoutMs = step.optLong("timeoutMs", 5_000);
        WebView web = host.webView("hidden".equals(step.optString("webView")));
        if (web == null) {
            print(AppHost.json("page", step.get("page"), "error", "no WebView"));
            return;
        }
        if (!step.isNull("page")) {
            String url = step.getString("page").isEmpty() ? web.getUrl() : step.getString("page");
            host.scanner(web, null);
            AppHost.load(web, url);
            print(AppHost.json("page", url));
        }
        if (step.has("scan")) host.scanner(web, step.getJSONObject("scan"));
        if (step.has("contentHeight")) AppHost.layOut(web, step.getInt("contentHeight"));
        host.idle();
        JSONArray messages = step.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            String listener = messages.getJSONArray(i).getString(0);
            List<String> before = DeviceWebMessages.replies(web, listener);
            List<String> replies = DeviceWebMessages.post(web, listener, messages.getJSONArray(i).getString(1));
            if (replies == null) {
                print(AppHost.json("message", listener, "found", false));
                continue;
            }
            host.idle();
            synchronized (replies) {
                print(AppHost.json("message", listener, "replies", new JSONArray(replies.subList(before.size(), replies.size()))));
            }
        }
        JSONArray answers = step.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            Object answer = answers.get(i);
            JSONObject marked = answer instanceof JSONObject && ((JSONObject) answer).has("script") ? (JSONObject) answer : null;
            String answered = marked == null ? host.answer(web, null, answer, timeoutMs)
                    : host.answer(web, marked.getString("script"), marked.get("value"), timeoutMs);
            print(answered == null ? AppHost.json("answer", answer, "error", "no script came in " + timeoutMs + " ms")
                    : AppHost.json("answered", answered.substring(0, Math.min(120, answered.length()))));
        }
        JSONArray bridge = step.optJSONArray("bridge");
        for (int i = 0; bridge != null && i < bridge.length(); i++) {
            JSONArray call = bridge.getJSONArray(i);
            List<String> arguments = new ArrayList<>();
            for (int j = 1; j < call.length(); j++) arguments.add(call.getString(j));
            Object result = AppHost.callBridge(web, call.getString(0), arguments);
            if (result != null) print(AppHost.json("bridge", call.getString(0), "returned", result));
            host.idle();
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
