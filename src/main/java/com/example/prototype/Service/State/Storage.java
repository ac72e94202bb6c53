/*
 * Typed key-value get/set contract through which StorageFacade persists State;
 * ImplStoragePreferences implements it over preferences, with a fixed default per type for absent
 * keys.
 */
package com.example.prototype.Service.State;

import java.util.Map;

public interface Storage {
    boolean getBoolean(String key);
    void setBoolean(String key, boolean value);

    int getInt(String key);
    void setInt(String key, int value);

    String getString(String key);
    void setString(String key, String value);

    Map<String, String> getMap(String key);
    void setMap(String key, Map<String, String> value);

    Map<Integer, String> getMapIntString(String key);
    void setMapIntString(String key, Map<Integer, String> value);
}
