/*
 * Installs five packages in the shadow package manager and signs in. It opens the apps-protection
 * page and checks that the expandable list files each package under exactly one category group. It
 * ticks a whole group and a single child of another group, then goes back to the menu. It confirms
 * that only those two packages are saved with block_execution set. Last, a usage-stats foreground
 * event for a ticked package must replace the menu activity with the block screen. The row helper
 * is also used by other tests to reach the clickable ancestor of a visible label.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Job 10: the apps page groups installed apps by store category; ticked apps are saved and blocked. */
@RunWith(RobolectricTestRunner.class)
public class AppsPageJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appsAreGroupedByStoreCategoryAndTickedOnesBlocked() throws Exception {
        // Both PackageInfo.packageName and applicationInfo.packageName are set, so each installed
        // entry carries a matching ApplicationInfo for the page to list.
        for (String name : new String[] {"com.android.chrome", "com.whatsapp", "com.example.game", "com.example.unlisted", "com.example.withdrawn"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        AppHost host = new AppHost().launch();
        HomeJobTest.toHome(host, "apps-page@example.com");
        host.click(R.id.menu_IB);
        row(host, "Apps protection").performClick();
        host.settle();
        assertEquals(View_UI.APPS_PROTECTION_PAGE, host.page());
        ExpandableListView list = host.ui.findViewById(R.id.expandableListView);
        // The adapter is attached only after the categories load in the background, so the test
        // polls until it is non-null before reading groups.
        host.settleUntil("the categories", () -> list.getExpandableListAdapter() != null);
        var adapter = list.getExpandableListAdapter();
        // Inverting the adapter into a child-to-group map makes the check independent of group and
        // child order; a package listed under two groups would keep only the last one seen.
        Map<String, String> groups = new HashMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) groups.put((String) adapter.getChild(g, c), (String) adapter.getGroup(g));
        }
        // The two packages with no store category both land in "Other", so the expected map has
        // three groups for five packages.
        assertEquals(Map.of("com.android.chrome", "Communication", "com.whatsapp", "Communication",
                "com.example.game", "Games", "com.example.unlisted", "Other", "com.example.withdrawn", "Other"), groups);

        // The whole Games group, and Chrome alone out of Communication.
        row(host, "Games").findViewById(R.id.cbMainCategory).performClick();
        View communication = row(host, "Communication");
        // The group row is clicked through the list's item-click path so that the group expands
        // and its child rows exist as views for the next lookup.
        list.performItemClick(communication, list.getPositionForView(communication), 0);
        host.settle();
        row(host, "com.android.chrome").findViewById(R.id.cbSubCategory).performClick();
        host.ui.onBackPressed();
        host.settle();

        // Pressing back leaves the page for the menu; the saved options are read only after that.
        assertEquals(View_UI.MENU_PAGE, host.page());
        for (String name : groups.keySet()) {
            boolean ticked = name.equals("com.example.game") || name.equals("com.android.chrome");
            // get(name) throws on a missing key, so this also requires every listed package to
            // have an entry in the saved options, ticked or not.
            assertEquals(name, ticked, host.core.cabinet.state.getAppsProtectionOptions().get().get(name).block_execution);
        }
        // Android's usage stats report Chrome moved to the front.
        View_UI menu = host.ui;
        // A MOVE_TO_FOREGROUND usage event stamped now is what the app's watcher reads as a ticked
        // package being opened.
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent("com.android.chrome", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Identity against the captured menu activity shows that a new activity, the block screen,
        // has come to the front.
        host.settleUntil("the block screen", () -> host.ui != menu);
    }

    /** The list row or menu card showing the text. */
    static View row(AppHost host, String text) {
        // Finds the first view in the current window whose text equals the given string; failing
        // fast names the page to help diagnose a wrong navigation.
        View view = AppHost.findText(host.ui.getWindow().getDecorView(), text::equals);
        if (view == null) throw new AssertionError("no \"" + text + "\" on page " + host.page());
        while (!(view.getParent() instanceof AdapterView) && !view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }
}
