package com.example.prototype;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.State.State;

import java.util.Observable;
import java.util.Observer;

/**
 * Turns each capture measurement of CaptureState into a ProtectionStatus and, when it changes,
 * stores it in State and reports it to the notification and the UI. Updates arrive on
 * VpnWatchdog's timer thread.
 */
public class CaptureStateObserver implements Observer {
    /**
     * Cabinet.convertToken's mark for the server's 9999999999: the device limit is reached.
     */
    private static final int TOKEN_DEVICE_LIMIT = -9;

    private final State m_state;
    private final CoreService m_core;
    /**
     * Wall-clock ms; 0 means no pause. volatile because setPause and update may run on different
     * threads.
     */
    private volatile long m_pause_end = 0;

    public CaptureStateObserver(State state, CoreService core) {
        m_state = state;
        m_core = core;
    }

    /**
     * Ignores updates for the next ms milliseconds.
     */
    public void setPause(long ms) {
        m_pause_end = System.currentTimeMillis() + ms;
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Example: setPause(3000) at time t drops every update until t + 3000. A change of the
        // system clock shifts this end.
        if (System.currentTimeMillis() < m_pause_end) return;

        boolean captured = (Boolean) arg;
        ProtectionStatus status = getStatus(captured);

        // The notification and the UI are refreshed only on a change. The watchdog flag below is
        // set on every update.
        if (status != m_state.getProtectionStatus()) {
            m_state.setProtectionStatus(status);
            m_core.showNotificationStatus(m_state.getProtectState(), status, m_state.getAutorized());
            m_core.updateProtectionState();
        }

        // While the VPN is revoked with protection on, every other app is blocked.
        m_core.vpn_revoked_critical_apps_launch_watchdog.setEnabled(
                m_state.getProtectState() && status == ProtectionStatus.VPN_REVOKED);
    }

    private ProtectionStatus getStatus(boolean captured) {
        // The order sets the priority. A device limit beats a bad tariff, which beats a revoked
        // VPN. NO_INTERNET is reported only while capture works.
        if (m_state.getToken() == TOKEN_DEVICE_LIMIT) return ProtectionStatus.DEVICE_LIMIT;
        if (!m_state.getTariffInfoIsMobile() || m_state.getTariffInfoExpired() <= 0) return ProtectionStatus.BAD_TARIFF;
        if (!captured) return ProtectionStatus.VPN_REVOKED;
        if (!Utilities.hasInternetConnection()) return ProtectionStatus.NO_INTERNET;

        return ProtectionStatus.OK;
    }
}
