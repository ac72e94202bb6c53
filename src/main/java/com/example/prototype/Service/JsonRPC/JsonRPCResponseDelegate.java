/*
 * Receives each JsonRPC task's outcome: an answer with its method tag, or a connection error.
 */
package com.example.prototype.Service.JsonRPC;

public interface JsonRPCResponseDelegate {

    void onResponse(JsonRPCResponse response, Cabinet.MethodID method_id);

    void onConnectionError();

}
