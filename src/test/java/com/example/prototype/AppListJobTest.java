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

import com.example.prototype.Service.AppsProtectionOptions.AppProtectionOptions;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Job 16: package broadcasts rebuild the app list, sync the blocking options and redraw the open apps page; the options' rules. */
@RunWith(RobolectricTestRunner.class)
public class AppListJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void packageBroadcastsRebuildTheAppListAndSyncTheOptions() throws Exception {
        install("com.example.game");
        AppHost host = new AppHost().launch();
        host.settleUntil("the app list", () -> host.core.app_list_watchdog != null
                && host.core.app_list_watchdog.getAppsInfo().containsKey("com.example.game"));

        // The open apps page is redrawn with the new app's store category.
        HomeJobTest.toHome(host, "app-list@example.com");
        host.click(R.id.menu_IB);
        AppsPageJobTest.row(host, "Apps protection").performClick();
        host.settle();
        install("com.spotify.music");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.spotify.music")));
        host.settleUntil("the new app", () -> host.core.app_list_watchdog.getAppsInfo().containsKey("com.spotify.music"));
        Map<String, AppProtectionOptions> options = host.core.cabinet.state.getAppsProtectionOptions().get();
        assertTrue(options.containsKey("com.spotify.music"));
        assertFalse(options.get("com.spotify.music").block_execution);
        assertTrue(options.get("com.android.settings").block_execution);
        host.settleUntil("its group on the open page", () -> AppHost.findText(host.ui.getWindow().getDecorView(), "Music & Audio"::equals) != null);
        host.ui.onBackPressed();
        host.settle();
        assertEquals(View_UI.MENU_PAGE, host.page());

        shadowOf(app.getPackageManager()).removePackage("com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        host.settleUntil("the app gone", () -> !host.core.app_list_watchdog.getAppsInfo().containsKey("com.example.game"));
        assertTrue(host.core.app_list_watchdog.getAppsInfo().containsKey("com.spotify.music"));
    }

    @Test
    public void optionsKeepTheirStringFormAndSyncOnlyAdds() {
        assertEquals("com.whatsapp:true", new AppProtectionOptions("com.whatsapp", true).toString());
        for (boolean blocked : new boolean[] {true, false}) {
            AppProtectionOptions read = AppProtectionOptions.fromString(new AppProtectionOptions("org.wikipedia", blocked).toString());
            assertEquals("org.wikipedia", read.package_name);
            assertEquals(blocked, read.block_execution);
        }
        AppsProtectionOptions options = AppsProtectionOptions.fromBlackList(List.of("com.android.settings", "com.whatsapp"));
        assertTrue(options.get().get("com.whatsapp").block_execution);
        options.syncPackages(List.of("com.whatsapp", "org.wikipedia"));
        assertEquals(3, options.get().size());
        assertTrue(options.get().get("com.android.settings").block_execution);
        assertTrue(options.get().get("com.whatsapp").block_execution);
        assertFalse(options.get().get("org.wikipedia").block_execution);
    }

    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
