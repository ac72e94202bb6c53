/*
 * Runs the app's package-list handling under Robolectric and checks what it produces. The tests
 * install minimal packages through the shadow package manager, send package broadcasts, and wait
 * with AppHost's settleUntil until CoreService's watchdog and the blocking options reflect the
 * change. The first test goes through the whole app from launch. The second drives an
 * AppListWatchdog directly with 300 packages and a broadcast during its first load. The third
 * checks the options' string form and sync rules without Android at all.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.example.prototype.Service.AppListWatchdog.AppListWatchdog;
import com.example.prototype.Service.AppsProtectionOptions.AppProtectionOptions;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 16: package broadcasts rebuild the app list, sync the blocking options and redraw the open apps page; the options' rules. */
@RunWith(RobolectricTestRunner.class)
public class AppListJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packageBroadcastsRebuildTheAppListAndSyncTheOptions() throws Exception {
        // Installed before launch so the first load can already list it; the wait needs both that
        // CoreService has made its watchdog and that the package is in it.
        install("com.example.game");
        AppHost host = new AppHost().launch();
        host.settleUntil("the app list", () -> host.core.app_list_watchdog != null
                && host.core.app_list_watchdog.getAppsInfo().containsKey("com.example.game"));

        // The open apps page is redrawn with the new app's store category.
        HomeJobTest.toHome(host, "app-list@example.com");
        host.click(R.id.menu_IB);
        AppsPageJobTest.row(host, "Apps protection").performClick();
        host.settle();
        // The package manager must know the package before the broadcast naming it arrives.
        install("com.spotify.music");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.spotify.music")));
        host.settleUntil("the new app", () -> host.core.app_list_watchdog.getAppsInfo().containsKey("com.spotify.music"));
        Map<String, AppProtectionOptions> options = host.core.cabinet.state.getAppsProtectionOptions().get();
        assertTrue(options.containsKey("com.spotify.music"));
        // A newly synced app starts unblocked, while an entry that was already blocked keeps its
        // flag.
        assertFalse(options.get("com.spotify.music").block_execution);
        assertTrue(options.get("com.android.settings").block_execution);
        host.settleUntil("its group on the open page", () -> AppHost.findText(host.ui.getWindow().getDecorView(), "Music & Audio"::equals) != null);
        host.ui.onBackPressed();
        host.settle();
        assertEquals(View_UI.MENU_PAGE, host.page());

        // As on a device, the package is gone from the package manager before PACKAGE_REMOVED is
        // sent.
        shadowOf(app.getPackageManager()).removePackage("com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        host.settleUntil("the app gone", () -> !host.core.app_list_watchdog.getAppsInfo().containsKey("com.example.game"));
        assertTrue(host.core.app_list_watchdog.getAppsInfo().containsKey("com.spotify.music"));

        // The apps page left before its categories load, then opened again: without the removed app.
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is held in loads instead of run, so the page can be left before any
        // category load ends; the finally restores the normal executor even if a step throws.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        try {
            AppsPageJobTest.row(host, "Apps protection").performClick();
            // Runs the click's main-looper work so the page's tasks are queued into loads before
            // the back press.
            shadowOf(Looper.getMainLooper()).idle();
            host.ui.onBackPressed();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held loads finish only now, after the page is gone, and settle delivers their
        // results on the main looper.
        loads.forEach(Runnable::run);
        host.settle();
        assertEquals(View_UI.MENU_PAGE, host.page());
        AppsPageJobTest.row(host, "Apps protection").performClick();
        host.settle();
        ExpandableListView list = host.ui.findViewById(R.id.expandableListView);
        host.settleUntil("the categories", () -> list.getExpandableListAdapter() != null);
        List<Object> shown = new ArrayList<>();
        // Flattens every group's children, which are package name strings, so membership can be
        // checked regardless of category.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) shown.add(list.getExpandableListAdapter().getChild(g, c));
        }
        assertTrue(shown.contains("com.spotify.music"));
        assertFalse(shown.contains("com.example.game"));
    }

    @Test
    public void aBroadcastDuringTheFirstLoadGetsTheWholeList() {
        // 300 extra packages lengthen the first load so the broadcast below arrives while it is
        // still running.
        for (int i = 0; i < 300; i++) install("com.example.app" + i);
        int others = app.getPackageManager().getInstalledPackages(0).size() - 1;
        List<Integer> updates = new CopyOnWriteArrayList<>();
        // Collects anything thrown on any thread during the step, so the empty list shows that
        // neither the load nor the broadcast ended a thread.
        assertEquals(List.of(), AppHost.uncaughtDuring(() -> {
            AppListWatchdog watchdog = new AppListWatchdog(apps -> updates.add(apps.size()), true);
            watchdog.init(app);
            watchdog.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app0")));
            AppHost.sleep(1000); // the first load's end
        }));
        // Exactly one update with the full count: the mid-load broadcast produced neither a
        // partial list nor a second delivery.
        assertEquals(List.of(others), updates);
    }

    @Test
    public void optionsKeepTheirStringFormAndSyncOnlyAdds() {
        // The form is the package name, a colon and the flag; the loop then round-trips both flag
        // values.
        assertEquals("com.whatsapp:true", new AppProtectionOptions("com.whatsapp", true).toString());
        for (boolean blocked : new boolean[] {true, false}) {
            AppProtectionOptions read = AppProtectionOptions.fromString(new AppProtectionOptions("org.wikipedia", blocked).toString());
            assertEquals("org.wikipedia", read.package_name);
            assertEquals(blocked, read.block_execution);
        }
        // com.android.settings is absent from the synced list yet stays, still blocked; only
        // org.wikipedia is added, unblocked, giving 3 entries.
        AppsProtectionOptions options = AppsProtectionOptions.fromBlackList(List.of("com.android.settings", "com.whatsapp"));
        assertTrue(options.get().get("com.whatsapp").block_execution);
        options.syncPackages(List.of("com.whatsapp", "org.wikipedia"));
        assertEquals(3, options.get().size());
        assertTrue(options.get().get("com.android.settings").block_execution);
        assertTrue(options.get().get("com.whatsapp").block_execution);
        assertFalse(options.get().get("org.wikipedia").block_execution);
    }

    /**
     * A package name on both PackageInfo and its ApplicationInfo is all the shadow needs to list
     * the package.
     */
    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
