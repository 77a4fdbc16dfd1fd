/*
 * Stand-in for the EWMS server, which can't be had here: a small working replacement that serves
 * the three paths the app posts to, under /ewms, and keeps what it is sent in memory. It checks no
 * user or token (sign-in is not rebuilt).
 *
 *   java stubs/ewms/EwmsServer.java PORT ID=NAME...     (the health centres it knows)
 *
 * Tests start it in-process with new EwmsServer(port, centres).start().
 */
package ewms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EwmsServer {

    /** Answers to /saveBagWeight.html, as the app's Constants name them. */
    static final int DATA_SUCCESS = 1, ERROR_WEIGHT_ALREADY_EXISTS = -2, INVALID_QR_CODE = -5;

    /** One member of a flat JSON object: a quoted name, then a quoted text or a bare word. */
    private static final Pattern MEMBER = Pattern.compile(
            "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[\\w.+-]+)\\s*(?:,|$)");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    /** The health centres, id to name. */
    private final Map<String, String> centres;
    /** The stored bag weights, colid to the json it was sent with. */
    public final Map<String, String> weights = new ConcurrentHashMap<>();
    /** The verified collection records. */
    public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EwmsServer(int port, Map<String, String> centres) throws IOException {
        this.centres = centres;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ewms/saveBagWeight.html", exchange -> reply(exchange, saveBagWeight(form(exchange))));
        server.createContext("/ewms/showHealthCenter.html", exchange -> reply(exchange, healthCenters()));
        server.createContext("/ewms/showVerifyRecord.html", exchange -> reply(exchange, verifyRecord(form(exchange))));
    }

    public EwmsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private String saveBagWeight(Map<String, String> form) {
        Map<String, String> bag = readObject(form.get("json"));
        String colid = bag == null ? null : bag.get("colid");
        if (colid == null || colid.isEmpty()) {
            return "{\"status\":" + INVALID_QR_CODE + "}";
        }
        if (weights.putIfAbsent(colid, form.get("json")) != null) {
            return "{\"status\":" + ERROR_WEIGHT_ALREADY_EXISTS + "}";
        }
        System.out.println("stored bag weight " + form.get("json"));
        return "{\"status\":" + DATA_SUCCESS + "}";
    }

    private String healthCenters() {
        List<String> names = new ArrayList<>();
        for (String name : centres.values()) {
            names.add(quote(name));
        }
        return "{\"jsnArrName\":[" + String.join(",", names) + "],\"jsnArrId\":["
                + String.join(",", centres.keySet()) + "]}";
    }

    private String verifyRecord(Map<String, String> form) {
        Map<String, String> record = readObject(form.get("json"));
        if (record == null || !centres.containsKey(record.get("hnid")) || record.get("crid") == null) {
            return "{\"rec_verified\":\"REFUSED\"}";
        }
        records.add(record);
        System.out.println("stored verified record " + form.get("json"));
        return "{\"rec_verified\":\"SUCCESS\"}";
    }

    /** Reads a flat JSON object into its members' texts (a JSON null is left out); null when the text is not one. */
    static Map<String, String> readObject(String text) {
        String body = text == null ? "" : text.trim();
        if (!body.startsWith("{") || !body.endsWith("}")) {
            return null;
        }
        body = body.substring(1, body.length() - 1);
        Map<String, String> members = new LinkedHashMap<>();
        Matcher member = MEMBER.matcher(body);
        int at = 0;
        while (at < body.length() && !body.substring(at).trim().isEmpty()) {
            if (!member.find(at) || member.start() != at) {
                return null;
            }
            String value = member.group(2);
            if (value.startsWith("\"")) {
                members.put(unescape(member.group(1)), unescape(value.substring(1, value.length() - 1)));
            } else if (!value.equals("null")) {
                members.put(unescape(member.group(1)), value);
            }
            at = member.end();
        }
        return members;
    }

    private static String unescape(String text) {
        Matcher escape = ESCAPE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (escape.find()) {
            String code = escape.group(1);
            char c = code.length() == 5 ? (char) Integer.parseInt(code.substring(1), 16)
                    : "bfnrt".indexOf(code.charAt(0)) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(code.charAt(0))) : code.charAt(0);
            escape.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return escape.appendTail(out).toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The health centres given as ID=NAME, id to name; an id must be a whole number. */
    public static Map<String, String> centres(String... idNames) {
        Map<String, String> centres = new LinkedHashMap<>();
        for (String idName : idNames) {
            String[] centre = idName.split("=", 2);
            centres.put(String.valueOf(Integer.parseInt(centre[0])), centre[1]);
        }
        return centres;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> centres = centres(Arrays.copyOfRange(args, 1, args.length));
        new EwmsServer(Integer.parseInt(args[0]), centres).start();
        System.out.println("EWMS stand-in serving " + centres + " on http://127.0.0.1:" + args[0] + "/ewms");
    }
}
