/*
 * Stand-in for the app's own server at update-host.example (registration, version check,
 * APK download), which is not in the project: a small HTTP server on the JDK's
 * com.sun.net.httpserver. The app reaches it with the JVM settings http.proxyHost=127.0.0.1
 * and http.proxyPort=<its port>, so the app's URLs stay as they are.
 */
package updatehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateHostServer {
    /** 手機號碼 → 註冊的 token */
    public final Map<String, String> mRegIds = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public UpdateHostServer(int port, String version, File apk) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/GCM/setRegID.aspx", exchange -> {
            Map<String, String> query = query(exchange);
            String mob_no = query.get("MOB_NO");
            String reg_id = query.get("REG_ID");
            if (mob_no == null || mob_no.isEmpty() || reg_id == null || reg_id.isEmpty()) {
                text(exchange, "ERR MOB_NO and REG_ID are needed");
            } else {
                mRegIds.put(mob_no, reg_id);
                text(exchange, "OK");
            }
        });
        mServer.createContext("/GCM/chkAppVer.aspx", exchange -> text(exchange, version));
        mServer.createContext("/a/getAPK.aspx", exchange -> {
            if (apk == null) {
                text(exchange, "ERR no APK");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + apk.getName());
            exchange.sendResponseHeaders(200, apk.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(apk.toPath(), out);
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void text(HttpExchange exchange, String line) throws IOException {
        byte[] body = (line == null ? "" : line + "\r\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
