/*
 * Drives the PIN screen that opens right after sign-in by clicking its digit buttons, and checks
 * what a first entry, a matching repeat and a mismatch do to the title, the toasts, the saved PIN
 * and the next page. Each test creates its account on the stub server through AppHost, launches
 * the app and signs in, which must land on the PIN page before any digit is typed. The typePin
 * helper is shared with other job tests. The second test lowers the reported SDK level only around
 * the confirming entry, which takes the path that ends on the certificate guide.
 */
package com.example.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.security.KeyChain;
import android.widget.TextView;

import com.example.prototype.UI.Fragments.GuideFragment;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Job 5: the PIN setup after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest {
    @Test
    public void pinIsTypedTwiceAndAMatchIsSavedAndLeadsToTheGuide() throws Exception {
        AppHost.createAccount("pin@example.com", "secret");
        AppHost host = new AppHost().launch();
        host.signIn("pin@example.com", "secret");
        assertEquals(View_UI.PIN_PAGE, host.page());

        // A first entry is only held: the title switches to the repeat prompt and nothing is saved
        // yet.
        typePin(host, "1234");
        assertEquals("Repeat the PIN", ((TextView) host.ui.findViewById(R.id.pin_title)).getText().toString());
        typePin(host, "4321");
        // A mismatching repeat throws the first entry away, so there is a toast, the title goes
        // back to its first prompt and the PIN stays empty.
        assertEquals("The PINs do not match. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Create a PIN", ((TextView) host.ui.findViewById(R.id.pin_title)).getText().toString());
        assertEquals("", host.core.cabinet.state.getPin());

        // Starting over, both entries must match before state keeps the PIN.
        typePin(host, "4321");
        typePin(host, "4321");
        assertEquals("4321", host.core.cabinet.state.getPin());
        assertEquals(View_UI.GUIDE_PAGE, host.page());
        // The guide's header is waited for rather than read at once, since it is filled after the
        // page switch.
        host.settleUntil("the guide's first screen", () -> "Device administrator".contentEquals(((TextView) host.ui.findViewById(R.id.guide_header_TV)).getText()));
    }

    @Test
    public void belowAndroid11AMatchLeadsToTheCertificateGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.createAccount("pin-certificate@example.com", "secret");
        AppHost host = new AppHost().launch();
        host.signIn("pin-certificate@example.com", "secret");
        typePin(host, "1234");
        int sdk = Build.VERSION.SDK_INT;
        // Only the matching repeat runs with SDK_INT at 29; the finally puts the real value back,
        // even if the entry throws, so the rest of the test sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            typePin(host, "1234");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(View_UI.SAFE2_CERT_GUIDE_PAGE, host.page());

        // OK hands the downloaded certificate to the installer; the page is closed before it moves on.
        host.ui.findViewById(R.id.guide_ok_button).performClick();
        Intent install;
        // Polls for up to ten seconds, idling the main looper every 20 ms, until an activity start
        // is recorded, since the start may need more main-looper work than one idle covers.
        for (long end = System.currentTimeMillis() + 10000; (install = shadowOf(app).getNextStartedActivity()) == null; AppHost.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no certificate installer");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The installer intent must carry exactly the bytes of the stubs/ca.crt file.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs", "ca.crt")), install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        // The page is torn down and the looper run for two more seconds, so work queued by the
        // teardown runs inside this test.
        host.ui_controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void typePin(AppHost host, String pin) {
        for (char digit : pin.toCharArray()) {
            // Each button is looked up by the name pin_btn_ plus the digit at run time, so only
            // characters with a matching id can be typed.
            host.ui.findViewById(host.ui.getResources().getIdentifier("pin_btn_" + digit, "id", host.ui.getPackageName())).performClick();
        }
        // Settles once after the whole PIN, not after each digit, so assertions after the call see
        // the page's reaction to the full entry.
        host.settle();
    }
}
