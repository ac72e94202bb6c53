package com.example.prototype;

import static org.junit.Assert.assertEquals;

import com.example.prototype.Service.HttpServer.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** Job 14: the block-page redirect on port 13107. */
@RunWith(RobolectricTestRunner.class)
public class BlockPageRedirectJobTest {
    @Test
    public void aBlockedRequestIsRedirectedToTheBlockPageWithTheDeviceToken() throws Exception {
        HttpServer server = new HttpServer();
        server.setToken(100042);
        server.start();
        try {
            assertEquals("http://blockpage.example/blocked?hostname=games.example&token=100042&url=http://games.example/play",
                    redirect("?hostname=games.example&blockpage=blockpage.example&url=http%3A%2F%2Fgames.example%2Fplay"));
            assertEquals("https://blockpage-tls.example/blocked?hostname=games.example&token=100042&url=https://games.example/",
                    redirect("?hostname=games.example&blockpage=blockpage-tls.example&url=https%3A%2F%2Fgames.example%2F"));
        } finally {
            server.stop();
        }
    }

    private static String redirect(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:13107/" + query).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(301, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }
}
