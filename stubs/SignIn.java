/* Stand-in for the sign-in service at https://api.example, sessions in memory: java stubs/SignIn.java PORT
 * (0 takes a free one) prints its base URL, which the app takes as -Dapi.url. */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignIn {
    public static void main(String[] a) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        Map<String, Long> made = new ConcurrentHashMap<>();
        Map<String, String> tokens = new ConcurrentHashMap<>(), emails = new ConcurrentHashMap<>();
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery(), id = path.replaceAll(".*/", ""), body = "";
            String email = q == null || !q.startsWith("email=") ? "" : URLDecoder.decode(q.substring(6), "UTF-8");
            String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie")).replace("session_token=", "");
            int code = 404;
            if (path.equals("/auth/intents") && x.getRequestMethod().equals("POST")) {
                made.put(id = UUID.randomUUID().toString(), System.currentTimeMillis());
                code = 201;
                body = "{\"auth_url\":\"" + base + "/login/" + id + "\",\"updates_url\":\"" + base + "/auth/intents/" + id + "\"}";
            } else if (path.startsWith("/login/") && made.containsKey(id)) {
                code = email.isEmpty() ? 400 : 200;
                if (code == 200) emails.put(tokens.computeIfAbsent(id, k -> UUID.randomUUID().toString()), email);
                body = code == 200 ? "Signed in as " + email : "Add ?email=";
            } else if (path.startsWith("/auth/intents/")) {
                code = System.currentTimeMillis() - made.getOrDefault(id, 0L) > 15 * 60_000 ? 410 : 200;
                body = tokens.containsKey(id) ? "{\"state\":\"authenticated\",\"session_token\":\"" + tokens.get(id) + "\"}" : "{\"state\":\"pending\"}";
            } else if (path.equals("/user")) {
                code = emails.containsKey(cookie) ? 200 : 401;
                body = "{\"email\":\"" + emails.get(cookie) + "\"}";
            }
            byte[] b = body.getBytes();
            x.sendResponseHeaders(code, code > 400 ? -1 : b.length);
            if (code <= 400) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        System.out.println(base);
    }
}
