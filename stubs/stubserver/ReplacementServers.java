// Replacement servers (stubserver) for the app's two outside servers, on 127.0.0.1 only: the app's backend bucket API
// (BucketHandler) and the mail API (MailHandler), both on one port. start() also points the app at them through the
// System property am4aib.server (read by AMApp.serverUrl). Settings: the server's time zone (setZone, or System
// property am4aib.server.zone; default the JVM's zone) and a clock offset in ms (setClockOffset, or
// am4aib.server.clockOffsetMs; default 0) added to the real wall clock.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class ReplacementServers {

    private static final String SERVER_PROPERTY = "am4aib.server";
    private static final String ZONE_PROPERTY = "am4aib.server.zone";
    private static final String CLOCK_OFFSET_PROPERTY = "am4aib.server.clockOffsetMs";

    private static HttpServer sServer;
    private static volatile String sZoneId;
    private static volatile Long sClockOffsetMs;
    private static final List<Mail> sMails = new ArrayList<>();
    private static long sNextMailId = 1;

    private ReplacementServers() {
    }

    /**
     * Starts both APIs on 127.0.0.1:port (0 = a free port) and returns the port. When already
     * running, returns the running port.
     */
    public static synchronized int start(int port) {
        if (sServer == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.createContext("/api/v1/attendance/bucket", new BucketHandler());
                server.createContext("/api/v1/transmissions", new MailHandler());
                server.start();
                sServer = server;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty(SERVER_PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort());
        }
        return sServer.getAddress().getPort();
    }

    /** The messages the mail API accepted, oldest first. */
    public static List<Mail> mails() {
        synchronized (sMails) {
            return new ArrayList<>(sMails);
        }
    }

    public static void clearMails() {
        synchronized (sMails) {
            sMails.clear();
        }
    }

    /** The bucket server's zone id; null goes back to the System property, else the JVM's zone. */
    public static void setZone(String zoneId) {
        sZoneId = zoneId;
    }

    /** Added to the real wall clock for the bucket server's time; null goes back to the System property, else 0. */
    public static void setClockOffset(Long offsetMs) {
        sClockOffsetMs = offsetMs;
    }

    static String zoneId() {
        if (sZoneId != null) {
            return sZoneId;
        }
        return System.getProperty(ZONE_PROPERTY, TimeZone.getDefault().getID());
    }

    /** The server's clock in epoch ms. The real wall clock (java.time), not a test's simulated one. */
    static long now() {
        Long offset = sClockOffsetMs;
        if (offset == null) {
            offset = Long.parseLong(System.getProperty(CLOCK_OFFSET_PROPERTY, "0").trim());
        }
        return Clock.systemUTC().millis() + offset;
    }

    static long keep(Mail mail) {
        synchronized (sMails) {
            sMails.add(mail);
            return sNextMailId++;
        }
    }

    static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body.toString();
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
