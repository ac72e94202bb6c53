/*
 * Walks the permission guide that follows PIN setup. Usage access starts denied and the VPN
 * prepare answer is a consent intent, so every guide screen appears. For each screen the test
 * clicks its button, checks the settings intent that was started, then grants the permission
 * through the shadows and waits for the next header. The VPN consent result is delivered by hand.
 * After a plan change with ApiFuse cleared, the closing slides lead home and the tariff check
 * picks up the new plan. A second test closes the activity while the admin request is pending and
 * expects no uncaught exception afterwards.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

/** Job 6: the permission guide after the PIN setup, through the closing slides to home. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachMissingPermissionIsOneScreenThenVpnSlidesAndHome() throws Exception {
        AppOpsManager app_ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying usage-stats access up front makes the guide include its usage-access screen.
        app_ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        AppHost.createAccount("guide@example.com", "secret");
        AppHost.account.setPlan("guide@example.com", 30, true);
        // Android's consent dialog (VpnService.prepare's answer until the user accepts).
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result means consent is still needed, so the app starts this intent
        // instead of connecting at once.
        ShadowVpnService.setPrepareResult(consent);
        AppHost host = new AppHost().launch();
        host.signIn("guide@example.com", "secret");
        PinJobTest.typePin(host, "1234");
        PinJobTest.typePin(host, "1234");

        host.settleUntil("the admin screen", () -> "Device administrator".equals(header(host)));
        host.clickText("Activate");
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lastOther(host).getAction());
        // Setting the admin receiver active in the shadow policy manager matches what the system
        // records once the user accepts, which lets the guide move on.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));

        host.settleUntil("the overlay screen", () -> "Display over other apps".equals(header(host)));
        View_UI first = host.ui;
        host.clickText("Allow");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastOther(host).getAction());
        // Granted in the settings: the app brings itself back at the next screen.
        ShadowSettings.setCanDrawOverlays(true);
        // A different activity instance with the usage-access header shows that the app reopened
        // itself after the overlay grant instead of staying on the old page.
        host.settleUntil("the app back at usage access", () -> host.ui != first && "Usage access".equals(header(host)));
        // After the reopen, the stored start option is back to the default, so it does not
        // redirect a later launch.
        assertEquals(CoreService.START_OPTION_DEFAULT, CoreService.getStartOption());

        View_UI second = host.ui;
        host.clickText("Allow");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, lastOther(host).getAction());
        app_ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        host.settleUntil("the app back at the VPN screen", () -> host.ui != second && "VPN connection".equals(header(host)));

        // Clearing the recorded intents ensures the last one after Connect is the consent dialog
        // and not an earlier settings intent.
        host.other_activities.clear();
        host.clickText("Connect");
        assertEquals(View_UI.AD_PAGE, host.page());
        assertTrue(host.core.cabinet.state.getProtectState());
        assertEquals(consent.getComponent(), lastOther(host).getComponent());
        // Returning RESULT_OK to the activity plays the user's acceptance of the VPN dialog.
        shadowOf(host.ui).receiveResult(lastOther(host), Activity.RESULT_OK, null);
        host.settle();

        // getPlan's answer is reused for 60 s (ApiFuse); with that cleared, a new plan shows the check asks the server.
        AppHost.clearApiFuse();
        AppHost.account.setPlan("guide@example.com", 20, true);
        host.click(host.ui.getResources().getIdentifier("safe2_fragment_slide_show_next_btn", "id", app.getPackageName()));
        host.clickText("Got it");
        assertEquals(View_UI.HOME_PAGE, host.page());
        assertTrue(host.core.cabinet.state.getConfigured());
        assertTrue(host.core.cabinet.state.getProtectState());
        // The expected 20 can only come from a fresh server call made after the fuse was cleared;
        // the earlier cached answer would keep 30.
        host.settleUntil("the tariff check", () -> host.core.cabinet.state.getTariffInfoExpired() == 20);
    }

    @Test
    public void aGuideClosedBeforeItsNextScreenShowsNothingMore() throws Exception {
        AppHost.createAccount("guide-closed@example.com", "secret");
        AppHost host = new AppHost().launch();
        host.signIn("guide-closed@example.com", "secret");
        PinJobTest.typePin(host, "1234");
        PinJobTest.typePin(host, "1234");
        host.settleUntil("the admin screen", () -> "Device administrator".equals(header(host)));

        // uncaughtDuring collects exceptions thrown on other threads while the block runs; an
        // empty list means the pending next screen did nothing after the activity was gone.
        assertEquals(List.of(), AppHost.uncaughtDuring(() -> {
            // Android closes the page while the user is in the admin settings.
            AppHost.findText(host.ui.getWindow().getDecorView(), "Activate"::equals).performClick();
            host.ui_controller.pause().stop().destroy();
            // The 1.5 s sleep gives delayed guide work time to run against the destroyed activity.
            AppHost.sleep(1500);
        }));
    }

    private static String header(AppHost host) {
        TextView header = host.ui.findViewById(R.id.guide_header_TV);
        // Returns null when the header view is missing or hidden, so equality checks in
        // settleUntil stay false until that screen is really showing.
        return header == null || !header.isShown() ? null : header.getText().toString();
    }

    private static Intent lastOther(AppHost host) {
        // The newest intent the host recorded for activities outside the app; it throws when none
        // has been started.
        return host.other_activities.get(host.other_activities.size() - 1);
    }
}
