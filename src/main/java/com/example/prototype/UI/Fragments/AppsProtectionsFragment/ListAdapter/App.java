/*
 * Wraps one AppInfo for the list, exposing its name, package and icon, and adds a checked flag
 * that the adapter seeds from block_execution and changes on clicks.
 */
package com.example.prototype.UI.Fragments.AppsProtectionsFragment.ListAdapter;

import android.graphics.drawable.Drawable;

import com.example.prototype.Service.AppListWatchdog.AppInfo;

public class App {
    private boolean isChecked;
    private AppInfo mAppInfo;

    public App(AppInfo appInfo)
    {
        mAppInfo = appInfo;
    }

    public String getName() { return mAppInfo.app_name; }
    public String getPackageName() { return mAppInfo.package_name; }
    public boolean isChecked() {
        return isChecked;
    }
    public void setChecked(boolean checked) {
        isChecked = checked;
    }
    public Drawable getAppIcon() { return mAppInfo.icon; }
}
