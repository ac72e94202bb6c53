// Stands in for the account server: the JSON-RPC API at api_url that Cabinet and JsonRPC call (accounts,
// devices, profiles, the billing plan, the supported app version), plus plain pages for the other
// 127.0.0.1:18080 addresses the app opens (cabinet, support, terms, tariffs, forgot_password, update).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {

    public static final int DEFAULT_PORT = 18080;
    public static final int DEVICE_LIMIT = 3;
    public static final String LIMIT_TOKEN = "9999999999";

    private static class Account {
        String password;
        final Map<String, String> profiles = new LinkedHashMap<>(); // id -> name
        final List<String> devices = new ArrayList<>();             // uids
        int expired = 0;                                            // unpaid until a test sets a plan
        boolean mobile = true;
    }

    private static class Device {
        String email;
        String token;
        String profile;
    }

    private static class RpcError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final int m_port;
    private final Gson m_gson = new Gson();
    private final Map<String, Account> m_accounts = new HashMap<>(); // by email
    private final Map<String, Device> m_devices = new HashMap<>();   // by uid
    private int m_next_profile = 1;
    private int m_next_device = 1;
    private int m_minimal = 2163;
    private int m_current = 2163;
    private HttpServer m_server;

    public AccountServer() {
        this(DEFAULT_PORT);
    }

    public AccountServer(int port) {
        m_port = port;
    }

    public void start() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", m_port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public void stop() {
        if (m_server != null) m_server.stop(0);
        m_server = null;
    }

    // ----- test controls (in-process only; nothing the app sends reaches these) -----

    /** Sets a paid plan: expired is the days left (0 or less is unpaid), isMobile whether it covers phones. */
    public synchronized void setPlan(String email, int expiredDays, boolean isMobile) {
        Account account = m_accounts.get(email);
        if (account == null) throw new IllegalArgumentException("no account " + email);
        account.expired = expiredDays;
        account.mobile = isMobile;
    }

    public synchronized void setVersion(int minimal, int current) {
        m_minimal = minimal;
        m_current = current;
    }

    /** The profile id set on a device, or null for an unknown uid. */
    public synchronized String getDeviceProfile(String uid) {
        Device device = m_devices.get(uid);
        return device == null ? null : device.profile;
    }

    /** The uids of the account's devices, oldest first (empty for an unknown account). */
    public synchronized List<String> getDevices(String email) {
        Account account = m_accounts.get(email);
        return account == null ? new ArrayList<>() : new ArrayList<>(account.devices);
    }

    // ----- HTTP -----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/api") && method.equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            send(ex, 200, "application/json; charset=utf-8", rpc(body, auth));
        } else if (method.equals("GET")) {
            String name = path.replaceAll("[^A-Za-z0-9_/-]", "");
            String page = "<html><head><title>" + name + "</title></head><body><h1>Account server stub</h1><p>"
                    + name + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page);
        } else {
            send(ex, 405, "text/plain", "method not allowed");
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        StoreServer.send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    // ----- JSON-RPC -----

    private synchronized String rpc(String body, String auth) {
        JsonObject out = new JsonObject();
        out.addProperty("id", 0);
        try {
            JsonObject in;
            try {
                in = m_gson.fromJson(body, JsonObject.class);
            } catch (RuntimeException e) {
                throw new RpcError(-32700, "Parse error");
            }
            if (in == null) throw new RpcError(-32700, "Parse error");
            if (in.has("id") && in.get("id").isJsonPrimitive()) out.add("id", in.get("id"));
            String method = in.has("method") ? in.get("method").getAsString() : "";
            JsonArray params = in.has("params") && in.get("params").isJsonArray()
                    ? in.getAsJsonArray("params") : new JsonArray();
            out.add("result", call(method, params, auth));
        } catch (RpcError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            out.add("error", error);
        }
        return m_gson.toJson(out);
    }

    private JsonElement call(String method, JsonArray params, String auth) throws RpcError {
        switch (method) {
            case "register": {
                String email = param(params, 0), password = param(params, 1);
                if (email.isEmpty() || password.isEmpty()) return array(false, "Email and password are required");
                if (m_accounts.containsKey(email)) return array(false, "This email is already registered");
                Account account = new Account();
                account.password = password;
                account.profiles.put(String.valueOf(m_next_profile++), "Default");
                account.profiles.put(String.valueOf(m_next_profile++), "Kids");
                m_accounts.put(email, account);
                return array(true);
            }
            case "testAuth":
                return array(account(param(params, 0), param(params, 1)) != null);
            case "getAPCVersion": {
                JsonObject version = new JsonObject();
                version.addProperty("minimalSupported", String.valueOf(m_minimal));
                version.addProperty("current", String.valueOf(m_current));
                return version;
            }
            case "getLimitedProfile": {
                String email = authenticate(auth);
                Account account = m_accounts.get(email);
                String uid = param(params, 0);
                if (uid.isEmpty()) {
                    uid = "device-" + m_next_device;
                    Device device = new Device();
                    device.email = email;
                    device.token = account.devices.size() < DEVICE_LIMIT
                            ? String.valueOf(100000 + m_next_device) : LIMIT_TOKEN;
                    device.profile = account.profiles.keySet().iterator().next();
                    m_next_device++;
                    m_devices.put(uid, device);
                    account.devices.add(uid);
                }
                Device device = device(email, uid);
                return array(uid, device.token, device.profile);
            }
            case "setProfile": {
                String email = authenticate(auth);
                Device device = device(email, param(params, 0));
                String profile = param(params, 1);
                if (!m_accounts.get(email).profiles.containsKey(profile)) throw invalidParams();
                device.profile = profile;
                return array(true);
            }
            case "profiles": {
                JsonArray result = new JsonArray();
                for (Map.Entry<String, String> p : m_accounts.get(authenticate(auth)).profiles.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", p.getKey());
                    item.addProperty("name", p.getValue());
                    result.add(item);
                }
                return result;
            }
            case "getPlan": {
                Account account = m_accounts.get(authenticate(auth));
                JsonObject plan = new JsonObject();
                plan.addProperty("expired", String.valueOf(account.expired));
                plan.addProperty("isMobile", String.valueOf(account.mobile));
                return plan;
            }
            default:
                throw new RpcError(-32601, "Method not found");
        }
    }

    private Account account(String email, String password) {
        Account account = m_accounts.get(email);
        return account != null && account.password.equals(password) ? account : null;
    }

    /** The email of the account that the "Basic" header names, or the Unauthorized error. */
    private String authenticate(String auth) throws RpcError {
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0 && account(pair.substring(0, colon), pair.substring(colon + 1)) != null) {
                    return pair.substring(0, colon);
                }
            } catch (IllegalArgumentException e) {
                // not base64: unauthorized below
            }
        }
        throw new RpcError(-32001, "Unauthorized");
    }

    private Device device(String email, String uid) throws RpcError {
        Device device = m_devices.get(uid);
        if (device == null || !device.email.equals(email)) throw invalidParams();
        return device;
    }

    private static RpcError invalidParams() {
        return new RpcError(-32602, "Invalid params");
    }

    private static String param(JsonArray params, int i) throws RpcError {
        if (i >= params.size() || !params.get(i).isJsonPrimitive()) throw invalidParams();
        return params.get(i).getAsString();
    }

    private static JsonArray array(Object... values) {
        JsonArray array = new JsonArray();
        for (Object v : values) {
            if (v instanceof Boolean) array.add((Boolean) v);
            else array.add(String.valueOf(v));
        }
        return array;
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("AccountServer on http://127.0.0.1:" + server.m_port + "/api");
    }
}
