// Replacement of the app's backend "bucket" API (stubserver): GET /api/v1/attendance/bucket, for a caller that sends
// the X-Authorization-Firebase header, answers the server clock and the attendance bucket of that clock in the
// server's zone: {"timer": epoch ms, "timeZoneId": zone id, "bucket": "yyyyMM", "key": "D<day>"}.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class BucketHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                ReplacementServers.reply(exchange, 405, ReplacementServers.error("Method not allowed"));
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("X-Authorization-Firebase");
            if (token == null || token.trim().isEmpty()) {
                ReplacementServers.reply(exchange, 401, ReplacementServers.error("Missing X-Authorization-Firebase"));
                return;
            }
            ReplacementServers.reply(exchange, 200, bucket(ReplacementServers.now(), ReplacementServers.zoneId()).toString());
        } finally {
            exchange.close();
        }
    }

    static JsonObject bucket(long timer, String zoneId) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(timer);
        JsonObject body = new JsonObject();
        body.addProperty("timer", timer);
        body.addProperty("timeZoneId", zoneId);
        body.addProperty("bucket", String.format(Locale.US, "%04d%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
        body.addProperty("key", "D" + calendar.get(Calendar.DAY_OF_MONTH));
        return body;
    }
}
