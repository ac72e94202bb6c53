/*
 * A broadcast receiver that keeps a map of installed packages keyed by package name. init loads
 * the list once on a new thread and calls no callback. Each received broadcast reloads the list on
 * the receiving thread and passes the new map to the callback. Every load builds a fresh map and
 * replaces the field, and the context is held only while a load runs. skip_current_app leaves this
 * app's own package out.
 */
package com.example.prototype.Service.AppListWatchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.example.prototype.Service.AppListUpdatedCallback.AppListUpdatedCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListWatchdog extends BroadcastReceiver {
    private AppListUpdatedCallback callback;
    private boolean skip_current_app;
    private Map<String, AppInfo> apps_info;
    private Context context;

    /**
     * Returns null before init. Right after init it can be an empty map that the background load
     * then replaces.
     */
    public Map<String, AppInfo> getAppsInfo()
    {
        return this.apps_info;
    }

    public AppListWatchdog(AppListUpdatedCallback callback_in, boolean skip_current_app_in)
    {
        this.callback = callback_in;
        this.skip_current_app = skip_current_app_in;
    }

    public void init(Context app_context)
    {
        // This runs on the calling thread, so apps_info is not null while the background load is
        // still pending.
        initClassFields(app_context);
        new Thread(() -> putInstalledPackages(app_context)).start();
    }

    /**
     * One whole load into a new map; loads take turns, so none writes another's map or drops the
     * context another still uses.
     */
    private synchronized void putInstalledPackages(Context app_context)
    {
        initClassFields(app_context);
        List<PackageInfo> installed_packages = getInstalledPackages();
        for (PackageInfo package_info : installed_packages) {
            putPackageIntoAppsInfo(package_info);
        }

        flushExtraClassFields();
    }

    private void initClassFields(Context app_context)
    {
        this.apps_info = new HashMap<>();
        this.context = app_context;
    }

    private List<PackageInfo> getInstalledPackages()
    {
        PackageManager pm = this.context.getPackageManager();
        // Flag 0 asks for no extra package details.
        return pm.getInstalledPackages(0);
    }

    private void flushExtraClassFields()
    {
        // Drops the context so it is not kept between loads.
        this.context = null;
    }

    private void putPackageIntoAppsInfo(PackageInfo package_info)
    {
        try
        {
            tryPutPackageIntoAppsInfo(package_info);
        }
        catch (IllegalArgumentException e)
        {
            // packages that cannot be loaded are skipped
        }
    }

    private void tryPutPackageIntoAppsInfo(PackageInfo package_info)
    {
        AppInfo app_info = new AppInfo(this.context, package_info);
        // A package is kept unless skipping is on and it is this app's own package.
        if (!this.skip_current_app ||
                !app_info.package_name.equals(this.context.getPackageName())) {

            // A repeated package name overwrites the earlier entry.
            apps_info.put(app_info.package_name, app_info);
        }
    }

    @Override
    public synchronized void onReceive(Context app_context, Intent intent)
    {
        // The lock is reentrant, so calling the synchronized load here does not block on the lock
        // this method already holds.
        putInstalledPackages(app_context);
        // Built here rather than on init's thread, so the callback gets the whole list, which no
        // later load writes to.
        this.callback.onUpdate(this.apps_info);
    }
}
