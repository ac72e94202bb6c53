/*
 * Maps the persisted fields of a State to named keys in a Storage backed by
 * ImplStoragePreferences. On the way it turns credentials and per-app protection options into
 * string maps. Saving and loading each start a new thread that walks the same eleven fields in the
 * same order; loading pushes every value into the State through its setters and then invokes the
 * callback. Both public entry points return immediately, so only a load reports completion,
 * through that callback.
 */
package com.example.prototype.Service.State;

import android.content.Context;

import com.example.prototype.Service.AppsProtectionOptions.AppProtectionOptions;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.JsonRPC.JsonRPCCredentials;

import java.util.HashMap;
import java.util.Map;

class StorageFacade {
    /**
     * Each field is stored under one of these names; after renaming one, the next load finds
     * nothing under the new name and returns the type default for that field.
     */
    private static final String UIDS_KEY_LITERAL = "uids";
    private static final String TOKEN_KEY_LITERAL = "token";
    private static final String PROFILE_ID_KEY_LITERAL = "profile_id";
    private static final String CREDENTIALS_KEY_LITERAL = "credentials";
    private static final String AUTHORIZED_KEY_LITERAL = "authorized";
    private static final String CONFIGURED_KEY_LITERAL = "configured";
    private static final String CABINET_NAME_KEY_LITERAL = "cabinet_name";
    private static final String APPS_PROTECTION_OPTIONS_KEY_LITERAL = "apps_protection_options";
    private static final String PIN_KEY_LITERAL = "pin";
    private static final String PROFILES_KEY_LITERAL = "profiles";
    /**
     * Keys inside the credentials map, not top-level storage keys.
     */
    private static final String USERNAME_KEY_LITERAL = "username";
    private static final String PASSWORD_KEY_LITERAL = "password";
    private static final String CATEGORIES_KEY_LITERAL = "apps_categories";

    private final Storage m_storage;
    private final StateChangedCallback m_callback;

    /**
     * Reads each field through the State getters on this thread, so the null-defaulting getters
     * supply empty values. It writes them one key at a time and reports nothing when it finishes.
     */
    class SetStateThread extends Thread {
        final com.example.prototype.Service.State.State m_state;
        SetStateThread(com.example.prototype.Service.State.State state) {
            m_state = state;
        }

        public void run() {
            setUidsToStorage(m_state.getUids());
            setTokenToStorage(m_state.getToken());
            setProfileIdToStorage(m_state.getProfileId());
            setCredentialsToStorage(m_state.getCredentials());
            setAuthorizedToStorage(m_state.getAutorized());
            setConfiguredToStorage(m_state.getConfigured());
            setCabinetNameToStorage(m_state.getCabinetName());
            setAppsProtectionOptions(m_state.getAppsProtectionOptions());
            setAppCategories(m_state.getAppCategories());
            setPin(m_state.getPin());
            setProfiles(m_state.getProfiles());
        }
    }

    /**
     * Replaces the State's persisted fields with stored values, with missing ones becoming 0,
     * false, an empty string or an empty map, then calls the callback on this same background
     * thread.
     */
    class GetStateThread extends Thread {
        final com.example.prototype.Service.State.State m_state;
        GetStateThread(com.example.prototype.Service.State.State state) {
            m_state = state;
        }

        public void run() {
            m_state.setUids(getUidsFromStorage());
            m_state.setToken(getTokenFromStorage());
            m_state.setProfileId(getProfileIdFromStorage());
            m_state.setCredentials(getCredentialsFromStorage());
            m_state.setAutorized(getAuthorizedFromStorage());
            m_state.setConfigured(getConfiguredFromStorage());
            m_state.setCabinetName(getCabinetNameFromStorage());
            m_state.setAppsProtectionOptions(getAppsProtectionOptions());
            m_state.setAppCategories(getAppCategories());
            m_state.setPin(getPin());
            m_state.setProfiles(getProfiles());
            // Runs only after all the setters above, so the callback sees a fully loaded State.
            m_callback.onStateChanged(m_state);
        }
    }

    StorageFacade(Context context, StateChangedCallback callback) {
        m_storage = new ImplStoragePreferences(context);
        m_callback = callback;
    }

    /**
     * The lock covers only creating and starting the thread; it does not order the run bodies of
     * two overlapping calls.
     */
    public void getStateFromStorage(State state) {
        synchronized (this) {
            new GetStateThread(state).start();
        }
    }

    public void setStateToStorage(State state) {
        synchronized (this) {
            new SetStateThread(state).start();
        }
    }

