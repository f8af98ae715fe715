/*
 * Static helpers that read network and location state through system services taken from the
 * passed context. They report the active network, a broadcast address, a local IPv4 address,
 * whether the Wi-Fi link is on 5 GHz, and whether Wi-Fi and location are enabled. Other calls turn
 * Wi-Fi on or open the location settings screen. No fields are kept between calls.
 */
package com.melbebex.www.jcprintersdk.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

public class WifiSupport {

    /**
     * Returns null when the context is null, the service is missing, or no network is active.
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        if (context == null)
            return null;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null)
            return null;
        return connectivity.getActiveNetworkInfo();
    }


    public static String getBroadcast() throws SocketException {     
        System.setProperty("java.net.preferIPv4Stack", "true");
        for (Enumeration < NetworkInterface > niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
            NetworkInterface ni = niEnum.nextElement();
            
            if (ni.isLoopback()) {
                continue;
            }
            for(InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {       
                if(interfaceAddress.getBroadcast()!=null){
                    return interfaceAddress.getBroadcast().toString().substring(1);
                }
            }
        }
        return null;
    }
    
    
    public static String getIpAddressString() {
    	try {
    	for (Enumeration<NetworkInterface> enNetI = 
    			NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements();) {
    	NetworkInterface netI = enNetI.nextElement();
    	for (Enumeration<InetAddress> enumIpAddr = netI
    	.getInetAddresses(); enumIpAddr.hasMoreElements();) {
    	InetAddress inetAddress = enumIpAddr.nextElement();
    	if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
    	return inetAddress.getHostAddress();
    	}
    	}
    	}
    	} catch (SocketException e) {
    	e.printStackTrace();
    	}
    	return "0.0.0.0";
    	}


    public static boolean isWifi5G(Context context) {
        int frequency = 0;
        //access to the wifimanager 获取系统WiFi服务
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //access connect
        WifiInfo info = manager.getConnectionInfo
                ();
        // API levels above 21 read the frequency from the connection info; older ones look the
        // SSID up in the last scan results.
        if
        (Build.VERSION.SDK_INT>21){
            frequency =  info.getFrequency();
        }else{
            //get current connected SSID
            String connectedWifiSSID = info.getSSID();

            //strip the quotes around the SSID
            if (connectedWifiSSID != null && connectedWifiSSID.length() > 2) {
                // A quoted SSID such as "Home" is stripped to Home. The length check skips values
                // too short to strip.
                String connectedWifiSSIDRealName = connectedWifiSSID.substring(1, connectedWifiSSID.length() - 1);
                //get scan results
                List < ScanResult > list = manager.getScanResults();
                for (ScanResult scResult: list) {
                    if (scResult.SSID.equals(connectedWifiSSIDRealName)) {
                        //connected Wifi
                        frequency = scResult.frequency;
                        break;
                    }
                }
            }
        }
        // Uses the open range 4900–5900 MHz: 5180 gives true, 2437 gives false, and the 0 left by
        // an unmatched SSID gives false.
        return frequency > 4900 && frequency < 5900;
    }
    
    public static boolean isOpenWifi(Application context) {
    	WifiManager wm=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Returns false instead of throwing when the Wi-Fi service is unavailable.
		return wm!=null&&wm.isWifiEnabled();
	}
    public static void openWifi(Context context) {
    	WifiManager wm=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	if(wm!=null) {
    		if(!wm.isWifiEnabled()) {
    			// The result is ignored, so callers cannot tell whether Wi-Fi was switched on;
    			// from Android 10 this call returns false for apps targeting that level.
    			wm.setWifiEnabled(true);
    		}
    	}
    }
    public static boolean isGpsOpen(Context context) {
        // 从系统服务中获取定位管理器
        LocationManager locationManager
                = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }

        // 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider counts, so network-based location alone makes this true.
        if (gps || network) {
            return true;
        }
        return false;
    }
    /**
	 * 打开系统定位设置页面
	 */
	public static void openGps(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// No new-task flag is added, so the context should be an Activity; starting from another
		// kind of context throws.
		context.startActivity(intent);
	}
	public static boolean isWifiEnable(Context context) {
		// Unlike isOpenWifi, a missing Wi-Fi service throws NullPointerException instead of
		// returning false.
		return ((WifiManager) Objects.requireNonNull(context.getSystemService(Context.WIFI_SERVICE))).isWifiEnabled();
    }

}
