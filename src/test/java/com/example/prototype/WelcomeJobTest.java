/*
 * Two Robolectric tests walk the welcome slides through AppHost. The first fires the links in the
 * documents slide's text: one opens the in-app long-text page and the other loads a URL in the
 * browser's WebView. It then goes from the pager's second slide to the sign-in and registration
 * pages. The second test checks that Back first returns the pager to slide 0 and then finishes the
 * activity.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the welcome slides. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobTest {
    @Test
    public void theSlidesLeadToTheDocumentsAndPages() throws Exception {
        AppHost host = new AppHost().launch();
        // The app opens on the documents slide, where the links live.
        assertEquals(View_UI.DOCUMENTS_PAGE, host.page());

        tapLink(host, "Privacy policy");
        assertEquals(View_UI.LONG_TEXT_PAGE, host.page());
        String shown = ((TextView) host.ui.findViewById(R.id.content)).getText().toString();
        assertTrue(shown, shown.contains("Brightwall filters the internet on this device."));
        host.ui.onBackPressed();
        host.settle();
        assertEquals(View_UI.DOCUMENTS_PAGE, host.page());

        tapLink(host, "Terms of service");
        WebView web = host.browser.findViewById(R.id.browser_web_view);
        assertEquals("https://www.brightwall.example/en/terms", shadowOf(web).getLastLoadedUrl());

        host.clickText("Get started");
        // Item 1 is the slide that holds Sign in and Register.
        assertEquals(1, pager(host).getCurrentItem());
        host.clickText("Sign in");
        assertEquals(View_UI.SIGN_IN_PAGE, host.page());
        host.ui.onBackPressed();
        host.settle();
        host.clickText("Get started");
        host.clickText("Register");
        assertEquals(View_UI.REGISTRATION_PAGE, host.page());
    }

    @Test
    public void backStepsToTheFirstSlideThenClosesTheApp() throws Exception {
        AppHost host = new AppHost().launch();
        host.clickText("Get started");
        assertEquals(1, pager(host).getCurrentItem());

        host.ui.onBackPressed();
        host.settle();
        assertEquals(0, pager(host).getCurrentItem());
        // The first Back only moves the pager.
        assertFalse(host.ui.isFinishing());

        host.ui.onBackPressed();
        assertTrue(host.ui.isFinishing());
    }

    /** A new page lays its views out over a few frames. */
    private static void waitFor(AppHost host, String text) {
        // findText returns null until some TextView under the window shows the text.
        host.settleUntil("\"" + text + "\" shown", () -> AppHost.findText(host.ui.getWindow().getDecorView(), shown -> shown.contains(text)) != null);
    }

    /** Taps the link with this text in the slide's text, as a touch on it would. */
    private static void tapLink(AppHost host, String label) {
        waitFor(host, label);
        TextView text = AppHost.findText(host.ui.getWindow().getDecorView(), shown -> shown.contains(label));
        Spanned spanned = (Spanned) text.getText();
        // Always 0 or more, since findText matched on contains; the span is looked up over exactly
        // the label's characters.
        int at = spanned.toString().indexOf(label);
        ClickableSpan[] spans = spanned.getSpans(at, at + label.length(), ClickableSpan.class);
        // Exactly one span must cover the label, so a missing link or overlapping links fail here.
        assertEquals(1, spans.length);
        // Calls the span's handler with its TextView, as a touch would, skipping hit-testing and
        // layout.
        spans[0].onClick(text);
        host.settle();
    }

    private static ViewPager pager(AppHost host) {
        return host.ui.findViewById(R.id.safe2_fragment_slide_show_pager);
    }
}
