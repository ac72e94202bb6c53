/*
 * Pins down rules the job tests rely on by calling the real classes instead of going through
 * pages. It covers the order in which the capture observer picks a ProtectionStatus, the ApiFuse
 * cache for repeated calls, and the shapes JsonRPCResponseDeserializer gives results. It also
 * covers how a JSON-RPC call reports a missing network, and how Cabinet handles the device limit
 * and an unknown uid. Helpers build requests through JsonRPCRequest's constructor by reflection,
 * parse through a Gson with the deserializer registered, and read the revoked watchdog's flag.
 * addDevice posts to the stub server's API directly, the way another phone signing into the same
 * account would.
 */
package com.example.prototype;

import static com.example.prototype.ProtectionStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.JsonRPC.ApiFuseKt;
import com.example.prototype.Service.JsonRPC.Cabinet;
import com.example.prototype.Service.JsonRPC.JsonRPCCredentials;
import com.example.prototype.Service.JsonRPC.JsonRPCRequest;
import com.example.prototype.Service.JsonRPC.JsonRPCResponse;
import com.example.prototype.Service.JsonRPC.JsonRPCResponseDelegate;
import com.example.prototype.Service.JsonRPC.JsonRPCResponseDeserializer;
import com.example.prototype.Service.State.State;
import com.example.prototype.Service.vpn.CaptureState;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Rules the jobs rest on: capture status order, ApiFuse, JSON-RPC result shapes, Cabinet's device answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void captureStatusIsTheFirstProblemInItsOrder() throws Exception {
        AppHost host = new AppHost().launch();
        CaptureState.getInstance().deleteObservers(); // only the updates below
        State state = host.core.cabinet.state;
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Every problem is present at once: protection on, a negative token, no paid days and no
        // active network, so each update shows which one the observer reports first.
        state.setProtectState(true);
        state.setToken(-9);
        state.setTariffInfo(0, false);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // With everything wrong the device limit wins; fixing one cause at a time shows the order
        // DEVICE_LIMIT, BAD_TARIFF, VPN_REVOKED, NO_INTERNET, OK.
        assertEquals(DEVICE_LIMIT, update(host, false));
        state.setToken(100001);
        assertEquals(BAD_TARIFF, update(host, false));
        state.setTariffInfo(30, false);
        // Thirty days with the second flag false is still BAD_TARIFF; only both together get past
        // the tariff check.
        assertEquals(BAD_TARIFF, update(host, false));
        state.setTariffInfo(30, true);
        assertEquals(VPN_REVOKED, update(host, false));
        // An uncaptured update with the tariff fine turns the revoked watchdog on, and a captured
        // one turns it off again even though the network is still missing.
        assertTrue(revokedWatchdogOn(host));
        assertEquals(NO_INTERNET, update(host, true));
        assertFalse(revokedWatchdogOn(host));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(OK, update(host, true));

        // While a pause is set, an uncaptured update still reports OK; the pause is cleared before
        // the next case.
        host.core.getCaptureStateChangedObserver().setPause(60000);
        assertEquals(OK, update(host, false));
        host.core.getCaptureStateChangedObserver().setPause(0);
        state.setProtectState(false);
        // With protection switched off, the status is VPN_REVOKED but the watchdog is not started.
        assertEquals(VPN_REVOKED, update(host, false));
        assertFalse(revokedWatchdogOn(host));
    }

    @Test
    public void apiFuseReusesTheAnswerToTheSameCall() throws Exception {
        JsonRPCRequest first = request("rulesFuse", "a", 1);
        JsonRPCResponse answer = new JsonRPCResponse();
        // The pair's first value is true when the call should go out; the second holds the saved
        // answer when an equal call was stored.
        assertTrue(ApiFuseKt.testByFuse(first).getFirst());
        ApiFuseKt.saveByFuse(first, answer);

        // A new request object with the same method and parameters hits the cache, so the key
        // comes from content, not identity; a different parameter misses and carries null.
        assertFalse(ApiFuseKt.testByFuse(request("rulesFuse", "a", 1)).getFirst());
        assertSame(answer, ApiFuseKt.testByFuse(request("rulesFuse", "a", 1)).getSecond());
        assertTrue(ApiFuseKt.testByFuse(request("rulesFuse", "b", 1)).getFirst());
        assertNull(ApiFuseKt.testByFuse(request("rulesFuse", "b", 1)).getSecond());
    }

    @Test
    public void jsonRpcResultsKeepTheirShape() {
        // A scalar result becomes a one-element list of its string form, an object a one-element
        // list of a map, and an array a list of its items, with numbers turned to strings.
        assertEquals(List.of("true"), parse("{\"id\":7,\"result\":true}").result);
        assertEquals(List.of(Map.of("expired", "30")), parse("{\"id\":7,\"result\":{\"expired\":\"30\"}}").result);
        assertEquals(List.of("device-1", "100001", Map.of("id", "1", "name", "Kids")),
                parse("{\"id\":7,\"result\":[\"device-1\",100001,{\"id\":\"1\",\"name\":\"Kids\"}]}").result);
        // An error response keeps its id and error code, and its result stays null.
        JsonRPCResponse error = parse("{\"id\":7,\"result\":null,\"error\":{\"code\":-32602,\"message\":\"Invalid params\"}}");
        assertEquals(7, error.id);
        assertNull(error.result);
        assertEquals(-32602, error.error.code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCallWithoutNetworkIsReportedOnlyAsAConnectionErrorOnTheMainThread() throws Exception {
        Utilities.init(Robolectric.buildService(CoreService.class).create().get());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<String> calls = new ArrayList<>();
        JsonRPCResponseDelegate delegate = new JsonRPCResponseDelegate() {
            @Override
            public void onResponse(JsonRPCResponse response, Cabinet.MethodID method_id) {
                calls.add("response to " + method_id);
            }

            @Override
            public void onConnectionError() {
                calls.add("connection error on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        // JsonRPC is reached by reflection through its three-argument constructor and used as the
        // AsyncTask it is cast to.
        Constructor<?> constructor = Class.forName("com.example.prototype.Service.JsonRPC.JsonRPC")
                .getDeclaredConstructor(JsonRPCCredentials.class, JsonRPCRequest.class, JsonRPCResponseDelegate.class);
        constructor.setAccessible(true);
        AsyncTask<Cabinet.MethodID, Void, Void> call = (AsyncTask<Cabinet.MethodID, Void, Void>)
                constructor.newInstance(new JsonRPCCredentials("", ""), request("getAPCVersion"), delegate);
        // get() waits for the background part, and idling the main looper then runs the delegate.
        // The single entry shows there was no response callback and that the error came on the
        // main thread.
        call.execute(Cabinet.MethodID.getVersion).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connection error on the main thread: true"), calls);
    }

    @Test
    public void cabinetMarksTheDeviceLimitAndReplacesAnUnknownDevice() throws Exception {
        String email = "rules-devices@example.com";
        AppHost.createAccount(email, "secret");
        // Three devices already sit on the account, so this phone's sign-in becomes the fourth,
        // and its token turns into the DEVICE_LIMIT status.
        for (int i = 0; i < 3; i++) addDevice(email);
        AppHost host = new AppHost().launch();
        State state = host.core.cabinet.state;

        host.signIn(email, "secret");
        host.settleUntil("the fourth device", () -> !state.getActiveUid().isEmpty());
        assertEquals(AppHost.account.getDevices(email).get(3), state.getActiveUid());
        assertEquals(-9, state.getToken()); // the server's 9999999999
        assertEquals(DEVICE_LIMIT, update(host, true));

        // With a uid the server does not know, getProfile must register a fifth device and make it
        // the active one.
        state.addUid("device-unknown");
        AppHost.clearApiFuse(); // the sign-in's device call is under a minute old
        host.core.cabinet.getProfile();
        host.settleUntil("a new device", () -> AppHost.account.getDevices(email).size() == 5);
        // One more settle lets the new uid reach state after the device shows up on the stub
        // account.
        host.settle();
        assertEquals(AppHost.account.getDevices(email).get(4), state.getActiveUid());
    }

    private static ProtectionStatus update(AppHost host, boolean captured) {
        // Calls the observer's update with the CaptureState singleton and the captured flag, then
        // reads the status it left in state.
        host.core.getCaptureStateChangedObserver().update(CaptureState.getInstance(), captured);
        return host.core.cabinet.state.getProtectionStatus();
    }

    private static boolean revokedWatchdogOn(AppHost host) throws Exception {
        // Reads the watchdog's m_enabled field through AppHost.field.
        return (Boolean) AppHost.field(host.core.vpn_revoked_critical_apps_launch_watchdog, "m_enabled");
    }

    private static JsonRPCResponse parse(String json) {
        return new GsonBuilder().registerTypeAdapter(JsonRPCResponse.class, new JsonRPCResponseDeserializer()).create()
                .fromJson(json, JsonRPCResponse.class);
    }

    private static JsonRPCRequest request(String method, Object... params) throws Exception {
        // The constructor is opened with setAccessible, and the varargs arrive as its Object[]
        // params.
        Constructor<JsonRPCRequest> constructor = JsonRPCRequest.class.getDeclaredConstructor(String.class, Object[].class);
        constructor.setAccessible(true);
        return constructor.newInstance(method, params);
    }

    /** A device signed in elsewhere: getLimitedProfile with no uid. */
    private static void addDevice(String email) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18080/api").openConnection();
        // Basic auth always sends the password secret, so only accounts created with that password
        // work here.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((email + ":secret").getBytes()));
        connection.setDoOutput(true);
        connection.getOutputStream().write("{\"method\":\"getLimitedProfile\",\"params\":[\"\"]}".getBytes());
        // Reading the whole reply makes the call complete before the next device is added.
        connection.getInputStream().readAllBytes();
    }
}
