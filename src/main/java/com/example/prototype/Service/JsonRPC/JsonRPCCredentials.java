package com.example.prototype.Service.JsonRPC;

import android.util.Base64;

/**
 * Account credentials for the JSON-RPC API. Both fields may be null after a load from empty
 * storage.
 */
public class JsonRPCCredentials {
    public String username;
    public String password;

    public JsonRPCCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * True when both the username and the password are set and non-empty.
     */
    public boolean isAuthorized() {
        return username != null && !username.isEmpty()
                && password != null && !password.isEmpty();
    }

    /**
     * Base64 of "username:password" without line breaks, for a "Basic" Authorization header.
     */
    public String toEncodedString() {
        // A null field is encoded as the text "null". getBytes uses the default charset, which is
        // UTF-8 on Android.
        String auth_string = username + ":" + password;
        return Base64.encodeToString(auth_string.getBytes(), Base64.NO_WRAP);
    }
}
