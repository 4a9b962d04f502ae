/*
 * Returns a random UUID for this install, kept in the default shared preferences; a new one is
 * created and stored when none is saved or the saved value fails the format check.
 */
package cn.galrovex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * 设备UUID
 */
public class InstallUUID {

	private static String KEY = "galrovex_install_uiid";
	/**
	 * Checks for 36 hex digits or hyphens, the length of UUID.toString(), but not where the
	 * hyphens sit.
	 */
	private static String UUID_REGEX = "^[0-9a-fA-F-]{36}$";

	public static String getUUID(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			String uuidValue = sharedPreferences.getString(KEY, null);
			if (StringUtil.isEmpty(uuidValue) || !uuidValue.matches(UUID_REGEX)) {
				uuidValue = UUID.randomUUID().toString();
				sharedPreferences.edit().putString(KEY, uuidValue).commit();
			}

			return uuidValue;
		} else {
			// Without preferences, each call returns a fresh UUID that is never saved.
			return UUID.randomUUID().toString();
		}
	}

}
