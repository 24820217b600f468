package com.melvorio.tools;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/** Facts about the device: its Android version, network country and an agent string. */
public class DeviceTools {

	/** Lower-case ISO country code of the mobile network, "" when there is none. */
	public String networkCountry = "";

	public DeviceTools(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony service or no network country, networkCountry stays "".
		if (tm != null && tm.getNetworkCountryIso() != null) networkCountry = tm.getNetworkCountryIso().toLowerCase();
	}

	/** The major number of the Android release, e.g. 4 for "4.0.3". */
	public int getMajorVersion() {
		String release = Build.VERSION.RELEASE;
		int end = 0;
		while (end < release.length() && Character.isDigit(release.charAt(end))) end++;
		return end == 0 ? 0 : Integer.parseInt(release.substring(0, end));
	}

	public int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	public String getAgentString(String name, String versionName, int versionCode) {
		// For example, ("App", "1.2", 12) gives "App/1.2 (12; Android 4.0.3; Maker Model)".
		return name + "/" + versionName + " (" + versionCode + "; Android " + Build.VERSION.RELEASE + "; "
				+ Build.MANUFACTURER + " " + Build.MODEL + ")";
	}
}
