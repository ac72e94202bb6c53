package com.example.prototype;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Reports the package of the window last brought to the front, for AppLaunchWatchdog. The system
 * runs the service once the user turns it on in the accessibility settings; the app switches the
 * reporting on and off with setEnabled.
 */
public class ProtectionAccessibilityService extends AccessibilityService {
    /**
     * Static so AppLaunchWatchdog can read the state without binding. volatile because events
     * arrive on the main thread while the watchdog reads from its polling thread.
     */
    private static volatile boolean m_enabled = false;
    private static volatile boolean m_running = false;
    private static volatile String m_foreground_package;

    public static void setEnabled(boolean enabled) {
        m_enabled = enabled;
        // Clearing on disable keeps a stale package from being reported after a re-enable, before
        // the next window change.
        if (!enabled) m_foreground_package = null;
    }

    /**
     * The package of the last window state change, or null when the service is not running or
     * not enabled.
     */
    public static String getForegroundPackage() {
        if (!m_running || !m_enabled) return null;

        return m_foreground_package;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        m_running = true;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events that arrive while disabled are dropped, not stored.
        if (!m_enabled) return;

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
            m_foreground_package = event.getPackageName().toString();
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbind and destroy both reset the state, so AppLaunchWatchdog falls back to usage stats
        // once the user turns the service off.
        m_running = false;
        m_foreground_package = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        m_running = false;
        m_foreground_package = null;
        super.onDestroy();
    }
}
