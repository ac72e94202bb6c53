/*
 * Adapts a Cabinet to the UI contract. Its methods read and write the Cabinet's state, forward
 * actions to the Cabinet's core service and watchdogs, and start Cabinet requests such as auth,
 * register, version, plan and profiles. Results of those requests aren't returned from these
 * methods. updateProtectionState and the offline branch of testPassword report to the presenter
 * directly.
 */
package com.example.prototype.UI;

import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.JsonRPC.Cabinet;
import com.example.prototype.Service.State.State;
import com.example.prototype.Utilities;

import java.util.Map;
import java.util.Set;

public class Model_UI implements Contract_UI.ModelInside, Contract_UI.ModelOutside {
    final private Cabinet m_cabinet;
    final private Contract_UI.Presenter m_presenter;

    Model_UI(Contract_UI.Presenter presenter, Cabinet cabinet) {
        m_presenter = presenter;
        m_cabinet = cabinet;
    }



    @Override
    public void changeProtectionState(boolean state) {
        m_cabinet.core.changeProtectionState(state, false);
    }

    @Override
    public void startVpn(boolean is_valid_vpn) {
        // The protect state is recorded before either start call, whichever branch runs.
        m_cabinet.state.setProtectState(is_valid_vpn);
        if (is_valid_vpn) {
            m_cabinet.core.onStartVPNService();
        } else {
            m_cabinet.core.startVpnService();
        }
    }

    @Override
    public void updateProtectionState() {
        m_presenter.setProtectionState(
                m_cabinet.state.getProtectState(), m_cabinet.state.getProtectionStatus()
        );
    }

    @Override
    public boolean getProtectState() {
        return m_cabinet.state.getProtectState();
    }

    @Override
    public boolean checkPassword(String password) {
        // password must not be null. The comparison is exact and case-sensitive, with no network
        // call.
        return password.equals(m_cabinet.state.getCredentials().password);
    }

    @Override
    public State getState() {
        return m_cabinet.state;
    }

    @Override
    public void configureAppLaunchWatchdog(boolean state) {
        m_cabinet.core.blacklist_apps_launch_watchdog.setEnabled(state);
    }

    @Override
    public void suspendAppLaunchWatchdog() {
        m_cabinet.core.blacklist_apps_launch_watchdog.suspendWatchdog();
    }

    @Override
    public void startAppLaunchWatchdog() {
        // init is called before enabling, unlike configureAppLaunchWatchdog, which only toggles.
        m_cabinet.core.blacklist_apps_launch_watchdog.init();
        m_cabinet.core.blacklist_apps_launch_watchdog.setEnabled(true);
    }


    @Override
    public void tryAuth(String username, String email, String password) {
        // username only becomes the stored cabinet name. The auth request is made with email and
        // password.
        m_cabinet.state.setCabinetName(username);
        m_cabinet.testAuth(email, password);
    }

    @Override
    public void tryRegister(String username, String email, String password) {
        m_cabinet.state.setCabinetName(username);
        m_cabinet.register(email, password);

    }

    @Override
    public void changeAppConfiguredStatus(boolean isConfigured) {
        m_cabinet.state.setConfigured(isConfigured);
        // The configured flag is written to storage right away.
        m_cabinet.state.saveToStorage();
    }

    @Override
    public void checkAppVersionRelevance() {
        m_cabinet.getVersion();
    }

    @Override
    public void checkTariffRelevance() {
        boolean is_configured = m_cabinet.state.getConfigured();
        // The plan is requested only once the app is configured. Otherwise the call does nothing.
        if (is_configured)
            m_cabinet.getPlan();
    }

    @Override
    public int getStartOption() {
        // The start option lives statically on CoreService rather than on this Cabinet.
        return CoreService.getStartOption();
    }

    @Override
    public void setStartOption(int start_option) {
        CoreService.setStartOption(start_option);
    }

    @Override
    public boolean getAuthorized() {
        return m_cabinet.state.getAutorized();
    }

    @Override
    public void setAuthorized(boolean has_authorized) {
        m_cabinet.state.setAutorized(has_authorized);

    }

    @Override
    public void testPassword(String password) {
        // Running on a new thread keeps the connectivity check and request off the caller's
        // thread, so the offline callbacks arrive on this worker thread.
        new Thread() {
            @Override
            public void run() {
                if (Utilities.hasInternetConnection())
                    m_cabinet.testAuth(m_cabinet.state.getCredentials().username, password);
                else {
                    // Offline, the presenter is first told a response arrived, then given the
                    // result of comparing with the stored password.
                    m_presenter.onJsonRPCResponseReceived();
                    boolean is_authenticated = m_cabinet.state.getCredentials().password.equals(password);
                    m_presenter.onAuthResponseCasePasswordRequest(is_authenticated);
                }
            }
        }.start();
    }

    @Override
    public void setAppsProtectionOptions(AppsProtectionOptions apo) {
        m_cabinet.updateBlackListSettings(apo);
    }

    @Override
    public AppsProtectionOptions getAppsProtectionOptions() {
        AppsProtectionOptions apo = m_cabinet.state.getAppsProtectionOptions();
        // Before the options are returned, they are synced with the package names that
        // app_list_watchdog currently knows.
        Set<String> packages = m_cabinet.core.app_list_watchdog.getAppsInfo().keySet();
        apo.syncPackages(packages);
        return apo;
    }

    @Override
    public Map<String, AppInfo> getAppsInfo() {
        return m_cabinet.core.app_list_watchdog.getAppsInfo();
    }

    @Override
    public boolean isPinCorrect(String pin) {
        return m_cabinet.state.checkPin(pin);
    }

    @Override
    public void savePin(String pin) {
        m_cabinet.state.setPin(pin);
    }

    @Override
    public void selectProfile(int profile_id) {
        m_cabinet.state.setProfileId(profile_id);
        // The id is put in state before setProfile, which is called without it.
        m_cabinet.setProfile();
    }

    @Override
    public void updateProfiles() {
        // Both requests are only started here. The profile map is read later from state through
        // getProfiles.
        m_cabinet.getProfile();
        m_cabinet.profiles();
    }

    @Override
    public Map<Integer, String> getProfiles() {
        return m_cabinet.state.getProfiles();
    }

    @Override
    public int getActiveProfile() {
        return m_cabinet.state.getProfileId();
    }

}
