/*
 * Answers whether the active network is Wi-Fi or mobile, through a lazily created singleton around
 * ConnectivityManager. Each query reads the active network afresh; only the manager is kept.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {
	
	private static NetworkMonitor instance;
	private ConnectivityManager connectivityManager;
	
	private NetworkMonitor(Context context) {
		
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	}
	
	public static NetworkMonitor getInstance(Context context) {
		
		if (instance == null) {
			instance = new NetworkMonitor(context);
		}
		return instance;
	}
	
	public static NetworkMonitor getCachedInstance() {
		return instance;
	}
	
	private int getActiveNetworkType() {
		// -1 stands for no manager or no active network; it matches neither type, so isConnected
		// then returns false.
		int result = -1;
		if (connectivityManager != null) {
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if (ni != null) {
				result = ni.getType();
			}
		}
		return result;
	}
	
	public boolean isConnected() {
		// Any other active network type also counts as not connected.
		return isWifi() || isMobile();
	}
	
	public boolean isMobile() {
		return (getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE);
	}

	public boolean isWifi() {
		return (getActiveNetworkType() == ConnectivityManager.TYPE_WIFI);
	}
	
}
