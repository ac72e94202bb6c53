/*
 * Holds a JSON-RPC answer's error object, filled by Gson by field name.
 */
package com.example.prototype.Service.JsonRPC;

import java.util.List;

public class JsonRPCError {

    public int code;
    public String message;
    public String name;
    public List<Object> data;

}
