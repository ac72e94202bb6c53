package com.example.prototype;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Watches which app is in the foreground and runs the callback on the main thread each time it
 * changes to one this watchdog blocks. Mode 1 blocks the listed packages, mode 2 every package
 * not listed. It starts disabled.
 */
public class AppLaunchWatchdog {
    public static final int MODE_LISTED = 1;
    public static final int MODE_NOT_LISTED = 2;
    /**
     * Polling period in ms. A blocked app can stay in front for about this long, plus the query
     * time, before the callback is posted.
     */
    private static final long POLL_INTERVAL = 500;
    /**
     * How far back UsageStatsManager is asked for foreground events.
     */
    private static final long USAGE_EVENTS_PERIOD = 5000;

    private final Context m_context;
    private final int m_mode;
    private final Runnable m_callback;
    private final Handler m_handler;

    /**
     * volatile because setPackageNames and setEnabled run on other threads than the polling thread
     * that reads these fields. The array is replaced whole and never changed in place here.
     */
    private volatile String[] m_package_names;
    private volatile boolean m_enabled = false;
    /**
     * This field and m_foreground_package are touched only inside synchronized methods, so
     * suspension and the last-seen package change together.
     */
    private boolean m_suspended = false;
    /**
     * The last package seen. check acts only when it changes, so the callback fires once per
     * switch into a blocked app, not on every poll.
     */
    private String m_foreground_package;

    public AppLaunchWatchdog(Context context, String[] packages, int mode, Runnable callback) {
        m_context = context;
        m_package_names = packages;
        m_mode = mode;
        m_callback = callback;
        m_handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Starts polling the foreground package on a daemon thread.
     */
    public void start() {
        // Loops until interrupted. Being a daemon thread, it does not keep the process alive.
        Thread thread = new Thread(() -> {
            while (true) {
                check(getForegroundPackage());

                try {
                    Thread.sleep(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "AppLaunchWatchdog");
        thread.setDaemon(true);
        thread.start();
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public void setPackageNames(String[] packages) {
        m_package_names = packages;
    }

    /**
     * Clears a suspension.
     */
    public synchronized void init() {
        m_suspended = false;
    }

    /**
     * Lets the blocked app in use through until the foreground moves to a package this watchdog
     * would not block, so unlocked settings or the certificate installer stay usable until left.
     */
    public synchronized void suspendWatchdog() {
        m_suspended = true;
    }

    /**
     * One polling step: foreground_package is the package now in the foreground, or null when it
     * is not known (then nothing changes).
     */
    synchronized void check(String foreground_package) {
        // The foreground package is recorded before the suspension and enabled checks. Enabling
        // the watchdog later therefore does not fire for the app already in front until the
        // foreground changes.
        if (foreground_package == null || foreground_package.equals(m_foreground_package)) return;
        m_foreground_package = foreground_package;

        boolean blocked = isBlocked(foreground_package);
        // Switching between two blocked apps keeps the suspension. The first non-blocked package
        // ends it, and a blocked app after that is handled normally.
        if (m_suspended) {
            if (blocked) return;
            m_suspended = false;
        }

        if (blocked && m_enabled) {
            m_handler.post(m_callback);
        }
    }

    private boolean isBlocked(String package_name) {
        boolean listed = Arrays.asList(m_package_names).contains(package_name);

        if (m_mode == MODE_LISTED) return listed;
        if (m_mode == MODE_NOT_LISTED) return !listed;
        // Any other mode blocks nothing.
        return false;
    }

    /**
     * The accessibility service's report while it runs and is enabled, else the usage stats.
     */
    private String getForegroundPackage() {
        String package_name = ProtectionAccessibilityService.getForegroundPackage();
        if (package_name != null) return package_name;

        return getForegroundPackageFromUsageStats();
    }

    /**
     * The package of the last foreground event of the recent past; null without one, as without
     * the usage-access permission.
     */
    @SuppressWarnings("deprecation")
    private String getForegroundPackageFromUsageStats() {
        UsageStatsManager manager = (UsageStatsManager) m_context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) return null;

        long now = System.currentTimeMillis();
        // Only the last MOVE_TO_FOREGROUND in the past 5 s counts. With none in that window the
        // result is null, and check keeps the previous package.
        UsageEvents events = manager.queryEvents(now - USAGE_EVENTS_PERIOD, now);
        if (events == null) return null;

        String package_name = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                package_name = event.getPackageName();
            }
        }

        return package_name;
    }
}
