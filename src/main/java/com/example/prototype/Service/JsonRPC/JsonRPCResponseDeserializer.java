/*
 * Converts a JSON-RPC answer object into a JsonRPCResponse whose result, when present, is always a
 * list, so callers index it the same way whatever shape the server sent. A scalar result becomes a
 * one-string list and an object becomes a one-map list. An array becomes a list of its scalar and
 * object items. The error object is read with a plain Gson into JsonRPCError.
 */
package com.example.prototype.Service.JsonRPC;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class JsonRPCResponseDeserializer implements JsonDeserializer {

    @Override
    public Object deserialize(final JsonElement jsonElement, final Type type,
                              final JsonDeserializationContext context) throws JsonParseException {

        JsonRPCResponse  response = new JsonRPCResponse();
        // getAsJsonObject throws if the answer is not an object; JsonRPC's catch then reports a
        // connection error.
        final JsonObject jsonObject = jsonElement.getAsJsonObject();

        if (jsonObject!= null) {
            // An error answer may carry a null id, or none; the id then stays 0.
            JsonElement id = jsonObject.get("id");
            if (id != null && !id.isJsonNull()) response.id = id.getAsInt();

            JsonElement result = jsonObject.get("result");
            JsonElement error = jsonObject.get("error");

            if (result != null && !result.isJsonNull()) {

                response.result = new ArrayList<>();

                if (result.isJsonPrimitive()) {
                    // A scalar such as true or 42 is stored as its text, "true" or "42", which is
                    // what Cabinet's parseBoolean and parseInt calls expect.
                    response.result.add((String) context.deserialize(result, String.class));
                }
                else if (result.isJsonObject()) {
                    Gson gson = new Gson();
                    // Object values are read into a Map<String, String>, the shape Cabinet's plan
                    // and version handlers cast to.
                    Map<String, String> result_map = gson.fromJson(result, new TypeToken<Map<String, String>>() {}.getType());
                    response.result.add(result_map);
                }
                else if (result.isJsonArray()) {
                    Gson gson = new Gson();
                    JsonArray result_array = result.getAsJsonArray();
                    for (JsonElement result_element: result_array) {
                        // Array items keep their order; nested arrays and JSON nulls are skipped,
                        // since they are neither primitive nor object.
                        if (result_element.isJsonPrimitive()) {
                            String result_string = result_element.getAsString();
                            response.result.add(result_string);
                        }
                        if (result_element.isJsonObject()) {
                            Map<String, String> result_map = gson.fromJson(result_element, new TypeToken<Map<String, String>>() {}.getType());
                            response.result.add(result_map);
                        }
                    }
                }
            }

            if (error != null && !error.isJsonNull()) {
                Gson gson = new Gson();
                // An error object is kept even when a result is also present; Cabinet's handlers
                // check error first.
                response.error = gson.fromJson(error, JsonRPCError.class);
            }

        }

        return response;

    }
}
