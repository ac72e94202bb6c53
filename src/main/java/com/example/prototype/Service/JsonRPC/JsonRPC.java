/*
 * Performs one JSON-RPC call over an HTTP POST as an AsyncTask and reports to its delegate on the
 * main thread. doInBackground returns without a request when there is no Internet, which is
 * flagged as a connection error. With null credentials it also sends nothing, and the outcome is a
 * null response. Otherwise ApiFuseKt.testByFuse decides whether to send or reuse a stored answer;
 * a sent request is serialized with Gson, posted to the api_url resource and parsed with
 * JsonRPCResponseDeserializer. An AsyncTask executes once, so each call needs a new instance with
 * its MethodID passed to executeOnExecutor.
 */
package com.example.prototype.Service.JsonRPC;

import android.os.AsyncTask;
import android.util.Log;

import com.example.prototype.R;
import com.example.prototype.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.Pair;

import org.apache.commons.io.IOUtils;

class JsonRPC extends AsyncTask<Cabinet.MethodID, Void, Void> {

    private static final String TAG = "DebugJsonRPC";

    private final JsonRPCCredentials credentials;
    private final JsonRPCRequest request;
    private final JsonRPCResponseDelegate delegate;

    /**
     * Set in doInBackground and read in onPostExecute; it stays null when the task ends for lack
     * of credentials.
     */
    private Cabinet.MethodID method_id;
    private JsonRPCResponse response;
    /**
     * When set, onPostExecute calls onConnectionError and drops any response.
     */
    private boolean connection_error;


    public JsonRPC(JsonRPCCredentials credentials, JsonRPCRequest request, JsonRPCResponseDelegate delegate) {
        this.credentials = credentials;
        this.request = request;
        this.delegate = delegate;
    }

    @Override
    protected Void doInBackground(Cabinet.MethodID... method_id_values) {

        // No Internet case
        if (!Utilities.hasInternetConnection()) {
            connection_error = true;
            return null;
        }

        // if user is not authorized
        if (credentials == null) return null;

        // Only the first value is used; the Cabinet calls pass exactly one.
        method_id = method_id_values[0];

        Pair<Boolean, JsonRPCResponse> test_result = ApiFuseKt.testByFuse(request);
        boolean continue_request = test_result.getFirst();
        JsonRPCResponse cached_response = test_result.getSecond();

        // if need to request, then do it
        if (continue_request || cached_response == null) {

            // Reached when testByFuse asks to continue or has no stored answer; otherwise the
            // stored answer is reused below.
            Gson gson = makeGson();
            String request_data = gson.toJson(request);

            HttpURLConnection conn = null;
            try {
                conn = makeHttpConnection();
                sendRequest(conn, request_data);
                String response_data = receiveResponse(conn);
                response = gson.fromJson(response_data, JsonRPCResponse.class);

                // Only a parsed answer is stored; a thrown exception skips this line.
                ApiFuseKt.saveByFuse(request, response);
            }
            catch (Exception ex) {
                Log.d(TAG, ex.toString());
                // Any failure, from the network or from parsing, is reported as a connection
                // error.
                connection_error = true;
            }
            finally {
                if (conn != null) conn.disconnect();
            }

        }
        // else use the cached response
        else {
            response = cached_response;
        }

        return null;

    }

    private Gson makeGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(JsonRPCResponse.class, new JsonRPCResponseDeserializer());
        return gsonBuilder.create();
    }

    private HttpURLConnection makeHttpConnection() throws Exception {

        String api_url_string = Utilities.getResource().getString(R.string.api_url);
        URL api_url = new URL(api_url_string);
        HttpURLConnection conn = (HttpURLConnection) api_url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

        // if user is authorized, then set Authorization header
        if (credentials.isAuthorized())
            conn.setRequestProperty("Authorization", "Basic " + credentials.toEncodedString());
        // Output is enabled so sendRequest can write the JSON as the POST body.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");

        return conn;

    }

    private void sendRequest(HttpURLConnection conn, String request_data) throws IOException {

        OutputStream os = conn.getOutputStream();
        os.write(request_data.getBytes("UTF-8"));
        os.close();

    }

    private String receiveResponse(HttpURLConnection conn) throws IOException {

        InputStream in = conn.getInputStream();
        InputStream bufferedIn = new BufferedInputStream(in);
        // The whole reply is read as UTF-8 text before Gson parses it.
        String response_data = IOUtils.toString(bufferedIn, "UTF-8");
        bufferedIn.close();

        return response_data;

    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // On the main thread: a failed call is reported as a connection error, never as an answer.
        if (connection_error) delegate.onConnectionError();
        else delegate.onResponse(response, method_id);
    }

}
