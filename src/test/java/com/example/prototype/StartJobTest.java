/*
 * Checks what launching from the launcher does to CoreService. A first run shows the documents
 * page with a foreground notification. A second launch reuses the same Cabinet and watchdog
 * without adding receivers or observers, and onDestroy removes them. The last test signs in once,
 * then launches a fresh host to show that the stored authorization brings back protection and the
 * PIN lock instead of the setup.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.JsonRPC.Cabinet;
import com.example.prototype.Service.vpn.CaptureState;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** Job 1: the start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Test
    public void firstRunShowsTheWelcomeSlidesWithTheServiceInTheForeground() throws Exception {
        AppHost host = new AppHost().launch();

        assertEquals(View_UI.DOCUMENTS_PAGE, host.page());
        Notification notification = shadowOf(host.core).getLastForegroundNotification();
        assertEquals("Protection service is running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aSecondStartKeepsTheCabinetAndRegistersNothingTwiceUntilTheServiceEnds() throws Exception {
        AppHost host = new AppHost().launch();
        Cabinet cabinet = host.core.cabinet;
        AppLaunchWatchdog watchdog = host.core.blacklist_apps_launch_watchdog;

        // Launching again on the same host must not build a new Cabinet or register anything a
        // second time.
        host.launch();
        assertSame(cabinet, host.core.cabinet);
        assertSame(watchdog, host.core.blacklist_apps_launch_watchdog);
        assertEquals(1, receivers(CoreService.BROADCAST_ACTION));
        assertEquals(1, receivers(Intent.ACTION_PACKAGE_ADDED));
        assertEquals(1, CaptureState.getInstance().countObservers());

        // Destroying the service must undo every registration counted above, leaving zero of each.
        host.core.onDestroy();
        assertEquals(0, receivers(CoreService.BROADCAST_ACTION));
        assertEquals(0, receivers(Intent.ACTION_PACKAGE_ADDED));
        assertEquals(0, CaptureState.getInstance().countObservers());
    }

    private static long receivers(String action) {
        // Counts the receivers registered on the application whose filter lists the action.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(action)).count();
    }

    @Test
    public void anAuthorizedUserGetsProtectionBackAndThePinLock() throws Exception {
        AppHost.createAccount("start@example.com", "secret");
        AppHost.account.setPlan("start@example.com", 30, true);
        ShadowVpnService.setPrepareResult(null); // VPN consent given in the earlier session
        AppHost first = new AppHost().launch();
        first.signIn("start@example.com", "secret");
        first.settleUntil("the device saved", () -> !first.core.cabinet.state.getActiveUid().isEmpty());

        // The second AppHost stands for a restart; it must run on a new CoreService, checked
        // below, that picks up the saved session.
        AppHost host = new AppHost().launch();

        assertTrue(host.core != first.core);
        assertTrue(host.core.cabinet.state.getAutorized());
        assertEquals(View_UI.PIN_PAGE, host.page());
        assertEquals("the lock, not the PIN setup", View.VISIBLE, host.ui.findViewById(R.id.pin_btn_password).getVisibility());
        assertTrue(host.core.cabinet.state.getProtectState());
        // Both the stored protect flag and the service's VPN status must be back on.
        assertTrue(host.core.vpn_logical_status);
    }
}
