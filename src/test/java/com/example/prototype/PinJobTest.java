package com.example.prototype;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.example.prototype.UI.Fragments.GuideFragment;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the PIN setup after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest {
    @Test
    public void pinIsTypedTwiceAndAMatchIsSavedAndLeadsToTheGuide() throws Exception {
        AppHost.createAccount("pin@example.com", "secret");
        AppHost host = new AppHost().launch();
        host.signIn("pin@example.com", "secret");
        assertEquals(View_UI.PIN_PAGE, host.page());

        typePin(host, "1234");
        assertEquals("Repeat the PIN", ((TextView) host.ui.findViewById(R.id.pin_title)).getText().toString());
        typePin(host, "4321");
        assertEquals("The PINs do not match. Try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Create a PIN", ((TextView) host.ui.findViewById(R.id.pin_title)).getText().toString());
        assertEquals("", host.core.cabinet.state.getPin());

        typePin(host, "4321");
        typePin(host, "4321");
        assertEquals("4321", host.core.cabinet.state.getPin());
        assertEquals(View_UI.GUIDE_PAGE, host.page());
        host.settleUntil("the guide's first screen", () -> "Device administrator".contentEquals(((TextView) host.ui.findViewById(R.id.guide_header_TV)).getText()));
    }

    static void typePin(AppHost host, String pin) {
        for (char digit : pin.toCharArray()) {
            host.ui.findViewById(host.ui.getResources().getIdentifier("pin_btn_" + digit, "id", host.ui.getPackageName())).performClick();
        }
        host.settle();
    }
}
