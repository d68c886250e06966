// Stand-in for the embedded file-sharing core (its own native library, reached by reflection from
// EmbeddedCoreHost), which can't be had here. Only startHost and stopHost: startHost opens a plain
// HTTP listener on the loopback at the given port (0 takes a free one) and returns its base URL;
// stopHost closes it. Nothing else of the core is rebuilt.
package com.evrorio.mobilebind.mobilebind;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public abstract class Mobilebind {
    private static HttpServer server;

    public static synchronized String startHost(String appDataDir, String downloadDir, String deviceName,
            String platform, long port, boolean receiveConfirm, boolean tlsEncryptionEnabled,
            boolean integrityCheckEnabled, String conflictStrategy) throws IOException {
        if (server != null) {
            throw new IllegalStateException("host already running");
        }
        HttpServer listener = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), (int) port), 0);
        byte[] body = (deviceName + " (" + platform + ")\n").getBytes(StandardCharsets.UTF_8);
        listener.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        listener.start();
        server = listener;
        return "http://127.0.0.1:" + listener.getAddress().getPort();
    }

    public static synchronized void stopHost() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
