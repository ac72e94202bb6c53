/*
 * Drives the accessibility service by hand to report which package comes to the front, and watches
 * whether the app swaps its activity for the block screen. Settings are blocked right after
 * sign-in and pass once the PIN is typed. They are blocked again after another app has been in
 * front. When the VPN is revoked while protection is on, any app is blocked. The service
 * controller is kept in a field so the After method can destroy it after each test.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityEvent;

import com.example.prototype.Service.vpn.CaptureState;
import com.example.prototype.UI.Fragments.PasswordRequestFragment.BlockReasonId;
import com.example.prototype.UI.View_UI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Job 9: launching a blocked app shows the block screen. */
@RunWith(RobolectricTestRunner.class)
public class BlockingJobTest {
    private ServiceController<ProtectionAccessibilityService> accessibility;

    @After
    public void stopAccessibilityService() {
        // The controller stays null when the test fails before building the service.
        if (accessibility != null) accessibility.destroy();
    }

    @Test
    public void blockedAppsShowTheBlockScreenAndUnlockedSettingsPassUntilLeft() throws Exception {
        // Settings are blocked by default from the signed-out start; signing in turns protection on.
        AppHost host = new AppHost().launch();
        HomeJobTest.toHome(host, "blocking@example.com");
        // Robolectric builds the service without a system bind, so onServiceConnected is called
        // directly to start its event handling.
        accessibility = Robolectric.buildService(ProtectionAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        View_UI home = host.ui;
        foreground(host, "com.example.notes");
        // A package with no block rule leaves the same home activity in front.
        assertSame(home, host.ui);
        foreground(host, "com.android.settings");
        host.settleUntil("the block screen", () -> host.ui != home);
        // The block screen is told why it opened through the "block_reason_id" extra, here the
        // system-settings unlock reason.
        assertEquals(BlockReasonId.UNLOCK_SYSTEM_SETTINGS, host.ui.getIntent().getSerializableExtra("block_reason_id"));
        assertEquals(View_UI.PIN_PAGE, host.page());

        foreground(host, "com.example.prototype");
        PinJobTest.typePin(host, "1234");
        View_UI unlocked = host.ui;
        // A correct PIN finishes the block screen instead of opening a new page.
        assertTrue(unlocked.isFinishing());
        foreground(host, "com.android.settings");
        // While unlocked, bringing settings back to the front does not start a new block screen.
        assertSame(unlocked, host.ui);
        foreground(host, "com.example.notes");
        // Switching to another app and back to settings ends the unlock, so the block returns.
        foreground(host, "com.android.settings");
        host.settleUntil("the block screen once settings were left", () -> host.ui != unlocked);

        // With the VPN revoked while protection is on, any other app is blocked.
        View_UI blocked = host.ui;
        host.settleUntil("the revoked status", () -> {
            // The capture state is set to false on every poll, because the watchdog keeps
            // measuring it and could overwrite a single change before the status becomes
            // VPN_REVOKED.
            CaptureState.getInstance().setState(false);
            return host.core.cabinet.state.getProtectionStatus() == ProtectionStatus.VPN_REVOKED;
        });
        foreground(host, "com.example.notes");
        host.settleUntil("the block screen for any app", () -> host.ui != blocked);
    }

    /** Android reports a window of the package coming to the front; the watchdog polls twice a second. */
    private void foreground(AppHost host, String package_name) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(package_name);
        accessibility.get().onAccessibilityEvent(event);
        // Sleeping 600 ms, longer than the watchdog's half-second poll, lets it see the new front
        // package before the main looper settles.
        AppHost.sleep(600);
        host.settle();
    }
}
