/*
 * Keeps one random UUID per installation: the first getInstance call reads it from private
 * preferences or, if none is stored, creates and stores it, and every later call returns the same
 * cached instance and value.
 */
package com.cytebex.datalayer.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives this installation a UUID. It is made once, kept in the "device_id" preferences and
 * returned unchanged afterwards.
 */
public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_id";
	protected static final String PREFS_DEVICE_ID = "device_uuid";

	private static DeviceUuidFactory instance;

	private final UUID uuid;

	private DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is used.
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public static synchronized DeviceUuidFactory getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceUuidFactory(context.getApplicationContext());
		}
		return instance;
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
