/*
 * Holds the app's session values in memory: account UIDs, credentials, token, profile and
 * authorization flags, version and tariff figures, per-app protection options, categories,
 * profiles and the PIN. Getters for several reference fields create a default the first time they
 * find null, so callers get an empty value rather than null. saveToStorage and loadFromStorage
 * copy a subset of the fields to and from persistent storage through StorageFacade, and both do
 * the work on a separate thread. PIN checks count down a failure budget and, once it reaches zero,
 * start a one-minute timer that restores it.
 */
package com.example.prototype.Service.State;

import android.content.Context;

import com.example.prototype.ProtectionStatus;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.JsonRPC.JsonRPCCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class State {
    /**
     * Cooldown in milliseconds, as Timer.schedule expects: 60 * 1000 = 60000, one minute.
     */
    private static final int PIN_COOLING_DOWN_TIME = 60 * 1000;
    private static final int MAX_PIN_ATTEMPTS = 5;

    /**
     * Maps a credentials username to its UID; getActiveUid and addUid key it by the current
     * username.
     */
    private Map<String, String> m_uids;
    private int m_token;
    private int m_profile_id;
    private JsonRPCCredentials m_credentials;
    private boolean m_authorized;
    private boolean m_protect_state;
    private boolean m_configured;
    /**
     * Version and tariff values live in memory only; StorageFacade neither saves nor loads them,
     * so they start from these initial values for each new State.
     */
    private int m_app_version_minimum = 2163;
    private int m_app_version_current = 2163;
    private int m_tariff_info_expired = 1;
    private boolean m_tariff_info_is_mobile = true;
    private ProtectionStatus m_protection_status;
    private boolean m_gui_task_is_running_flag;
    private String m_cabinet_name;
    private AppsProtectionOptions m_apps_protection_options;
    private String m_pin;
    private Map<Integer, String> m_profiles;
    private int m_left_pin_attempts = MAX_PIN_ATTEMPTS;

    private Map<String, String> mAppCategories = new HashMap<>();

    private final StorageFacade m_storage_facade;

    public State(Context context, StateChangedCallback callback) {
        m_storage_facade = new StorageFacade(context, callback);
    }

    public int getToken() {
        return m_token;
    }
    public void setToken(int token) {
        m_token = token;
    }
    public int getProfileId() {
        return m_profile_id;
    }
    public void setProfileId(int profile_id) {
        m_profile_id = profile_id;
    }
    /**
     * Reads m_uids and m_credentials directly rather than through their defaulting getters, so
     * both must already be set, for example by loadFromStorage; a user without a UID gets an empty
     * string.
     */
    public String getActiveUid() {
        String uid = m_uids.get(m_credentials.username);
        if (uid == null) { uid = ""; }

        return uid;
    }
    public Map<String, String> getUids() {
        if (m_uids == null) {
            m_uids = new HashMap<String, String>();
        }

        return m_uids;
    }
    public void setUids(Map<String, String> uids) {
        m_uids = uids;
    }
    /**
     * Replaces any earlier UID for the current username, under the same precondition as
     * getActiveUid.
     */
    public void addUid(String uid) {
        m_uids.put(m_credentials.username, uid);
    }
    public JsonRPCCredentials getCredentials() {
        if (m_credentials == null) {
            m_credentials = new JsonRPCCredentials("", "");
        }

        return m_credentials;
    }
    public void setCredentials(JsonRPCCredentials credentials) {
        m_credentials = credentials;
    }
    public boolean getAutorized() {
        return m_authorized;
    }
    public void setAutorized(boolean authorized) {
        m_authorized = authorized;
    }
    public boolean getProtectState() {
        return m_protect_state;
    }
    public void setProtectState(boolean protect_state) {
        m_protect_state = protect_state;
    }
    public boolean getConfigured() {
        return m_configured;
    }
    public void setConfigured(boolean configured) {
        m_configured = configured;
    }
    /**
     * Two elements: index 0 is the minimum version, index 1 the current one, e.g. [2163, 2163]
     * before setAppVersion is called.
     */
    public List getAppVersion() {
        List<Integer> app_version = new ArrayList<Integer>();
        app_version.add(m_app_version_minimum);
        app_version.add(m_app_version_current);
        return app_version;
    }
    public int getMinimumAppVersion() {
        return m_app_version_minimum;
    }
    public int getCurrentAppVersion() {
        return m_app_version_current;
    }
    public void setAppVersion(int app_version_minimum, int app_version_current) {
        m_app_version_minimum = app_version_minimum;
        m_app_version_current = app_version_current;
    }
    /**
     * Returns [expired, is_mobile], e.g. [1, true] with the initial values.
     */
    public List getTariffInfo() {
        List<Object> tariff_info = new ArrayList<Object>();
        tariff_info.add(m_tariff_info_expired);
        tariff_info.add(m_tariff_info_is_mobile);
        return tariff_info;
    }
    public int getTariffInfoExpired() {
        return m_tariff_info_expired;
    }
    public boolean getTariffInfoIsMobile() {
        return m_tariff_info_is_mobile;
    }
    public void setTariffInfo(int expired, boolean is_mobile) {
        m_tariff_info_expired = expired;
        m_tariff_info_is_mobile = is_mobile;
    }
    public boolean getGUITaskIsRunningFlag() {
        return m_gui_task_is_running_flag;
    }
    public void setGUITaskIsRunningFlag(boolean gui_task_is_running_flag) {
        m_gui_task_is_running_flag = gui_task_is_running_flag;
    }
    public ProtectionStatus getProtectionStatus() {
        if (m_protection_status == null) { m_protection_status = ProtectionStatus.LOADING; }

        return m_protection_status;
    }
    public void setProtectionStatus(ProtectionStatus protection_status) {
        m_protection_status = protection_status;
    }
    public String getCabinetName() {
        if (m_cabinet_name == null) { m_cabinet_name = ""; }

        return m_cabinet_name;
    }
    public void setAppsProtectionOptions(AppsProtectionOptions options) {
        m_apps_protection_options = options;
    }
    public AppsProtectionOptions getAppsProtectionOptions() {
        if (m_apps_protection_options == null) {
            m_apps_protection_options = new AppsProtectionOptions();
        }

        return m_apps_protection_options;
    }
    public void setCabinetName(String cabinet_name) {
        m_cabinet_name = cabinet_name;
    }

    public Map<String, String> getAppCategories() {
        return mAppCategories;
    }

    public void setAppCategories(Map<String, String> appCategories) {
        mAppCategories = appCategories;
    }

    public String getPin() {
        if (m_pin == null) { m_pin = ""; }

        return m_pin;
    }
    public void setPin(String pin) {
        m_pin = pin;
    }

    /**
     * The attempt methods share the instance lock with the cooldown task, which calls
     * resetPinAttempts from the Timer thread.
     */
    public synchronized int getPinAttempts() {
        return m_left_pin_attempts;
    }

    /**
     * Cancels any pending cooldown and restores the full budget of 5; a cancelled Timer accepts no
     * new tasks, which is why checkPin creates a fresh one before scheduling.
     */
    public synchronized void resetPinAttempts() {
        pinCoolingDownTimer.cancel();
        m_left_pin_attempts = MAX_PIN_ATTEMPTS;
    }

    /**
     * Compares against the stored PIN, which is empty if none is set. A match resets the budget; a
     * mismatch decrements it, e.g. five wrong entries give 4, 3, 2, 1, 0, and at 0 a task is
     * scheduled to restore 5 after 60000 ms.
     */
    public synchronized boolean checkPin(String pin) {
        boolean success = pin.equals(getPin());
        if (!success) {
            int attempts = getPinAttempts();
            // Clamped at 0, so failures after lockout keep the count at 0 and schedule a new
            // cooldown each time, in place of the earlier one.
            attempts = Math.max(attempts - 1, 0);
            m_left_pin_attempts = attempts;

            if (m_left_pin_attempts == 0) {
                // The old Timer is cancelled and replaced, so only one cooldown is pending at a
                // time.
                pinCoolingDownTimer.cancel();
                pinCoolingDownTimer = new Timer();
                pinCoolingDownTimer.schedule(new TimerTask() {
                    public void run() {
                        // Runs on the Timer thread; the attempt methods are synchronized.
                        resetPinAttempts();
                    }
                },  PIN_COOLING_DOWN_TIME);
            }
        } else {
            resetPinAttempts();
        }
        return success;
    }

    /**
     * Starts as an idle Timer so resetPinAttempts always has one to cancel; replaced on each
     * lockout.
     */
    Timer pinCoolingDownTimer = new Timer();

    public Map<Integer, String> getProfiles() {
        if (m_profiles == null) { m_profiles = new HashMap<Integer, String>(); }

        return m_profiles;
    }
    public void setProfiles(Map<Integer, String> profiles) { m_profiles = profiles; }

    /**
     * Returns at once; a background thread reads the getters later, so a change made before that
     * thread reaches a field is what gets saved.
     */
    public void saveToStorage() {
        m_storage_facade.setStateToStorage(this);
    }

    /**
     * Returns before any value arrives; a background thread replaces the fields and then reports
     * this State through the StateChangedCallback given to the constructor.
     */
    public void loadFromStorage() {
        m_storage_facade.getStateFromStorage(this);
    }
}
