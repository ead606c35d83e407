// Stand-in for the ad network's servers, which cannot be reached here: sign-in, ads, tracking,
// ad images, coins, audio campaigns, their audio and logo files, and audio impressions. It is not
// the real network; it answers each request from what the request carries, on this machine only.
//
// Start it from the project's root, as root (port 443): java stubs/AdNetwork.java
// The plug-in's JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts its
// certificate through stubs/adnet.p12 (-Djavax.net.ssl.trustStore); pom.xml sets both.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AdNetwork {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final int AUDIO_SECONDS = 3;
    static final Properties users = new Properties();
    static final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
    static final Map<String, Integer> counts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        try (FileInputStream in = new FileInputStream("stubs/users.properties")) {
            users.load(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/adnet.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", AdNetwork::handle);
        server.start();
        System.out.println("ad network stand-in listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] answer; // status, content type, body, what was recorded
        try {
            answer = answer(exchange.getRequestMethod(), path, body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            answer = new String[] {"400", "text/plain", "bad request: " + e.getMessage(), ""};
        }
        byte[] bytes = answer[1].startsWith("text") || answer[1].endsWith("json")
                ? answer[2].getBytes(StandardCharsets.UTF_8) : answer[2].getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", answer[1]);
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + path + " " + answer[0] + " " + answer[3]);
    }

    static String[] answer(String method, String path, String body, String authorization) throws IOException {
        if (method.equals("POST") && path.equals("/token")) {
            Map<String, String> form = form(body);
            String user = form.getOrDefault("username", "");
            String password = form.get("password");
            if (!"password".equals(form.get("grant_type")) || user.isEmpty() || password == null
                    || !password.equals(users.getProperty(user))) {
                return new String[] {"401", "application/json", "{\"error\": \"invalid_grant\"}", "refused " + user};
            }
            byte[] random = new byte[24];
            new SecureRandom().nextBytes(random);
            String token = java.util.HexFormat.of().formatHex(random);
            tokenUsers.put(token, user);
            return json("{\"access_token\": \"" + token + "\"}", "token for " + user);
        }
        if (method.equals("POST") && path.equals("/ads")) {
            String unit = field(body, "adUnitId"), width = field(body, "adSizeWidth"), height = field(body, "adSizeHeight");
            if (unit == null || unit.isEmpty() || width == null || height == null) {
                return new String[] {"400", "application/json", "{\"error\": \"adUnitId and size needed\"}", "no ad"};
            }
            String adId = UUID.randomUUID().toString();
            String image = "https://middleware.adnet.example/images/" + Integer.parseInt(width) + "x"
                    + Integer.parseInt(height) + "/" + adId + ".png";
            return json("[{\"adId\": \"" + adId + "\", \"image\": \"" + image
                    + "\", \"tracking\": [\"https://middleware.adnet.example/track/" + adId + "\"]}]",
                    "ad " + adId + " for " + unit);
        }
        if (method.equals("GET") && path.startsWith("/images/")) {
            String[] size = path.split("/")[2].split("x");
            return png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), new Color(0x1565C0));
        }
        if (method.equals("GET") && path.startsWith("/track/")) {
            int hits = count(path);
            return json("{\"hits\": " + hits + "}", "tracking hit " + hits + " for " + path.substring(7));
        }
        if (method.equals("POST") && path.equals("/coins")) {
            String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
            String user = tokenUsers.get(token);
            if (user == null) {
                return new String[] {"401", "application/json", "{\"error\": \"unknown token\"}", "no coin"};
            }
            int balance = count("coins/" + user);
            return json("{\"adRequestId\": \"" + field(body, "adRequestId") + "\", \"balance\": " + balance + "}",
                    "coin for " + user + ", balance " + balance);
        }
        if (method.equals("POST") && path.equals("/audioAdsImp")) {
            String campaign = field(body, "campaignId"), unit = field(body, "adUnitId");
            int impressions = count("impressions/" + campaign + "/" + unit);
            return json("{\"campaignId\": \"" + campaign + "\", \"adUnitId\": \"" + unit
                    + "\", \"impressions\": " + impressions + "}", "impression " + impressions + " of " + campaign + " in " + unit);
        }
        if (method.equals("GET") && path.startsWith("/audioAdsCheck/")) {
            String unit = path.substring("/audioAdsCheck/".length());
            if (unit.isEmpty()) {
                return new String[] {"404", "application/json", "{\"error\": \"no ad unit\"}", "no campaign"};
            }
            String campaign = "campaign-" + unit;
            String files = "https://api.player.adnet.example/files/" + campaign;
            return json("{\"campaignId\": \"" + campaign + "\", \"audioDelayTime\": 2, \"audioLoopDelayTime\": 3, "
                    + "\"files\": {\"audioFileSlug\": \"" + files + ".wav\", \"logoFileSlug\": \"" + files + "-logo.png\"}}",
                    campaign + " for " + unit);
        }
        if (method.equals("GET") && path.startsWith("/files/") && path.endsWith("-logo.png")) {
            return png(400, 200, new Color(0xE65100));
        }
        if (method.equals("GET") && path.startsWith("/files/") && path.endsWith(".wav")) {
            String[] wav = wav();
            wav[3] = "audio download " + count(path);
            return wav;
        }
        return new String[] {"404", "text/plain", "not found", ""};
    }

    static String[] json(String body, String recorded) {
        return new String[] {"200", "application/json", body, recorded};
    }

    static int count(String key) {
        return counts.merge(key, 1, Integer::sum);
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** A string field of a flat JSON object, or null when it is missing or JSON null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** A solid rectangle of the given size and colour. */
    static String[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new String[] {"200", "image/png", out.toString(StandardCharsets.ISO_8859_1), width + "x" + height + " image"};
    }

    /** A 440 Hz tone of AUDIO_SECONDS seconds, 8 kHz, 16-bit mono. */
    static String[] wav() throws IOException {
        int rate = 8000;
        byte[] samples = new byte[rate * AUDIO_SECONDS * 2];
        for (int i = 0; i < samples.length / 2; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            samples[2 * i] = (byte) s;
            samples[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
                AudioFileFormat.Type.WAVE, out);
        return new String[] {"200", "audio/wav", out.toString(StandardCharsets.ISO_8859_1), ""};
    }
}
