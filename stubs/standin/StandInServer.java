/*
 * Server stand-in, on loopback, for the services the client talks to and that can't be had here:
 * the sign-in service, the update service, the analytics collector (plain HTTP on one port) and
 * the agreement documents (HTTPS on another port, with a key made by keytool at start).
 * Its folder holds users.txt ("email password [disabled]" a line), update/<Win|Linux>/<version>.<suffix>
 * and doc/*.html. Run: java -cp target/classes standin.StandInServer <folder> <httpPort> <httpsPort>
 */
package standin;

import cn.hutool.core.comparator.VersionComparator;
import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final long TOKEN_SECONDS = 3600;

    private final File folder;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Every message the analytics collector has taken, in order. */
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    public StandInServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args[0])).start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    public StandInServer start(int httpPort, int httpsPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        http.createContext("/api/v1/auth/nonce", this::nonce);
        http.createContext("/api/v1/auth/sessions", this::sessions);
        http.createContext("/api/v1/auth/password", this::password);
        http.createContext("/NSvpn/CheckVersion/", this::checkVersion);
        http.createContext("/NSvpn/ClientDownLoad/", this::download);
        http.createContext("/sa", this::collect);
        http.start();
        if (httpsPort > 0) {
            https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/doc/", this::document);
            https.start();
        }
        System.out.printf("stand-in server on http %d, https %d, folder %s%n", httpPort, httpsPort, folder);
        return this;
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    private SSLContext sslContext() throws Exception {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "standin",
                "-dname", "CN=appsrv", "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "standin".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void nonce(HttpExchange exchange) throws IOException {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        send(exchange, 200, new JSONObject().set("nonce", nonce).toString());
    }

    private void sessions(HttpExchange exchange) throws IOException {
        JSONObject body = JSONUtil.parseObj(read(exchange));
        String userDomain = body.getStr("userDomain");
        if ("PUT".equals(exchange.getRequestMethod())) {
            String owner = refreshTokens.remove(String.valueOf(body.getStr("refreshToken")));
            if (owner == null || !owner.equals(userDomain)) {
                send(exchange, 401, "");
                return;
            }
            send(exchange, 200, tokens(userDomain));
            return;
        }
        String[] user = users().get(userDomain);
        String nonce = body.getStr("nonce");
        if (user == null || nonce == null || !nonces.remove(nonce)
                || !SecureUtil.sha256(nonce + user[1]).equals(body.getStr("authPassword"))) {
            send(exchange, 401, "");
        } else if (user.length > 2 && "disabled".equals(user[2])) {
            send(exchange, 403, "");
        } else {
            send(exchange, 200, tokens(userDomain));
        }
    }

    private String tokens(String userDomain) {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, userDomain);
        refreshTokens.put(refreshToken, userDomain);
        return new JSONObject()
                .set("userId", SecureUtil.md5(userDomain))
                .set("accessToken", accessToken)
                .set("accessTokenExpiredAt", Instant.now().getEpochSecond() + TOKEN_SECONDS)
                .set("refreshToken", refreshToken)
                .set("templateId", "default").toString();
    }

    private synchronized void password(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String userDomain = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        JSONObject body = JSONUtil.parseObj(read(exchange));
        Map<String, String[]> users = users();
        String[] user = userDomain == null ? null : users.get(userDomain);
        if (user == null) {
            send(exchange, 401, "");
        } else if (!user[1].equals(body.getStr("oldPassword")) || body.getStr("newPassword", "").isEmpty()) {
            send(exchange, 400, "");
        } else {
            user[1] = body.getStr("newPassword");
            List<String> lines = new ArrayList<>();
            users.values().forEach(u -> lines.add(String.join(" ", u)));
            Files.write(new File(folder, "users.txt").toPath(), lines, StandardCharsets.UTF_8);
            send(exchange, 200, "");
        }
    }

    private Map<String, String[]> users() throws IOException {
        Map<String, String[]> users = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File(folder, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 2) {
                users.put(fields[0], fields);
            }
        }
        return users;
    }

    /** The newest file in update/<os>/ whose version (its name without suffix) is above the asked one, or none. */
    private File newest(String os, String version) {
        File[] files = new File(folder, "update/" + os).listFiles();
        return Arrays.stream(files == null ? new File[0] : files)
                .filter(file -> VersionComparator.INSTANCE.compare(FileUtil.mainName(file), version) > 0)
                .max(Comparator.comparing(FileUtil::mainName, VersionComparator.INSTANCE)).orElse(null);
    }

    private void checkVersion(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File newest = newest(path[3], path[4]);
        send(exchange, 200, newest == null ? "" : FileUtil.mainName(newest));
    }

    private void download(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File[] files = new File(folder, "update/" + path[3]).listFiles((dir, name) -> name.startsWith(path[4] + "."));
        if (files == null || files.length == 0) {
            send(exchange, 404, "");
            return;
        }
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"tunnelia-" + files[0].getName() + "\"");
        exchange.sendResponseHeaders(200, files[0].length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(files[0].toPath(), out);
        }
    }

    private void collect(HttpExchange exchange) throws IOException {
        for (Object message : JSONUtil.parseArray(read(exchange))) {
            JSONObject event = (JSONObject) message;
            events.add(event);
            System.out.printf("collector took %s %s%n", event.get("event"), event.get("distinct_id"));
        }
        send(exchange, 200, "");
    }

    private void document(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().replace("..", ""));
        if (!file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        send(exchange, 200, Files.readString(file.toPath()));
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