    private Map<String, String> getUidsFromStorage() {
        return m_storage.getMap(UIDS_KEY_LITERAL);
    }
    private void setUidsToStorage(Map<String, String> uids) {
        m_storage.setMap(UIDS_KEY_LITERAL, uids);
    }

    private int getTokenFromStorage() {
        return m_storage.getInt(TOKEN_KEY_LITERAL);
    }
    private void setTokenToStorage(int token) {
        m_storage.setInt(TOKEN_KEY_LITERAL, token);
    }

    private int getProfileIdFromStorage() {
        return m_storage.getInt(PROFILE_ID_KEY_LITERAL);
    }
    private void setProfileIdToStorage(int profile_id) {
        m_storage.setInt(PROFILE_ID_KEY_LITERAL, profile_id);
    }

    private boolean getAuthorizedFromStorage() {
        return m_storage.getBoolean(AUTHORIZED_KEY_LITERAL);
    }
    private void setAuthorizedToStorage(boolean authorized) {
        m_storage.setBoolean(AUTHORIZED_KEY_LITERAL, authorized);
    }

    private boolean getConfiguredFromStorage() {
        return m_storage.getBoolean(CONFIGURED_KEY_LITERAL);
    }
    private void setConfiguredToStorage(boolean configured) {
        m_storage.setBoolean(CONFIGURED_KEY_LITERAL, configured);
    }

    private String getCabinetNameFromStorage() {
        return m_storage.getString(CABINET_NAME_KEY_LITERAL);
    }
    private void setCabinetNameToStorage(String name) {
        m_storage.setString(CABINET_NAME_KEY_LITERAL, name);
    }

    private JsonRPCCredentials getCredentialsFromStorage() {
        // An absent entry yields an empty map, so username and password are null here and passed
        // on as null.
        Map<String, String> map_credentials = m_storage.getMap(CREDENTIALS_KEY_LITERAL);
        String username = map_credentials.get(USERNAME_KEY_LITERAL);
        String password = map_credentials.get(PASSWORD_KEY_LITERAL);
        return new JsonRPCCredentials(username, password);
    }
    /**
     * Stored as one JSON map with username and password entries under the single credentials key.
     */
    private void setCredentialsToStorage(JsonRPCCredentials credentials) {
        Map<String, String> map_credentials = new HashMap<>();
        map_credentials.put(USERNAME_KEY_LITERAL, credentials.username);
        map_credentials.put(PASSWORD_KEY_LITERAL, credentials.password);

        m_storage.setMap(CREDENTIALS_KEY_LITERAL, map_credentials);
    }

    private AppsProtectionOptions getAppsProtectionOptions() {
        Map<String, String> str_map = m_storage.getMap(APPS_PROTECTION_OPTIONS_KEY_LITERAL);
        AppsProtectionOptions result = new AppsProtectionOptions();

        // Only the values are used: fromString parses each one and it is re-keyed by its own
        // package_name, so the stored map keys are ignored.
        for (String str_app_options : str_map.values()) {
            AppProtectionOptions app_options = AppProtectionOptions.fromString(str_app_options);
            result.setProtectionOptions(app_options.package_name, app_options);
        }

        return result;
    }

    private void setAppsProtectionOptions(AppsProtectionOptions apps_options) {
        Map<String, String> str_map = new HashMap<String, String>();
        // Keys each entry by package_name and stores its toString() form, which fromString reads
        // on load; two options with the same package_name keep only the last.
        for (AppProtectionOptions app_options : apps_options.get().values()) {
            str_map.put(app_options.package_name, app_options.toString());
        }

        m_storage.setMap(APPS_PROTECTION_OPTIONS_KEY_LITERAL, str_map);
    }

    private Map<String, String> getAppCategories() {
        return m_storage.getMap(CATEGORIES_KEY_LITERAL);
    }

    private void setAppCategories(Map<String, String> appCategories) {
        m_storage.setMap(CATEGORIES_KEY_LITERAL, appCategories);
    }

    private String getPin() {
        return m_storage.getString(PIN_KEY_LITERAL);
    }

    private void setPin(String pin) {
        m_storage.setString(PIN_KEY_LITERAL, pin);
    }

    private Map<Integer, String> getProfiles() {
        // Uses the Integer-keyed map variant so profile ids come back as Integer keys.
        return m_storage.getMapIntString(PROFILES_KEY_LITERAL);
    }

    private void setProfiles(Map<Integer, String> profiles) {
        m_storage.setMapIntString(PROFILES_KEY_LITERAL, profiles);
    }
}
