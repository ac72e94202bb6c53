package com.example.prototype.Service.HttpServer;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpServer extends NanoHTTPD {
    private static final String TAG = "HTTPServer";
    private int token;

    public void setToken(int _token) {
        token = _token;
    }

    public HttpServer() {
        super(13107);
    }

    @Override
    public Response serve(IHTTPSession session) {

        String error_msg = "http://nsis.sourceforge.net";

        try {
            Map<String, List<String>> parameters = decodeParameters(session.getQueryParameterString());
            String hostname = parameters.get("hostname").get(0);
            String blockpage = parameters.get("blockpage").get(0);
            String url = parameters.get("url").get(0);

            String session_protocol = blockpage.startsWith("blockpage-tls") ? "https" : "http";

            error_msg = String.format(Locale.US, "%s://%s/blocked?hostname=%s&token=%d&url=%s", session_protocol, blockpage,
                    hostname, token, url);

        }
        catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        Response r = new Response(Response.Status.REDIRECT, "text/html", "");
        r.addHeader("Location", error_msg);
        return r;
    }

}
