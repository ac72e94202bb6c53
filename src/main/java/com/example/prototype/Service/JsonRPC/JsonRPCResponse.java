/*
 * Holds a parsed answer; result has strings and string maps, and error is set only when present.
 */
package com.example.prototype.Service.JsonRPC;

import java.util.List;

public class JsonRPCResponse {

    public int id;
    public List<Object> result;
    public JsonRPCError error;

}
