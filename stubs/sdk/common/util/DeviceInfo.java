package sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/** Stand-in for the maker's device description: read from the platform. */
public class DeviceInfo {

	protected final Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	/** The device's Android id; "unknown" where the platform has none. */
	public String getDeviceId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "unknown" : id;
	}

	/** No phone identity is read: the device id stands for it. */
	public String getImei() {
		return getDeviceId();
	}

	/** The id this device signs in with as a guest: its device id. */
	public String getSessionId() {
		return getDeviceId();
	}

	/** Binds the device to the vendor whose account signed in on it, kept in the preferences "device_info". */
	public void setVendor(Context context, int vendorId) {
		context.getSharedPreferences("device_info", Context.MODE_PRIVATE).edit().putInt("vendor_id", vendorId).commit();
	}

	public String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
