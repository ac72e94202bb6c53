/*
 * Runs a local HTTP server on port 13107 that answers every request with a redirect. It reads
 * hostname, blockpage and url from the query string. When the block page host passes the domain
 * check, the Location header points at that host's /blocked page and carries the stored token.
 * setToken and setBlockpageDomain must be called before requests arrive, since serve reads both
 * fields.
 */
package com.example.prototype.Service.HttpServer;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpServer extends NanoHTTPD {
    private static final String TAG = "HTTPServer";
    private int token;
    private String blockpage_domain;

    public void setToken(int _token) {
        token = _token;
    }

    public void setBlockpageDomain(String _blockpage_domain) {
        blockpage_domain = _blockpage_domain;
    }

    public HttpServer() {
        super(13107);
    }

    @Override
    public Response serve(IHTTPSession session) {

        // Fallback target, kept whenever a step below throws; a missing query parameter makes get
        // return null, so its get(0) throws and lands here.
        String location = "http://nsis.sourceforge.net";

        try {
            Map<String, List<String>> parameters = decodeParameters(session.getQueryParameterString());
            String hostname = parameters.get("hostname").get(0);
            String blockpage = parameters.get("blockpage").get(0);
            String url = parameters.get("url").get(0);

            // The token goes only to a block page host of the filtering service's own domain.
            if (!blockpage.matches("[A-Za-z0-9.-]+") || !blockpage.endsWith("." + blockpage_domain))
                throw new IllegalArgumentException("Not a block page host: " + blockpage);
            // A block page host beginning with blockpage-tls is reached over https; any other
            // accepted host is reached over http.
            String session_protocol = blockpage.startsWith("blockpage-tls") ? "https" : "http";

            // Hostname and url are URL-encoded as UTF-8, so a hostname such as "a b" goes out as
            // a+b; the token is written as a plain decimal int.
            location = String.format(Locale.US, "%s://%s/blocked?hostname=%s&token=%d&url=%s", session_protocol, blockpage,
                    URLEncoder.encode(hostname, "UTF-8"), token, URLEncoder.encode(url, "UTF-8"));

        }
        catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        Response r = new Response(Response.Status.REDIRECT, "text/html", "");
        r.addHeader("Location", location);
        return r;
    }

}
