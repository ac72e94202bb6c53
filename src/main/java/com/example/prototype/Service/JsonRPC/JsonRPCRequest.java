/*
 * Holds one JSON-RPC call, which Gson serializes as id, method and params.
 */
package com.example.prototype.Service.JsonRPC;

import java.util.concurrent.ThreadLocalRandom;

public class JsonRPCRequest {

    public final int id;
    public final String method;
    public final Object[] params;

    JsonRPCRequest(String _method, Object[] _params) {

        method = _method;
        params = _params;

        // nextInt's upper bound is exclusive, so ids range from 0 to 1024 inclusive.
        id = ThreadLocalRandom.current().nextInt(0, 1024 + 1);

    }

}
