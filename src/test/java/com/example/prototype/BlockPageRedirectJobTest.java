/*
 * Starts the local HttpServer with a device token and the block-page domain from resources. It
 * then requests three redirects and reads the Location header of each 301 answer. The header is
 * built from the request's hostname, the blockpage host, the token and the re-encoded url. A
 * blockpage host outside the configured domain instead gets a fixed address with no token or visit
 * data.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;

import com.example.prototype.Service.HttpServer.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** Job 14: the block-page redirect on port 13107. */
@RunWith(RobolectricTestRunner.class)
public class BlockPageRedirectJobTest {
    @Test
    public void aBlockedRequestIsRedirectedToTheBlockPageWithTheDeviceToken() throws Exception {
        HttpServer server = new HttpServer();
        server.setToken(100042);
        server.setBlockpageDomain(RuntimeEnvironment.getApplication().getString(R.string.blockpage_domain));
        server.start();
        try {
            // The blockpage query value picks the redirect host, and the scheme follows the
            // blocked url: http here, https in the next case; the url is percent-encoded again, so
            // "&" inside it stays "%26".
            assertEquals("http://blockpage.filter.example/blocked?hostname=games.example&token=100042&url=http%3A%2F%2Fgames.example%2Fplay%3Fa%3D1%26b%3D2",
                    redirect("?hostname=games.example&blockpage=blockpage.filter.example&url=http%3A%2F%2Fgames.example%2Fplay%3Fa%3D1%26b%3D2"));
            assertEquals("https://blockpage-tls.filter.example/blocked?hostname=games.example&token=100042&url=https%3A%2F%2Fgames.example%2F",
                    redirect("?hostname=games.example&blockpage=blockpage-tls.filter.example&url=https%3A%2F%2Fgames.example%2F"));
            // A host outside the service's domain gets neither the visit nor the token.
            assertEquals("http://nsis.sourceforge.net",
                    redirect("?hostname=games.example&blockpage=blockpage.example.org&url=http%3A%2F%2Fgames.example%2F"));
        } finally {
            // Stopping in finally frees port 13107 even when an assertion fails, so later tests
            // can bind it again.
            server.stop();
        }
    }

    private static String redirect(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:13107/" + query).openConnection();
        // With redirects not followed, the test reads the 301 status and Location header instead
        // of the target's response.
        connection.setInstanceFollowRedirects(false);
        assertEquals(301, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }
}
