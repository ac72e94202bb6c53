/*
 * Covers the settings menu and its protection submenu. The web entries open the browser activity
 * with the local server path and a Basic authorization header. The browser is then rebuilt from a
 * saved state bundle. The About and privacy pages show their text, and log out clears sign-in and
 * protection. The protection submenu saves the certificate to Downloads and gives no toast when
 * the write fails. It also starts the uninstall intent and checks for updates, reaching the update
 * page once the server version rises. tap is the shared way to reach a menu card by its label.
 */
package com.example.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.prototype.UI.BrowserActivity;
import com.example.prototype.UI.View_UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

/** Job 11: the settings menu and its protection submenu. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobTest {
    @Test
    public void settingsMenuOpensTheSitesAndPagesAndLogsOut() throws Exception {
        AppHost host = new AppHost().launch();
        HomeJobTest.toHome(host, "menu@example.com");
        host.click(R.id.menu_IB);
        // The expected header is "Basic " plus the Base64 of email:password; NO_WRAP keeps a line
        // break out of the header value.
        String auth = "Basic " + Base64.encodeToString("menu@example.com:secret".getBytes(), Base64.NO_WRAP);
        // Each pair is a menu label and the path the browser must load on the local server.
        for (String[] site : new String[][] {{"Personal account", "cabinet"}, {"Support", "support"}, {"Terms of service", "terms"}}) {
            tap(host, site[0]);
            var web = shadowOf((WebView) host.browser.findViewById(R.id.browser_web_view));
            assertEquals("http://127.0.0.1:18080/" + site[1], web.getLastLoadedUrl());
            assertEquals(auth, web.getLastAdditionalHttpHeaders().get("Authorization"));
        }
        // Turned, the browser is built again from its saved pages.
        Bundle saved = new Bundle();
        // The browser goes through its full lifecycle once to fill the bundle, then a new instance
        // is set up from it, as after a rotation.
        Robolectric.buildActivity(BrowserActivity.class, host.browser.getIntent()).setup().saveInstanceState(saved).pause().stop().destroy();
        Robolectric.buildActivity(BrowserActivity.class, host.browser.getIntent()).setup(saved);
        tap(host, "About");
        assertEquals("Version 2.1.6.3", ((TextView) host.ui.findViewById(R.id.about_version_TV)).getText().toString());
        host.ui.onBackPressed();
        host.settle();
        tap(host, "Privacy policy");
        assertTrue(((TextView) host.ui.findViewById(R.id.content)).getText().toString().contains("We do not sell your data"));
        host.ui.onBackPressed();
        host.settle();

        tap(host, "Log out");
        assertEquals(View_UI.SIGN_IN_PAGE, host.page());
        assertFalse(host.core.cabinet.state.getAutorized());
        assertFalse(host.core.cabinet.state.getProtectState());
    }

    @Test
    public void protectionMenuDownloadsTheCertificateUninstallsAndChecksForUpdates() throws Exception {
        AppHost host = new AppHost().launch();
        HomeJobTest.toHome(host, "protection-menu@example.com");
        host.click(R.id.menu_IB);
        tap(host, "Protection");
        tap(host, "Download certificate");
        host.settleUntil("the certificate toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Certificate downloaded: Downloads/ca.crt", ShadowToast.getTextOfLatestToast());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The saved file must match the bundled stub certificate byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs", "ca.crt")), Files.readAllBytes(new File(downloads, "ca.crt").toPath()));
        // Where the file cannot be written, no download is reported.
        assertTrue(new File(downloads, "ca.crt").delete() && new File(downloads, "ca.crt").mkdir());
        // Resetting toasts means any toast from the second download would be seen as a non-null
        // latest toast.
        ShadowToast.reset();
        tap(host, "Download certificate");
        // The test waits until no AsyncTask pool thread is active, so the null toast check runs
        // after the download task has ended.
        host.settleUntil("the download's end", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertNull(ShadowToast.getLatestToast());

        tap(host, "Uninstall");
        Intent uninstall = host.other_activities.get(host.other_activities.size() - 1);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.prototype", uninstall.getDataString());

        tap(host, "Check for updates");
        host.settleUntil("the version answer", () -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
        // Raising the server's version above the app's makes the update check send the user to the
        // update page.
        AppHost.account.setVersion(3000, 3000);
        try {
            // A minute later: the app reuses an answer to the same call for 60 s.
            AppHost.clearApiFuse();
            tap(host, "Check for updates");
            host.settleUntil("the update page", () -> host.page() == View_UI.APP_UPDATE_PAGE);
        } finally {
            // The server version is restored in finally, so other tests still see the app as
            // current.
            AppHost.account.setVersion(2163, 2163);
        }
    }

    /** Scrolls the menu to the card labelled with the text and clicks it. */
    private static void tap(AppHost host, String text) {
        RecyclerView menu = host.ui.findViewById(R.id.rv);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            // Cards outside the visible area have no view holder, so the menu is scrolled to that
            // position and settled before reading it.
            if (menu.findViewHolderForAdapterPosition(i) == null) {
                menu.scrollToPosition(i);
                host.settle();
            }
            View card = menu.findViewHolderForAdapterPosition(i).itemView;
            // Cards are matched by their label text; the first match is clicked and the menu
            // settled.
            if (text.contentEquals(((TextView) card.findViewById(R.id.label)).getText())) {
                card.performClick();
                host.settle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" in the menu");
    }
}
