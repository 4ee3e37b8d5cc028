/*
 * Stand-in for Google's push token service (InstanceID): a random token per project number, kept in
 * the app's preferences so that the same project number gives the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences("instance_id_stand_in", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("No project number");
		}
		String key = "token:" + authorizedEntity + ":" + scope;
		String token = preferences.getString(key, null);
		if (token == null) {
			token = authorizedEntity + ":" + UUID.randomUUID();
			preferences.edit().putString(key, token).commit();
		}
		return token;
	}
}
