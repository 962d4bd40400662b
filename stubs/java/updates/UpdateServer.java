/*
 * Stand-in for the update API (https://api.updates.example) and the download host
 * (https://static.updates.example), which cannot be had here. One HTTPS server on 127.0.0.1:443 answers for
 * both names: stubs/hosts points them at this machine and stubs/tls.p12 holds their certificate. It serves
 * the release APKs of one folder, each named <buildNumber>.apk.
 */
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private UpdateServer() {
    }

    /** Starts serving the releases in the folder to the app with the given id and client key. */
    public static HttpsServer start(File releases, String applicationId, String clientKey) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/tls.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/system/version/check", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            if (!clientKey.equals(query.get("clientKey"))) {
                send(exchange, 403, "{\"message\":\"unknown client key\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long latest = -1;
            for (String name : releases.list()) {
                if (!name.matches("[0-9]+\\.apk")) continue;
                long build = Long.parseLong(name.substring(0, name.length() - 4));
                if (build > Long.parseLong(query.getOrDefault("buildNumber", "0")) && build > latest) latest = build;
            }
            String body = "{\"data\":{\"hasUpdate\":false}}";
            if (latest > 0) {
                String checksum = checksum(new File(releases, latest + ".apk"));
                body = String.format("{\"data\":{\"hasUpdate\":true,\"latest\":{\"applicationId\":\"%s\","
                        + "\"channelId\":\"official\",\"buildNumber\":\"%d\",\"checksumSha256\":\"%s\","
                        + "\"downloadUrl\":\"https://static.updates.example/releases/%2$d.apk\",\"forceUpdate\":false},"
                        + "\"scope\":{\"applicationId\":\"%1$s\",\"channelId\":\"official\",\"platform\":\"android\"}}}",
                        applicationId, latest, checksum);
            }
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/releases/", exchange -> {
            File release = new File(releases, new File(exchange.getRequestURI().getPath()).getName());
            if (release.isFile()) send(exchange, 200, Files.readAllBytes(release.toPath()));
            else send(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    /** The SHA-256 that the server offers for a release, in the form of checksumSha256. */
    public static String checksum(File release) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(release.toPath())));
        } catch (java.security.NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
