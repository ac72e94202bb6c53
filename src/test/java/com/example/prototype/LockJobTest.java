/*
 * Checks the lock shown when the app is reopened. Five wrong PINs move to the password page, which
 * accepts only the account password and then restores the attempts. A State built on its own shows
 * that attempts count down to zero and a correct PIN restores five. backKeyRouting checks where
 * back goes from the sign-in, home, password and PIN pages. The last test sets each start option
 * and checks that it opens its page once before being reset.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.widget.TextView;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.State.State;
import com.example.prototype.UI.Fragments.PasswordRequestFragment.BlockReasonId;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the lock on reopening; then the PIN attempt, back-key and start-option rules. */
@RunWith(RobolectricTestRunner.class)
public class LockJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reopeningAsksThePinThenThePasswordAfterTheLastAttempt() throws Exception {
        AppHost host = new AppHost().launch();
        HomeJobTest.toHome(host, "lock@example.com");
        State state = host.core.cabinet.state;

        host.leaveAndReturn();
        assertEquals(View_UI.PIN_PAGE, host.page());
        // Each of the first four wrong PINs shows the number of attempts left, 4 down to 1; the
        // fifth shows no toast and opens the password page.
        for (int left = 4; left > 0; left--) {
            PinJobTest.typePin(host, "0000");
            assertEquals("Incorrect PIN. Attempts left: " + left, ShadowToast.getTextOfLatestToast());
        }
        PinJobTest.typePin(host, "0000");
        assertEquals(View_UI.PASSWORD_REQUEST_PAGE, host.page());

        host.type(R.id.password_ET, "guess");
        host.click(R.id.password_request_unlock_button);
        // The password is checked by the server, so the test waits for the failure toast instead
        // of asserting it at once.
        host.settleUntil("the server's no", () -> "Incorrect password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View_UI.PASSWORD_REQUEST_PAGE, host.page());
        host.type(R.id.password_ET, "secret");
        host.click(R.id.password_request_unlock_button);
        host.settleUntil("home", () -> host.page() == View_UI.HOME_PAGE);
        // Unlocking with the password restores the full five PIN attempts.
        assertEquals(5, state.getPinAttempts());

        host.leaveAndReturn();
        assertEquals(View_UI.PIN_PAGE, host.page());
        PinJobTest.typePin(host, "1234");
        assertEquals(View_UI.HOME_PAGE, host.page());
    }

    @Test
    public void pinAttemptsRunOutAtZeroAndACorrectPinRestoresThem() {
        // A State with a no-op listener, so checkPin can be tested without the service or UI.
        State state = new State(app, s -> { });
        state.setPin("1234");
        // Five wrong PINs take the count from 5 to 0, one per call.
        for (int left = 4; left >= 0; left--) {
            assertFalse(state.checkPin("0000"));
            assertEquals(left, state.getPinAttempts());
        }
        // A further wrong PIN at zero leaves the count at 0 and does not go negative.
        assertFalse(state.checkPin("0000"));
        assertEquals(0, state.getPinAttempts());
        // A correct PIN is still accepted at zero and restores the count to 5.
        assertTrue(state.checkPin("1234"));
        assertEquals(5, state.getPinAttempts());
    }

    @Test
    public void backKeyRouting() throws Exception {
        AppHost host = new AppHost().launch();
        host.clickText("Get started");
        host.clickText("Register");
        // Back from registration returns to sign-in, and back again goes to the documents page.
        host.ui.onBackPressed();
        host.settle();
        assertEquals(View_UI.SIGN_IN_PAGE, host.page());
        host.ui.onBackPressed();
        host.settle();
        assertEquals(View_UI.DOCUMENTS_PAGE, host.page());

        HomeJobTest.toHome(host, "back@example.com");
        host.ui.onBackPressed();
        assertTrue("home closes the app", host.ui.isFinishing());
        // Clearing the finishing flag lets the same home activity be used for the rest of the
        // test.
        shadowOf(host.ui).resetIsFinishing();

        host.leaveAndReturn();
        host.click(R.id.pin_btn_password);
        assertEquals(View_UI.PASSWORD_REQUEST_PAGE, host.page());
        host.ui.onBackPressed();
        host.settle();
        assertEquals(View_UI.PIN_PAGE, host.page());
        // Attempts are used up straight on the state so that back from the password page no longer
        // leads to the PIN page.
        for (int i = 0; i < 5; i++) host.core.cabinet.state.checkPin("0000");
        host.click(R.id.pin_btn_password);
        host.ui.onBackPressed();
        assertTrue("no attempts left: back closes the app", host.ui.isFinishing());
    }

    @Test
    public void startOptionsPickThePageOnceAndAreReset() throws Exception {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        AppHost host = new AppHost().launch();
        host.core.cabinet.state.setAppVersion(9999, 9999);
        // Each option against the page it shows: the tariff page's text, or the guide's first screen.
        Object[][] cases = {
                {1, View_UI.CHANGE_TARIFF_PAGE, "Your tariff does not support mobile devices. Choose a tariff that includes them."},
                {4, View_UI.GUIDE_PAGE, "Device administrator"},
                {2, View_UI.CHANGE_TARIFF_PAGE, "Your paid period has ended. Choose a tariff to continue the protection."},
                {5, View_UI.GUIDE_PAGE, "Usage access"},
                {3, View_UI.APP_UPDATE_PAGE, null},
                {6, View_UI.GUIDE_PAGE, "VPN connection"},
        };
        // Each case stores an option, reruns the presenter's init as a launch would, and waits for
        // its page and, where given, the tariff text or guide header.
        for (Object[] c : cases) {
            CoreService.setStartOption((Integer) c[0]);
            host.ui.m_presenter.init(host.ui, host.core.cabinet, BlockReasonId.UNLOCK_SELF_SETTINGS);
            host.settleUntil("the page of option " + c[0], () -> host.page() == (Integer) c[1]
                    && (c[2] == null || c[2].equals(text(host, R.id.change_tariff_description_TV)) || c[2].equals(text(host, R.id.guide_header_TV))));
            // Once its page is shown, the option is reset to the default, so it picks the page
            // only once.
            assertEquals(CoreService.START_OPTION_DEFAULT, CoreService.getStartOption());
        }
    }

    private static String text(AppHost host, int id) {
        TextView view = host.ui.findViewById(id);
        // Returns null for a missing or hidden view, so a case's text matches only on the page
        // actually showing it.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }
}
