/*
 * Wraps one private SharedPreferences file named "rider" as a process-wide singleton. Each string
 * getter returns "" for a key never written. The first-run flag reads true until setFirst(false)
 * is stored.
 */
package com.evrirel.takeouthorseman.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login (token, user id, phone, status) and the first-run flag.
 */
public class SharedPreferencesDB {
    private static SharedPreferencesDB instance;
    private final Context context;
    private final SharedPreferences sp;

    private SharedPreferencesDB(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("rider", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesDB getInstance(Context context) {
        // The singleton is keyed to the application context. Any Activity passed in maps to the
        // same object, so callers never hold a screen; a different application context replaces
        // the instance.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SharedPreferencesDB(app);
        }
        return instance;
    }

    private String get(String key) {
        // A missing key yields "", never null, so callers can test with isEmpty or TextUtils.
        return sp.getString(key, "");
    }

    private void set(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following get sees the new value.
        sp.edit().putString(key, value).apply();
    }

    public String getToken() { return get("token"); }

    public void setToken(String token) { set("token", token); }

    public String getUserId() { return get("userId"); }

    public void setUserId(String userId) { set("userId", userId); }

    public String getPhone() { return get("phone"); }

    public void setPhone(String phone) { set("phone", phone); }

    public String getStatus() { return get("status"); }

    public void setStatus(String status) { set("status", status); }

    /**
     * Defaults to true, so a fresh install reads as first run.
     */
    public boolean isFirst() { return sp.getBoolean("first", true); }

    public void setFirst(boolean first) { sp.edit().putBoolean("first", first).apply(); }
}
