/*
 * Coordinates account state, JSON-RPC calls to the filtering service and the protection
 * components. Each call builds a JsonRPCRequest and runs a JsonRPC task on the thread pool. The
 * task calls back onResponse or onConnectionError, and onResponse dispatches by MethodID to a
 * response handler that updates State and, when a UI reference is alive, the presenter.
 * onStateChanged drives the other direction: when authorized it fetches profile, plan and version,
 * starts a six-hour refresh timer and turns protection on; otherwise it loads the default app
 * blacklist. init must supply the UI reference; until then every UI step is skipped.
 */
package com.example.prototype.Service.JsonRPC;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.example.prototype.ProtectionAccessibilityService;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.State.State;
import com.example.prototype.Service.State.StateChangedCallback;
import com.example.prototype.UI.Fragments.GuideFragment;
import com.example.prototype.UI.Presenter_UI;
import com.example.prototype.Utilities;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Cabinet
        implements JsonRPCResponseDelegate, Serializable,
        StateChangedCallback {

    /**
     * Tags each call so onResponse can route the answer; the tag travels through JsonRPC
     * unchanged.
     */
    public enum MethodID {
        testAuth,
        register,
        getProfile,
        createProfile,
        setProfile,
        profiles,
        getPlan,
        getVersion
    }

    /**
     * 1000 x 60 x 60 x 6 = 21,600,000 ms, used as both the first delay and the period of the
     * refresh timer.
     */
    private static final long METHOD_CALL_TIMEOUT = 1000L * 60 * 60 * 6; // 6 hour
    /**
     * The JSON-RPC 2.0 invalid-params code; response_getProfile answers it by creating a new
     * profile.
     */
    private static final int ERROR_CODE_INVALID_PARAMS = -32602;

    public final CoreService core;
    public final State state;

    /**
     * Holds the credentials from testAuth until the answer confirms them; only then are they
     * copied into state.
     */
    private JsonRPCCredentials tmp_credentials = new JsonRPCCredentials("", "");

    /**
     * Null until an authorized path starts it, and null again after stopApiTimer, so
     * startApiTimerIfNeed never stacks a second timer.
     */
    private Timer api_timer;
    /**
     * Weak link to the presenter so this object does not keep the UI alive; it is set by init.
     */
    private WeakReference ui;


    public Cabinet(CoreService _core, Context context) {
        if (isUiOpened()) ui().onServiceInitStart();
        core = _core;
        // State receives this object as its change callback; onStateChanged handles those changes.
        state = new State(context, this);
        state.loadFromStorage();
    }

    @Override
    public void onStateChanged(State state) {
        // On MIUI with a signed-in but unconfigured device, the accessibility guide is shown and
        // the UI, API and protection reactions are skipped for this change.
        if (uiForMiUiCase()) return;
        uiWhenStateChanged();
        apiWhenStateChanged();
        protectionWhenStateChanged();
    }

    private boolean uiForMiUiCase() {
        boolean is_mi_ui_config_case = Utilities.isMiUi()
                                        && isUiOpened() && state.getAutorized() && !state.getConfigured();
        if (is_mi_ui_config_case) {
            ui().hideLoadingDialog();
            ui().m_view.showGuidePage(GuideFragment.TypeId.ACCESSIBILITY_SERVICE);
        }
        return is_mi_ui_config_case;
    }

    private void uiWhenStateChanged() {
        if (isUiOpened()) {
            ui().hideLoadingDialog();
            if (state.getAutorized()) {
                ui().m_view.showHomePage();
            }
        }
    }

    private void protectionWhenStateChanged() {
        if (state.getAutorized()) {
            enableProtection();
        }
        else {
            // Signed out: the watchdog falls back to the default blocked app list, and state gets
            // matching options.
            setBlackListDefaultSettings();
        }
    }

    private void enableProtection() {
        // The saved list is set before the watchdog is initialized and enabled, so it starts with
        // the user's apps rather than the list it held before.
        setBlackListSavedSettings();
        core.blacklist_apps_launch_watchdog.init();
        core.blacklist_apps_launch_watchdog.setEnabled(true);
        ProtectionAccessibilityService.setEnabled(true);
        core.startVpnService();
        state.setProtectState(true);
    }

    private void apiWhenStateChanged() {
        // Immediate refresh on authorization; the timer then repeats the same three calls every
        // six hours.
        if (state.getAutorized()) {
            getProfile();
            getPlan();
            getVersion();
            startApiTimerIfNeed();
        }
    }

    /**
     * Reads the saved blacklist through core and hands it to the launch watchdog as an array;
     * state is not touched.
     */
    public void setBlackListSavedSettings() {
        List<String> saved_apps = core.getBlackListApps();
        String[] saved_apps_array = saved_apps.toArray(new String[saved_apps.size()]);
        core.blacklist_apps_launch_watchdog.setPackageNames(saved_apps_array);
    }

    public void setBlackListDefaultSettings() {
        List<String> default_apps = core.getBlockedAppsByDefault();
        String[] default_apps_array = default_apps.toArray(new String[default_apps.size()]);
        core.blacklist_apps_launch_watchdog.setPackageNames(default_apps_array);
        // State gets options built from the same default list, but they are not saved to storage
        // here.
        AppsProtectionOptions options = AppsProtectionOptions.fromBlackList(default_apps);
        state.setAppsProtectionOptions(options);
    }

    /**
     * Stores and persists the new options first, then pushes core's saved list to the watchdog.
     */
    public void updateBlackListSettings(AppsProtectionOptions options) {
        state.setAppsProtectionOptions(options);
        state.saveToStorage();
        setBlackListSavedSettings();
    }

    /**
     * Must be called with the presenter reference before any UI callback can fire; a null or
     * cleared reference turns every UI step into a no-op.
     */
    public void init(WeakReference _ui) {
        ui = _ui;
    }

    private void startApiTimerIfNeed() {
        if (api_timer == null) {
            api_timer = new Timer();
            TimerTask timer_task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; the check skips refreshes after sign-out
                    // without stopping the timer.
                    if (state.getAutorized()) {
                        getProfile();
                        getPlan();
                        getVersion();
                    }
                }
            };
            // The first run comes a full period after start, because the caller has just made the
            // same calls.
            api_timer.schedule(timer_task, METHOD_CALL_TIMEOUT, METHOD_CALL_TIMEOUT);
        }
    }

    // Called when the service ends, so its timer thread neither keeps firing nor keeps this object alive.
    public void stopApiTimer() {
        // A cancelled Timer cannot schedule again, so the field is cleared to let
        // startApiTimerIfNeed build a new one.
        if (api_timer != null) api_timer.cancel();
        api_timer = null;
    }

    @Override
    public void onResponse(JsonRPCResponse response, MethodID method_id) {

        // Runs before the null check so the UI leaves its waiting state even when no answer came
        // back.
        processResponseReceivedCase(false);

        // A null response arrives when JsonRPC skipped the call for lack of credentials; its
        // method_id is then null too, so returning here keeps the switch from receiving it.
        if (response == null) return;

        switch (method_id) {
            case testAuth:          response_testAuth(response); break;
            case register:          response_register(response); break;
            case getProfile:        response_getProfile(response); break;
            case createProfile:     response_createProfile(response); break;
            case setProfile:        response_setProfile(response); break;
            case profiles:          response_profiles(response); break;
            case getPlan:           response_getPlan(response); break;
            case getVersion:        response_getVersion(response); break;
        }

    }

    @Override
    public void onConnectionError() {
        // No response handler runs; the UI is only told the call finished and that the connection
        // is down.
        processResponseReceivedCase(true);
    }

    public void testAuth(String username, String password) {

        JsonRPCRequest request = new JsonRPCRequest("testAuth", new Object[]{username, password});
        // These credentials stay provisional; saveCorrectCredentials moves them into state only
        // when the server answers true.
        tmp_credentials = new JsonRPCCredentials(username, password);

        new JsonRPC(tmp_credentials, request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.testAuth);

    }

    public void register(String email, String password) {

        JsonRPCRequest request = new JsonRPCRequest("register", new Object[]{email, password});
        // Unlike testAuth, registration stores the credentials in state before any answer and
        // sends with them.
        state.setCredentials(new JsonRPCCredentials(email, password));

        new JsonRPC(state.getCredentials(), request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.register);

    }

    public void getProfile() {

        // Sends the active uid; with an empty uid the request matches createProfile's except for
        // its tag.
        String uid = state.getActiveUid();
        JsonRPCRequest request = makeGetProfileRequest(uid);
        new JsonRPC(state.getCredentials(), request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.getProfile);

    }

    private void createProfile() {

        // Same server method as getProfile with an empty uid; only the createProfile tag differs,
        // so its answer skips the invalid-params retry.
        JsonRPCRequest request = makeGetProfileRequest("");
        new JsonRPC(state.getCredentials(), request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.createProfile);

    }

    private JsonRPCRequest makeGetProfileRequest(String uid) {

        String name = state.getCabinetName();
        // The saved cabinet name wins; a null or empty name falls back to the device model.
        if (name == null || name.isEmpty()) name = Build.MODEL;
        String app_version = "APC 2.1.6.3";
        String os_version = "Android " + Build.VERSION.RELEASE;
        String ip_address = Utilities.getLocalIPAddress();

        return new JsonRPCRequest("getLimitedProfile", new Object[]{uid, name, app_version, os_version, ip_address});

    }

    public void setProfile() {

        // The uid is looked up by the signed-in username, so credentials must be set; profile_id
        // is whatever state holds at the moment of the call.
        String username = state.getCredentials().username;
        String uid = state.getUids().get(username);
        int profile_id = state.getProfileId();
        JsonRPCRequest request = new JsonRPCRequest("setProfile", new Object[]{uid, profile_id});
        new JsonRPC(state.getCredentials(), request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.setProfile);

    }

    public void profiles() {

        JsonRPCRequest request = new JsonRPCRequest("profiles", new Object[]{});
        new JsonRPC(state.getCredentials(), request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.profiles);

    }

    public void getPlan() {

        // Only getPlan checks authorization itself; the other calls rely on their callers.
        if (!state.getAutorized()) return;

        JsonRPCRequest request = new JsonRPCRequest("getPlan", new Object[]{});
        new JsonRPC(state.getCredentials(), request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.getPlan);

    }

    public void getVersion() {

        JsonRPCRequest request = new JsonRPCRequest("getAPCVersion", new Object[]{});
        new JsonRPC(state.getCredentials(), request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MethodID.getVersion);

    }


    // --------------------- response methods -----------------------



    private void response_testAuth(JsonRPCResponse response) {

        // Error answers are ignored here; processResponseReceivedCase has already told the UI an
        // answer arrived.
        if (response.error != null) return;

        // The first result item is compared as text, so only a case-insensitive "true" counts as
        // authenticated.
        boolean authenticated = Boolean.parseBoolean(String.valueOf(response.result.get(0)));

        saveCorrectCredentials(authenticated);
        // Passes the authorization flag as it stood before this answer: already authorized means a
        // password re-check, otherwise a sign-in.
        decideOnResponseTestAuth(authenticated, state.getAutorized());

    }

    private void saveCorrectCredentials(boolean authenticated) {
        if (authenticated) {
            state.setCredentials(tmp_credentials);
        }
    }

    private void decideOnResponseTestAuth(boolean authenticated, boolean autorized) {
        if (autorized) {
            onResponseTestAuthPasswordRequestCase(authenticated);
        }
        else {
            onResponseTestAuthSignInCase(authenticated);
        }
    }

    private void onResponseTestAuthSignInCase(boolean authenticated) {

        if (isUiOpened()) ui().onAuthResponseCaseSignIn(authenticated);

        // Authorization and the accessibility service both follow the answer.
        state.setAutorized(authenticated);
        ProtectionAccessibilityService.setEnabled(authenticated);

        if (state.getAutorized()) {
            getProfile();
            profiles();
            startApiTimerIfNeed();
        }
        else {
            // Null credentials make later JsonRPC tasks return without sending a request.
            state.setCredentials(null);
        }

    }

    private void onResponseTestAuthPasswordRequestCase(boolean authenticated) {
        // A password re-check changes no state; only the UI learns the result.
        if (isUiOpened()) ui().onAuthResponseCasePasswordRequest(authenticated);
    }


    private void response_register(JsonRPCResponse response) {

        if (response.error != null) return;

        boolean registered = Boolean.parseBoolean(String.valueOf(response.result.get(0)));
        String register_msg = "";

        state.setAutorized(registered);
        if (registered) {
            getProfile();
            profiles();
        } else {
            // result[0] is the success flag; on failure result[1] holds the server's message,
            // which is passed on to the UI.
            register_msg = String.valueOf(response.result.get(1));
        }

        if (isUiOpened()) ui().onRegisterResponseReceived(registered, register_msg);

    }

    private void response_getProfile(JsonRPCResponse response) {

        if (response.error != null) {
            // Invalid params from getProfile: an empty uid is recorded and a profile is created;
            // any other error is dropped.
            if (response.error.code == ERROR_CODE_INVALID_PARAMS) {
                state.addUid("");
                createProfile();
            }
            return;
        }

        onGetProfileSuccess(response);

    }

    private void response_createProfile(JsonRPCResponse response) {

        if (response.error != null) return;

        onGetProfileSuccess(response);

    }

    private void onGetProfileSuccess(JsonRPCResponse response)  {

        // Positions come from the server answer: 0 is the uid, 1 the token and 2 the profile id,
        // all strings after JsonRPCResponseDeserializer.
        String uid = (String) response.result.get(0);
        int token = convertToken((String) response.result.get(1));
        int profile_id = Integer.parseInt((String) response.result.get(2));

        // A uid that differs from the active one triggers setProfile before the new values are
        // stored, so that request carries the profile id held before this answer.
        if (!state.getActiveUid().isEmpty() && !uid.equals(state.getActiveUid())) setProfile();

        state.addUid(uid);
        state.setProfileId(profile_id);
        state.setToken(token);
        // Persists uid, profile id and token together, after all three are set.
        state.saveToStorage();

        // 1 marks a profile answer; response_profiles passes 0 for the profile list.
        setProfilesToUiIfNeed(1);

    }

    private void response_setProfile(JsonRPCResponse response) {

        // do nothing

    }

    private void response_profiles(JsonRPCResponse response) {

        if (response.error != null) return;

        Map<Integer, String> profiles = readProfiles(response);

        state.setProfiles(profiles);
        setProfilesToUiIfNeed(0);

    }

    /**
     * Turns [{"id":"3","name":"Kids"}] into {3="Kids"}; a repeated id keeps the last name, and
     * each item must be an object whose id is a numeric string.
     */
    private Map<Integer, String> readProfiles(JsonRPCResponse response) {

        List<Object> result = response.result;
        Map<Integer, String> profiles = new HashMap<>();

        for (Object item : result) {
            Map<String, Object> map = (Map<String, Object>) item;
            int id = Integer.parseInt((String) map.get("id"));
            String name = (String) map.get("name");
            profiles.put(id, name);
        }

        return profiles;

    }

    private void setProfilesToUiIfNeed(int response_id) {
        if (isUiOpened()) ui().profilesSync.tryProceed(response_id);
    }

    private void response_getPlan(JsonRPCResponse response) {

        if (response.error != null) return;

        try {
            // The plan comes as one object; a missing key or a non-numeric expired throws, and the
            // answer is then ignored.
            Map<String, String> tariff = ((Map<String, String>) response.result.get(0));
            int expired = Integer.parseInt(tariff.get("expired"));
            boolean is_mobile = Boolean.parseBoolean(tariff.get("isMobile"));
            useGetPlanAnswer(expired, is_mobile);
        }
        catch (Exception ex) {
            // ignore
        }

    }

    private void useGetPlanAnswer(int expired, boolean isMobile) {

        state.setTariffInfo(expired, isMobile);

        // Protection goes off for a non-mobile plan or for expired of 0 or less.
        if (!isMobile || expired <= 0) {
            core.changeProtectionState(false, false);
        }

        showBadTariffScreenIfNeed(expired, isMobile);

    }

    private void showBadTariffScreenIfNeed(int expired, boolean isMobile) {

        // start option 1: bad tariff plan, 2: tariff plan expired
        if (!isMobile) {
            if (isUiOpened()) {
                ui().onNecessaryUpdateTariff(1);
            }
            else {
                CoreService.setStartOption(1);
                Utilities.startMyself();
            }
        }
        else if (expired <= 0) {
            if (isUiOpened()) {
                ui().onNecessaryUpdateTariff(2);
            }
            else {
                CoreService.setStartOption(2);
                Utilities.startMyself();
            }
        }

    }

    private void response_getVersion(JsonRPCResponse response) {

        if (response.error != null) return;

        try {
            Map<String, String> version = ((Map<String, String>) response.result.get(0));
            // Both numbers must parse; otherwise the answer is ignored and no version is stored.
            int minimal = Integer.parseInt(version.get("minimalSupported"));
            int current = Integer.parseInt(version.get("current"));
            useGetVersionAnswer(minimal, current);
        }
        catch (Exception ex) {
            // ignore
        }

    }

    private void useGetVersionAnswer(int minimal, int current) {

        state.setAppVersion(minimal, current);
        // Only the minimal supported version is checked; current is stored but not compared.
        boolean is_actual = Utilities.isActual(minimal);

        if (!is_actual) {
            core.changeProtectionState(false, false);
        }

        if (isUiOpened()) {
            ui().onAppVersionRelevanceResponse(is_actual);
        }
        else {
            // Without a UI, only an outdated version sets the update start option and calls
            // Utilities.startMyself.
            if (!is_actual) {
                CoreService.setStartOption(CoreService.START_OPTION_APP_UPDATE_PAGE);
                Utilities.startMyself();
            }
        }

    }


    private void processResponseReceivedCase(boolean connection_error) {
        if (isUiOpened()) {
            // Runs for every finished call, whether it brought a success, an error answer or a
            // connection error.
            ui().onJsonRPCResponseReceived();
            if (connection_error) ui().onInternetConnectionChanged(false);
        }
    }

    /**
     * Maps 9999999999 to -9, keeps values within int range and turns any other value into -1, for
     * example 12345 stays 12345 and 3000000000 becomes -1.
     */
    private int convertToken(String str_token) {
        long long_token = Long.parseLong(str_token);
        int int_token;
        if (long_token == 9999999999L)
            int_token = -9;
        else if (long_token >= Integer.MIN_VALUE && long_token <= Integer.MAX_VALUE)
            int_token = (int) long_token;
        else
            int_token = -1;
        return int_token;
    }


    private boolean isUiOpened() {
        // False before init and after the presenter is collected; every UI step checks this first.
        return ui != null && ui.get() != null;
    }

    private Presenter_UI ui() {
        // Call only after isUiOpened returns true; the referent is cast to Presenter_UI.
        return (Presenter_UI) ui.get();
    }


}
