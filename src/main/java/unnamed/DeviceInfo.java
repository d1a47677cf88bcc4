/*
 * Gathers per-device values from an Android Context: the package name, the app's version code, a
 * device id kept in private SharedPreferences, and the network operator name. The constructor
 * fills all four fields, and collect copies them into a JSON object. The id is generated with
 * UUID.randomUUID on first use, saved, and read back on later runs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * デバイス固有の値を保持するクラスです。
 */
final public class DeviceInfo {

	String packageName;
	String versionCode;
	String uuid;
	String networkOperator;

	/**
	 * Every field starts as an empty string, so any value not found below stays empty rather than
	 * null.
	 */
	public DeviceInfo(Context context) {
		packageName = "";
		versionCode = "";
		uuid = "";
		networkOperator = "";

		packageName = context.getPackageName();
		String versionCode;
		// If the package lookup fails, the version code is left empty.
		try {
			versionCode = String.valueOf(context.getPackageManager()
					.getPackageInfo(packageName,
							PackageManager.GET_ACTIVITIES).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = "";
		}
		this.versionCode = versionCode;

		// デバイス識別IDの取得、または生成
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralnevan.shared", Context.MODE_PRIVATE);
		String uuidStr = "";
		try {
			uuidStr = prefs.getString("com.ralnevan.shared.uuid", "");
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		UUID uuid = null;
		try {
			// An empty stored value, or one that isn't a String, creates a new id and saves it
			// with commit, which writes synchronously. A malformed stored id gets a fresh id for
			// this run only and is not overwritten.
			if (uuidStr.length() == 0) {
				uuid = UUID.randomUUID();
				prefs.edit().putString("com.ralnevan.shared.uuid", uuid.toString()).commit();
			} else {
				try {
					uuid = UUID.fromString(uuidStr);
				} catch (NullPointerException e) {
					e.printStackTrace();
					uuid = UUID.randomUUID();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					uuid = UUID.randomUUID();
				}
			}
		} finally {
			if (uuid == null) {
				uuid = UUID.randomUUID();
			}
		}
		this.uuid = uuid.toString();

		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String name = manager.getNetworkOperatorName();
		// A null or empty operator name keeps the field at its empty default.
		if (name != null && name.length() > 0) {
			networkOperator = name;
		}
	}

	/**
	 * The device's values as the JSON object sent with requests; the id is under "uiid".
	 */
	public static JSONObject collect(Context context) {
		DeviceInfo info = new DeviceInfo(context);
		JSONObject json = new JSONObject();
		try {
			json.put("uiid", info.uuid);
			json.put("package_name", info.packageName);
			json.put("version_code", info.versionCode);
			json.put("network_operator", info.networkOperator);
		} catch (JSONException e) {
			// the values are plain strings
		}
		return json;
	}
}
