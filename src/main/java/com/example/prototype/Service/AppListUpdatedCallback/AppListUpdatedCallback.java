/*
 * Receives the package-name-to-app map after the installed app list is reloaded.
 */
package com.example.prototype.Service.AppListUpdatedCallback;

import com.example.prototype.Service.AppListWatchdog.AppInfo;

import java.util.Map;

public interface AppListUpdatedCallback
{
    public void onUpdate(Map<String, AppInfo> apps_info);
}
