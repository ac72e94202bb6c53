package com.example.prototype.Service.vpn;

import java.util.Observable;

/**
 * Whether the VPN captures DNS traffic, as last measured by VpnWatchdog. Observers are notified
 * with the Boolean value on every call to setState, changed or not.
 */
public class CaptureState extends Observable {
    /**
     * Created lazily under getInstance's lock.
     */
    private static CaptureState m_instance;

    private CaptureState() {

    }

    public static synchronized CaptureState getInstance() {
        if (m_instance == null) {
            m_instance = new CaptureState();
        }

        return m_instance;
    }

    public void setState(boolean captured) {
        // Without setChanged, notifyObservers does nothing. Calling it first means observers also
        // receive repeated equal values.
        setChanged();
        notifyObservers(captured);
    }
}
