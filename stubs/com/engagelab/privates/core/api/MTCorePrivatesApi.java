/*
 * Stand-in for the push SDK's MTCorePrivatesApi, which Maven Central does not serve.
 * Push is a server that commands devices and is not rebuilt here: this only gives the
 * install a registration id, made at random once and kept, so each call returns the same id.
 */
package com.engagelab.privates.core.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class MTCorePrivatesApi {
    public static synchronized String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        return id;
    }
}
