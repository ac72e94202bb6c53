/*
 * Implements the Storage key-value contract on Android SharedPreferences wrapped by the
 * SecurePreferences library, with a fixed default for each type when a key is absent. The two map
 * types are kept as Gson JSON strings. Each setter opens its own editor and calls apply(), so
 * every value is written separately.
 */
package com.example.prototype.Service.State;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ImplStoragePreferences implements Storage {
    private SharedPreferences m_preferences;
    private final Context m_context;

    private final Gson m_gson;

    /**
     * Package-private, so only code in this package can build it.
     */
    ImplStoragePreferences(Context context) {
        m_preferences = new SecurePreferences(context);
        m_gson = new Gson();
        m_context = context;
    }

    @Override
    public boolean getBoolean(String key) {
        return m_preferences.getBoolean(key, false);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a failed disk write is not reported here.
        m_preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public int getInt(String key) {
        return m_preferences.getInt(key, 0);
    }

    @Override
    public void setInt(String key, int value) {
        m_preferences.edit().putInt(key, value).apply();
    }

    @Override
    public String getString(String key) {
        return m_preferences.getString(key, "");
    }

    @Override
    public void setString(String key, String value) {
        m_preferences.edit().putString(key, value).apply();
    }

    @Override
    public Map<String, String> getMap(String key) {
        // A missing key yields the empty string, which Gson parses to null; the check below turns
        // that into a fresh empty HashMap, so callers never receive null.
        String str_map = m_preferences.getString(key, "");
        Type typeOfHashMap = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> value = m_gson.fromJson(str_map, typeOfHashMap);

        if (value == null) {
            value = new HashMap<>();
        }

        return value;
    }

    @Override
    public void setMap(String key, Map<String, String> value) {
        String str_value = m_gson.toJson(value);
        m_preferences.edit().putString(key, str_value).apply();
    }

    @Override
    public Map<Integer, String> getMapIntString(String key) {
        String str_map = m_preferences.getString(key, "");
        // The TypeToken makes Gson turn the JSON object's string keys back into Integer, e.g.
        // {"3":"name"} becomes a map from 3 to "name".
        Type typeOfHashMap = new TypeToken<Map<Integer, String>>() {}.getType();
        Map<Integer, String> value = m_gson.fromJson(str_map, typeOfHashMap);

        if (value == null) {
            value = new HashMap<>();
        }

        return value;
    }

    @Override
    public void setMapIntString(String key, Map<Integer, String> value) {
        String str_value = m_gson.toJson(value);
        m_preferences.edit().putString(key, str_value).apply();
    }
}
