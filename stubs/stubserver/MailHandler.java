// Replacement of the mail API (stubserver): POST /api/v1/transmissions with a non-empty Authorization header and a
// SparkPost-style body {"recipients":[{"address":..}], "content":{"from":..,"subject":..,"html":..}} keeps the
// message's recipients, subject and html (ReplacementServers.mails()) and answers the accepted and rejected
// recipient counts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MailHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                ReplacementServers.reply(exchange, 405, ReplacementServers.error("Method not allowed"));
                return;
            }
            // Any non-empty value is accepted here, unlike SparkPost, which checks the API key and
            // answers 401 for a key it does not know.
            String key = exchange.getRequestHeaders().getFirst("Authorization");
            if (key == null || key.trim().isEmpty()) {
                ReplacementServers.reply(exchange, 401, ReplacementServers.error("Unauthorized."));
                return;
            }
            Mail mail;
            try {
                mail = parse(readBody(exchange.getRequestBody()));
            } catch (RuntimeException e) {
                ReplacementServers.reply(exchange, 400, ReplacementServers.error("Invalid transmission: " + e.getMessage()));
                return;
            }
            if (mail.getRecipients().isEmpty()) {
                ReplacementServers.reply(exchange, 400, ReplacementServers.error("At least one valid recipient is required"));
                return;
            }
            // No mail goes out in this stub: the message is only kept in memory and every parsed
            // recipient counts as accepted, unlike SparkPost, which delivers the message and can
            // reject recipients.
            long id = ReplacementServers.keep(mail);
            JsonObject results = new JsonObject();
            results.addProperty("total_rejected_recipients", 0);
            results.addProperty("total_accepted_recipients", mail.getRecipients().size());
            results.addProperty("id", String.valueOf(id));
            JsonObject body = new JsonObject();
            body.add("results", results);
            ReplacementServers.reply(exchange, 200, body.toString());
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Mail parse(String text) {
        JsonObject body = JsonParser.parseString(text).getAsJsonObject();
        List<String> recipients = new ArrayList<>();
        JsonArray array = body.has("recipients") ? body.getAsJsonArray("recipients") : new JsonArray();
        for (JsonElement recipient : array) {
            JsonElement address = recipient.getAsJsonObject().get("address");
            if (address != null && !address.isJsonNull()) {
                recipients.add(address.getAsString());
            }
        }
        JsonObject content = body.has("content") ? body.getAsJsonObject("content") : new JsonObject();
        return new Mail(recipients, string(content, "subject"), string(content, "html"));
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
