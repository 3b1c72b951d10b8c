/*
 * Reads the MAC address through the Wi-Fi service of the activity that Nigaoe holds, so
 * Nigaoe.onCreate must have run first.
 */
package jp.co.jalmelin.nigaoe;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetworkHelper {
	/** Hex MD5 digest of the Wi-Fi MAC address, "" when there is none. */
	public static String getMacAddressHash() {
		WifiManager wifi = (WifiManager) Nigaoe.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String mac = wifi.getConnectionInfo().getMacAddress();
		if (mac == null) {
			return "";
		}
		try {
			StringBuilder sb = new StringBuilder();
			// Uses the platform default charset; each of the 16 digest bytes becomes two lowercase
			// hex digits, for 32 characters in all.
			for (byte b : MessageDigest.getInstance("MD5").digest(mac.getBytes())) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
