/*
 * Stand-in for the online TTS web service, which can't be had here: a plain JDK HTTP server on a
 * loopback port chosen at start, for the tests and the example. It issues tokens only for the
 * client id and secret it is started with, refuses unknown tokens (401) and empty texts (400), and
 * answers a text with 16 kHz mono 16-bit WAV audio computed from the text and the voice settings:
 * a tone per character, shorter with speed, higher with pitch, louder with volume.
 */
package ttsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TTSServer {
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The form of the last speech request answered with audio. */
    public volatile Map<String, String> lastForm;

    public TTSServer(String clientId, String clientSecret, int port) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/token", this::token);
        server.createContext("/tts", this::speak);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + path;
    }

    public String tokenUrl() {
        return url("/oauth/token");
    }

    public String speakUrl() {
        return url("/tts");
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (!"client_credentials".equals(query.get("grant_type")) || !clientId.equals(query.get("client_id"))
                || !clientSecret.equals(query.get("client_secret"))) {
            answer(exchange, 401, "{\"error\":\"invalid_client\"}".getBytes(UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer(exchange, 200, ("{\"access_token\":\"" + token + "\",\"expires_in\":2592000}").getBytes(UTF_8));
    }

    private void speak(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String text = form.get("text");
        if (!tokens.contains(form.get("token"))) {
            answer(exchange, 401, "{\"error\":\"invalid_token\"}".getBytes(UTF_8));
        } else if (text == null || text.trim().isEmpty()) {
            answer(exchange, 400, "{\"error\":\"empty_text\"}".getBytes(UTF_8));
        } else {
            lastForm = form;
            answer(exchange, 200, wav(text, form));
        }
    }

    private static byte[] wav(String text, Map<String, String> form) {
        double speed = setting(form, "speed");
        double pitch = setting(form, "pitch");
        double volume = setting(form, "volume");
        int samplesPerChar = (int) (16000 / (5 + speed));
        ByteBuffer wav = ByteBuffer.allocate(44 + text.length() * samplesPerChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(US_ASCII)).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes(US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(US_ASCII)).putInt(wav.capacity() - 44);
        for (char c : text.toCharArray()) {
            double frequency = (200 + c % 800) * (1 + (pitch - 5) / 10);
            for (int s = 0; s < samplesPerChar; s++) {
                wav.putShort((short) (3000 * (volume + 1) * Math.sin(2 * Math.PI * frequency * s / 16000)));
            }
        }
        return wav.array();
    }

    /** A 0..9 voice setting, 5 when not sent. */
    private static double setting(Map<String, String> form, String name) {
        return form.containsKey(name) ? Double.parseDouble(form.get(name)) : 5;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, split), UTF_8), URLDecoder.decode(pair.substring(split + 1), UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
