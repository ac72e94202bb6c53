/*
 * Checks sign-in from the welcome slides against the stub server. Correct credentials open the PIN
 * setup, leave exactly one device on the account, and fill in the active uid, two profiles and a
 * positive token. A wrong password keeps the sign-in page, shows the server's message and leaves
 * state unauthorized.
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

/** Job 4: sign in from the welcome slides. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    @Test
    public void rightCredentialsOpenThePinSetupAndGetTheDevice() throws Exception {
        AppHost.createAccount("sign-in@example.com", "secret");
        AppHost host = new AppHost().launch();
        host.signIn("sign-in@example.com", "secret");

        assertEquals(View_UI.PIN_PAGE, host.page());
        host.settle();
        // The device and profiles come in after the page switch, so they are waited for together.
        host.settleUntil("the device and profiles", () -> !host.core.cabinet.state.getActiveUid().isEmpty()
                && host.core.cabinet.state.getProfiles().size() == 2);
        String uid = host.core.cabinet.state.getActiveUid();
        assertEquals(AppHost.account.getDevices("sign-in@example.com"), java.util.List.of(uid));
        assertTrue(host.core.cabinet.state.getToken() > 0);
    }

    @Test
    public void wrongCredentialsShowAToast() throws Exception {
        AppHost.createAccount("wrong@example.com", "secret");
        AppHost host = new AppHost().launch();

        host.signIn("wrong@example.com", "guess");

        assertEquals(View_UI.SIGN_IN_PAGE, host.page());
        assertEquals("Wrong credentials", ShadowToast.getTextOfLatestToast());
        assertFalse(host.core.cabinet.state.getAutorized());
    }
}

