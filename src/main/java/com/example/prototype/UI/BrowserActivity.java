/*
 * Opens a WebView on a URL taken from the intent. The URL comes from the data string with its
 * custom scheme rewritten to https, or else from a "url" extra. On a fresh start, cache, history,
 * form data, storage and cookies are wiped before the load. A Basic Authorization header is sent
 * when both the username and password extras are non-empty. On recreation the wipe and load are
 * skipped and the page state saved in onSaveInstanceState is restored instead.
 */
package com.example.prototype.UI;

import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.example.prototype.R;

import java.util.HashMap;
import java.util.Map;

public class BrowserActivity extends FragmentActivity {
    /**
     * These are the fallbacks for absent extras. An empty username or password means no
     * Authorization header is added.
     */
    public static final String DEFAULT_URL = "";
    public static final String DEFAULT_USERNAME = "";
    public static final String DEFAULT_PASSWORD = "";
    public static final String URL_KEY_LITERAL = "url";
    public static final String CREDENTIALS_USERNAME_KEY_LITERAL = "username";
    public static final String CREDENTIALS_PASSWORD_KEY_LITERAL = "password";
    private WebView browser;

    private Credentials m_credentials;
    private Map<String, String> m_http_headers;
    private String m_url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        if (savedInstanceState == null) {
            String url = getIntent().getDataString();
            if (url != null)
                m_url = url.replace("apc://", "https://");
            // m_url is set from the intent data first, so readIntentExtras only falls back to the
            // extra when the data is missing or empty.
            initClassFields();
            loadUrl();
        } else {
            // Recreated: onRestoreInstanceState brings the pages back into the new view, which
            // keeps the cookies and gets the same client and settings.
            browser = findViewById(R.id.browser_web_view);
            browser.setWebViewClient(new WebViewClient());
            putSettings(browser);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This relies on browser having been assigned, which both branches of onCreate do.
        browser.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        browser.restoreState(savedInstanceState);
    }

    private void initClassFields() {
        readIntentExtras();
        // The headers read m_credentials, so the extras must be read first.
        createHttpHeaders();
    }

    private void readIntentExtras() {
        Bundle intent_extras = getIntent().getExtras();
        if (intent_extras != null) {
            // getString with a default returns the default for an absent or null value, so both
            // fields are never null and the isEmpty checks below hold.
            final String username = intent_extras.getString(CREDENTIALS_USERNAME_KEY_LITERAL, DEFAULT_USERNAME);
            final String password = intent_extras.getString(CREDENTIALS_PASSWORD_KEY_LITERAL, DEFAULT_PASSWORD);
            m_credentials = new Credentials(username, password);

            if (m_url == null || m_url.isEmpty()) {
                m_url = intent_extras.getString(URL_KEY_LITERAL, DEFAULT_URL);
            }
        } else {
            m_credentials = new Credentials(DEFAULT_USERNAME, DEFAULT_PASSWORD);
            if (m_url == null || m_url.isEmpty()) {
                m_url = DEFAULT_URL;
            }
        }
    }

    private void createHttpHeaders() {
        m_http_headers = new HashMap<>();
        addAuthToHttpHeaders();
    }

    private void addAuthToHttpHeaders() {
        // If either field is empty, the page loads with an empty header map.
        if (!m_credentials.username.isEmpty() && !m_credentials.password.isEmpty()) {
            final String key = "Authorization";
            final String value = m_credentials.getEncodedAuthString();
            m_http_headers.put(key, value);
        }
    }

    private void loadUrl() {
        // This assignment is also the one that onSaveInstanceState relies on later.
        browser = findViewById(R.id.browser_web_view);
        setupWebView(browser);
        browser.loadUrl(m_url, m_http_headers);
    }

    private void setupWebView(WebView browser) {
        browser.setWebViewClient(new WebViewClient());
        // The wipe runs before the load so the page starts with no leftover cookies, storage or
        // cached SSL decisions.
        clearAll(browser);
        putSettings(browser);
    }

    private void clearAll(WebView browser) {
        browser.clearCache(true);
        browser.clearHistory();
        browser.clearFormData();
        browser.clearSslPreferences();
        WebStorage.getInstance().deleteAllData();
        // Cookies are removed without a completion callback, and flush then writes the cookie
        // store out.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    private void putSettings(WebView browser) {
        WebSettings settings = browser.getSettings();
        settings.setBuiltInZoomControls(true);
        configureJavaScript(settings);
    }

    private void configureJavaScript(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Holds the username and password read from the extras and builds the header value from them.
     */
    private static class Credentials {
        final String username;
        final String password;

        Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        String getEncodedAuthString() {
            final String auth_string = username + ":" + password;
            // Base64.DEFAULT wraps lines and ends with a newline, e.g. "user:pass" becomes
            // "dXNlcjpwYXNz\n". The replaceAll strips these so the header reads "Basic
            // dXNlcjpwYXNz".
            final byte[] auth = Base64.encode(auth_string.getBytes(), Base64.DEFAULT);
            final String encoded_string = new String(auth);
            return ("Basic " + encoded_string).replaceAll("([\\r\\n])", "");
        }

    }
}
