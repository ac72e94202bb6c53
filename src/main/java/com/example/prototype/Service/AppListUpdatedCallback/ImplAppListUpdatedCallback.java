/*
 * On each app list update, brings the protection options into line with the current package names
 * and saves the state. It then redraws the apps protection page, but only when that page is the
 * one showing.
 */
package com.example.prototype.Service.AppListUpdatedCallback;

import com.example.prototype.Service.AppListWatchdog.AppInfo;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.State.State;
import com.example.prototype.UI.Contract_UI;
import com.example.prototype.UI.View_UI;

import java.util.Collection;
import java.util.Map;

public class ImplAppListUpdatedCallback implements AppListUpdatedCallback {
    private State state;
    private Contract_UI.View view_ui;

    public ImplAppListUpdatedCallback(State state, Contract_UI.View view_ui) {
        this.state = state;
        this.view_ui = view_ui;
    }

    @Override
    public void onUpdate(Map<String, AppInfo> apps_info) {
        updateAndSaveState(apps_info);
        redrawAppsBlackListIfNeed();
    }

    private void updateAndSaveState(Map<String, AppInfo> apps_info) {
        // saveToStorage runs after syncPackages so that what is saved includes the synced
        // packages.
        AppsProtectionOptions options = state.getAppsProtectionOptions();
        Collection<String> packages = apps_info.keySet();
        options.syncPackages(packages);
        state.saveToStorage();
    }

    private void redrawAppsBlackListIfNeed() {
        // No other page is redrawn.
        if (view_ui.getActivePageState() == View_UI.APPS_PROTECTION_PAGE) {
            view_ui.showAppsProtectionPage();
        }
    }
}
