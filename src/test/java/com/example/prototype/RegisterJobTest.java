/*
 * Checks registration reached from the welcome slides through the Get started and Register
 * buttons. A valid form opens the PIN setup and authorizes the state, and an email already on the
 * stub server keeps the page and shows the server's message. Bad input is caught one check at a
 * time. openRegistration must land on REGISTRATION_PAGE before a form is filled. register types
 * all three fields and presses OK without waiting, so each test waits for its own answer.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 3: registration from the welcome slides. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
    @Test
    public void validInputRegistersAndOpensThePinSetup() throws Exception {
        AppHost host = openRegistration();

        register(host, "register-job@example.com", "secret", "secret");
        // The page change, not a fixed delay, marks the server's answer; after it the PIN page
        // must be the one shown.
        host.settleUntil("the answer to register", () -> host.page() != View_UI.REGISTRATION_PAGE);

        assertEquals(View_UI.PIN_PAGE, host.page());
        assertTrue(host.core.cabinet.state.getAutorized());
        // The device is polled for separately rather than asserted at once with the page.
        host.settleUntil("the device", () -> !AppHost.account.getDevices("register-job@example.com").isEmpty());
    }

    @Test
    public void aTakenEmailShowsTheServersReason() throws Exception {
        AppHost.createAccount("register-taken@example.com", "other");
        AppHost host = openRegistration();

        register(host, "register-taken@example.com", "secret", "secret");
        // A toast is the sign of the refusal here, since the page stays the same.
        host.settleUntil("the answer to register", () -> ShadowToast.getLatestToast() != null);

        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertEquals(View_UI.REGISTRATION_PAGE, host.page());
        assertFalse(host.core.cabinet.state.getAutorized());
    }

    @Test
    public void theChecksRunInOrderAndReportOnlyTheFirstProblem() throws Exception {
        AppHost host = openRegistration();

        // Each case is built so its message is the first failing check: an empty email wins even
        // when the passwords differ, an empty password wins over a missing repeat, and passwords
        // that differ only in case count as a mismatch.
        assertOnly(host, "", "", "", "Enter your email");
        assertOnly(host, "", "secret", "other", "Enter your email");
        assertOnly(host, "register-checks@example.com", "", "", "Enter a password");
        assertOnly(host, "register-checks@example.com", "", "secret", "Enter a password");
        assertOnly(host, "register-checks@example.com", "secret", "", "Enter the password again");
        assertOnly(host, "register-checks@example.com", "secret", "Secret", "The passwords do not match");

        assertEquals(View_UI.REGISTRATION_PAGE, host.page());
        // No refused form may leave a device on the stub account for this email.
        assertTrue(AppHost.account.getDevices("register-checks@example.com").isEmpty());
    }

    private static AppHost openRegistration() throws Exception {
        AppHost host = new AppHost().launch();
        host.clickText("Get started");
        host.clickText("Register");
        assertEquals(View_UI.REGISTRATION_PAGE, host.page());
        return host;
    }

    private static void register(AppHost host, String email, String password, String again) {
        host.type(R.id.registration_email_ET, email);
        host.type(R.id.registration_password_ET, password);
        host.type(R.id.registration_password_again_ET, again);
        host.click(R.id.registration_ok_button);
    }

    private static void assertOnly(AppHost host, String email, String password, String again, String message) {
        // Resetting first makes the count below cover only this submission, so a second toast from
        // a later check would fail it.
        ShadowToast.reset();
        register(host, email, password, again);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
