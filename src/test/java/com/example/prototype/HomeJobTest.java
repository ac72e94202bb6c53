/*
 * Checks the home page. The profile spinner pushes the chosen profile to the server, the status
 * text and icon follow the shared CaptureState, and the protection switch sends STOP and START
 * commands to the VPN service. After each switch, the watchdog and accessibility-service enabled
 * flags, read by reflection, must follow the protect state. toHome is the shared path from first
 * launch to the home page that the other job tests start from. nextVpnCommand polls the shadow
 * application's started-service queue for the VPN command.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.example.prototype.Service.State.State;
import com.example.prototype.Service.vpn.CaptureState;
import com.example.prototype.Service.vpn.Command;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

/** Job 7: the home page's protection switch, status and profile spinner. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    @Test
    public void switchStatusAndProfileSpinner() throws Exception {
        AppHost host = new AppHost().launch();
        toHome(host, "home@example.com");
        State state = host.core.cabinet.state;
        // The spinner id is looked up by name at run time through getIdentifier.
        Spinner spinner = host.ui.findViewById(host.ui.getResources().getIdentifier("spinner1", "id", host.ui.getPackageName()));
        TextView status = host.ui.findViewById(R.id.home_protection_status_TV);
        Switch protection = host.ui.findViewById(R.id.protection_switch);

        host.settleUntil("the 2 profiles", () -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        // The uid of the profile named "Kids" is taken from the state's profile map; get() throws
        // if no such profile was loaded.
        int kids = state.getProfiles().entrySet().stream().filter(e -> e.getValue().equals("Kids")).findFirst().get().getKey();
        for (int i = 0; i < 2; i++) {
            // Selection goes by label because the spinner order of the two profiles is not fixed.
            if (spinner.getAdapter().getItem(i).equals("Kids")) spinner.setSelection(i);
        }
        // The server-side device profile is compared as a string with the chosen uid, so the
        // selection must reach the account backend.
        host.settleUntil("the profile on the server", () -> String.valueOf(kids).equals(AppHost.account.getDeviceProfile(state.getActiveUid())));

        // The watchdog measures the capture again and again; the observer waits out the start first.
        host.settleUntil("the status OK", () -> {
            CaptureState.getInstance().setState(true);
            return "Protection is on".contentEquals(status.getText());
        });
        // After the status first reads OK, a CaptureState change updates the text, icon and switch
        // visibility synchronously, so plain asserts work without settling.
        CaptureState.getInstance().setState(false);
        assertEquals("VPN connection lost", status.getText().toString());
        assertEquals(R.drawable.shield_error_center, shadowOf(((ImageView) host.ui.findViewById(R.id.home_protection_status_main_IV)).getDrawable()).getCreatedFromResId());
        // The switch is hidden while the connection is lost and shown again once capture resumes.
        assertEquals(View.GONE, protection.getVisibility());
        CaptureState.getInstance().setState(true);
        assertEquals("Protection is on", status.getText().toString());
        assertEquals(View.VISIBLE, protection.getVisibility());

        protection.performClick();
        assertEquals(Command.STOP.ordinal(), nextVpnCommand().getIntExtra("COMMAND", -1));
        host.settle();
        assertFalse(state.getProtectState());
        // Stopping protection must also disable the watchdog instance's m_enabled and the
        // accessibility service's static m_enabled flag.
        assertFalse((Boolean) AppHost.field(host.core.blacklist_apps_launch_watchdog, "m_enabled"));
        assertFalse((Boolean) AppHost.field(ProtectionAccessibilityService.class, "m_enabled"));
        assertEquals("Protection is off", status.getText().toString());

        // Idling the main looper for 2 s lets the switch become clickable again after its previous
        // toggle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(protection.isClickable());
        protection.performClick();
        Intent start = nextVpnCommand();
        assertEquals(Command.START.ordinal(), start.getIntExtra("COMMAND", -1));
        // The START intent carries the state's token under "token"; the default of 0 shows up when
        // it is missing.
        assertEquals(state.getToken(), start.getIntExtra("token", 0));
        host.settle();
        assertTrue(state.getProtectState());
        assertTrue((Boolean) AppHost.field(host.core.blacklist_apps_launch_watchdog, "m_enabled"));
        assertTrue((Boolean) AppHost.field(ProtectionAccessibilityService.class, "m_enabled"));
    }

    /** The command the switch's thread sends to ProxyVpnService, taken before the host hands it on. */
    private static Intent nextVpnCommand() {
        // The command is sent from a background thread, so this polls for up to 10 s every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // peekNextStartedService looks at the queue head without removing it; any other
            // service at the head keeps the loop waiting until the host takes it.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            if (intent != null && intent.getComponent().getClassName().endsWith("ProxyVpnService")) return intent;
            AppHost.sleep(20);
        }
        throw new AssertionError("no VPN command");
    }

    /** From the welcome slides to home: signed in with a paid plan, PIN 1234 saved, configured, VPN consent given. */
    static void toHome(AppHost host, String email) throws Exception {
        AppHost.createAccount(email, "secret");
        AppHost.account.setPlan(email, 30, true);
        // A null prepare result means VPN consent is already given, so the guide's VPN step
        // connects without a dialog.
        ShadowVpnService.setPrepareResult(null);
        host.signIn(email, "secret");
        PinJobTest.typePin(host, "1234");
        PinJobTest.typePin(host, "1234");
        // The presenter's VPN-button handler is called directly to skip the permission screens the
        // guide would otherwise show.
        host.ui.m_presenter.onGuidePageVpnOkButtonClicked();
        host.settle();
        host.click(host.ui.getResources().getIdentifier("safe2_fragment_slide_show_next_btn", "id", host.ui.getPackageName()));
        host.clickText("Got it");
        host.settleUntil("home", () -> host.page() == View_UI.HOME_PAGE);
    }
}
