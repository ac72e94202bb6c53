/*
 * Checks how the app reacts to the stub server's plan and version answers once a device is fully
 * set up. The configured helper grants device admin, overlay and usage-stats access and creates
 * the account with the given plan. It then signs in with PIN 1234 and walks the guide through VPN
 * consent to Got it. The tests change the plan or the minimum version on the stub account and wait
 * for the change-tariff or update page. The first test also starts CoreService alone with
 * start_GUI false, and checks that it brings up the page itself without opening a second one.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.JsonRPC.Cabinet;
import com.example.prototype.UI.BrowserActivity;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;


/** Job 12: the tariff and version checks. */
@RunWith(RobolectricTestRunner.class)
public class TariffJobTest {
    @Test
    public void aBadPlanTurnsProtectionOffAndShowsTheChangeTariffPageNowOrAtTheNextStart() throws Exception {
        String email = "tariff@example.com";
        // Zero paid days is enough to turn protection off and open the change-tariff page right
        // after setup.
        AppHost first = configured(email, 0, true);
        first.settleUntil("the change-tariff page", () -> first.page() == View_UI.CHANGE_TARIFF_PAGE);
        assertFalse(first.core.cabinet.state.getProtectState());
        assertEquals(first.ui.getString(R.string.change_tariff_error_ended_paid_period), text(first, R.id.change_tariff_description_TV));
        first.click(R.id.change_tariff_web_page_button);
        // The web page button opens BrowserActivity with the stub's tariffs page in its URL extra.
        assertEquals("http://127.0.0.1:18080/tariffs", first.browser.getIntent().getStringExtra(BrowserActivity.URL_KEY_LITERAL));

        // CoreService alone, no page bound to it, learns of a plan without mobiles and opens the app once.
        AppHost.account.setPlan(email, 30, false);
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        // With start_GUI false no page is launched here, so the change-tariff page has to come
        // from the service itself.
        app.startService(new Intent(app, CoreService.class).putExtra("start_GUI", false));
        host.settleUntil("the change-tariff page", () -> host.ui != null && host.page() == View_UI.CHANGE_TARIFF_PAGE);
        View_UI shown = host.ui;
        Cabinet cabinet = host.core.cabinet;
        // A further settle must not open another page or rebuild Cabinet, and the start option
        // must read as the default afterwards.
        host.settle();
        assertSame(shown, host.ui);
        assertSame(cabinet, host.core.cabinet);
        assertEquals(CoreService.START_OPTION_DEFAULT, CoreService.getStartOption());
        assertEquals(host.ui.getString(R.string.change_tariff_error_mobile_devices_not_supported), text(host, R.id.change_tariff_description_TV));
        // Re-login signs out: the sign-in page returns and state is no longer authorized.
        host.click(R.id.change_tariff_re_login_button);
        assertEquals(View_UI.SIGN_IN_PAGE, host.page());
        assertFalse(host.core.cabinet.state.getAutorized());
    }

    @Test
    public void aVersionBelowTheServersMinimumShowsTheUpdatePage() throws Exception {
        AppHost host = configured("tariff-version@example.com", 30, true);
        // The finally restores 2163 for both values, so later tests see the stub's usual version.
        AppHost.account.setVersion(3000, 3000);
        try {
            // Leaving and returning brings back the PIN lock, which has to be unlocked before the
            // check runs.
            host.leaveAndReturn();
            PinJobTest.typePin(host, "1234"); // the unlock checks the version
            host.settleUntil("the update page", () -> host.page() == View_UI.APP_UPDATE_PAGE);
            assertFalse(host.core.cabinet.state.getProtectState());
        } finally {
            AppHost.account.setVersion(2163, 2163);
        }
    }

    /** A new account with the given plan, signed in with PIN 1234, through the guide's VPN screen to "Got it". */
    static AppHost configured(String email, int days, boolean mobile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device admin, overlay and usage access are granted before launch, so they are already in
        // place when the guide is walked below.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        ShadowSettings.setCanDrawOverlays(true);
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        AppHost.createAccount(email, "secret");
        AppHost.account.setPlan(email, days, mobile);
        AppHost host = new AppHost().launch();
        host.signIn(email, "secret");
        // Typing 1234 twice sets the PIN, as in PinJobTest.
        PinJobTest.typePin(host, "1234");
        PinJobTest.typePin(host, "1234");
        host.clickText("Connect");
        // Answers the consent activity that Connect started, the last one AppHost recorded, with
        // RESULT_OK.
        shadowOf(host.ui).receiveResult(host.other_activities.get(host.other_activities.size() - 1), Activity.RESULT_OK, null);
        ShadowVpnService.setPrepareResult(null); // the consent is kept
        // The slide show's next button is looked up by name at run time and clicked to reach Got
        // it.
        host.click(host.ui.getResources().getIdentifier("safe2_fragment_slide_show_next_btn", "id", app.getPackageName()));
        host.clickText("Got it");
        return host;
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.ui.findViewById(id)).getText().toString();
    }
}
