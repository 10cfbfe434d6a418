package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine that
 * keeps its users in memory. Under /api/v1/ it signs users in (POST users), lists the tasks 27 to
 * 33 (GET exercises), takes signed rewards (POST rewards), lists and takes payout requests (GET and
 * POST payouts) and support messages (POST messages), which it prints with the user's id.
 * A task is finished for the day of its last reward and offered again the next day.
 */
public class AppServer implements HttpHandler {

    private static final String[][] TASKS = {
            {"27", "20.00"}, {"28", "10.00"}, {"29", "10.00"}, {"30", "10.00"},
            {"31", "15.00"}, {"32", "50.00"}, {"33", "15.00"}};
    private static final String SURVEY = "{\"name\":\"Опрос\","
            + "\"name2\":\"Ответьте на несколько вопросов и получите 50 монет\",\"description\":\"pollfish\"}";

    private final Map<String, Account> accounts = new HashMap<>();
    private final String secret;
    private final HttpServer http;
    private final Gson gson = new Gson();

    private static class Account {
        final String id;
        int balance;
        final Map<String, Long> finished = new HashMap<>();
        final List<Map<String, String>> payouts = new ArrayList<>();

        Account(String id) {
            this.id = id;
        }
    }

    /**
     * Listens on the loopback address at the port given (0 for any free one). The secret signs
     * rewards, as the app's Keys.SECRET_KEY does.
     */
    public AppServer(int port, String secret) throws IOException {
        this.secret = secret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/", this);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        try (InputStream body = exchange.getRequestBody()) {
            params.putAll(params(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = accounts.get(auth != null ? auth.replaceFirst("^Bearer ", "") : params.get("token"));
        String route = exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Object answer;
        if (route.equals("POST users")) {
            String token = UUID.randomUUID().toString();
            Account created = new Account(String.valueOf(accounts.size() + 1));
            accounts.put(token, created);
            answer = data(map("token", token, "user_id", created.id));
        } else if (account == null) {
            answer = 401;
        } else if (route.equals("GET exercises")) {
            answer = exercises(account);
        } else if (route.equals("POST rewards")) {
            answer = reward(account, params);
        } else if (route.equals("GET payouts")) {
            answer = data(Collections.singletonMap("payouts", account.payouts));
        } else if (route.equals("POST payouts")) {
            answer = payout(account, params);
        } else if (route.equals("POST messages") && params.containsKey("message")) {
            System.out.println("Support message from user " + account.id + ": " + params.get("message"));
            answer = data(null);
        } else {
            answer = 404;
        }
        byte[] out = answer instanceof Integer ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer instanceof Integer ? (Integer) answer : 200, out.length > 0 ? out.length : -1);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private List<Map<String, Object>> exercises(Account account) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] task : TASKS) {
            Map<String, Object> exercise = new LinkedHashMap<>();
            exercise.put("id", task[0]);
            exercise.put("cost", task[1]);
            exercise.put("finish_time", finishedToday(account, task[0]));
            exercise.put("custom_data", task[0].equals("32") ? SURVEY : null);
            list.add(exercise);
        }
        return list;
    }

    private Object reward(Account account, Map<String, String> params) {
        String id = params.get("exercise_id");
        String cost = null;
        for (String[] task : TASKS) {
            cost = task[0].equals(id) ? task[1] : cost;
        }
        String signed = md5(id + params.get("date_start") + params.get("date_end") + secret);
        if (cost == null || !signed.equals(params.get("hash")) || finishedToday(account, id) != 0) {
            return 403;
        }
        int coins = (int) Float.parseFloat(cost);
        account.balance += coins;
        account.finished.put(id, System.currentTimeMillis() / 1000);
        return data(map("exercise_id", id, "coins", String.valueOf(coins)));
    }

    private Object payout(Account account, Map<String, String> params) {
        int coins;
        try {
            coins = Integer.parseInt(params.get("coins"));
        } catch (NumberFormatException e) {
            return 400;
        }
        if (coins <= 0 || coins > account.balance) {
            return 400;
        }
        account.balance -= coins;
        Map<String, String> payout = map("service", params.get("service"), "coins", String.valueOf(coins));
        payout.put("status", "0");
        payout.put("email", params.get("email"));
        payout.put("account_number", params.get("account_number"));
        account.payouts.add(payout);
        return data(payout);
    }

    /**
     * The time of the task's last reward when that was today, else 0.
     */
    private static long finishedToday(Account account, String id) {
        Long time = account.finished.get(id);
        ZoneId zone = ZoneId.systemDefault();
        boolean today = time != null
                && Instant.ofEpochSecond(time).atZone(zone).toLocalDate().equals(LocalDate.now(zone));
        return today ? time : 0;
    }

    private static Map<String, Object> data(Object data) {
        return Collections.singletonMap("data", data);
    }

    private static Map<String, String> map(String key1, String value1, String key2, String value2) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
