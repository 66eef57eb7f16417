/*
 * Tracks the device's current network state by listening for connectivity broadcasts and caching
 * what it learns in protected fields that other code reads. Each broadcast either clears every
 * field or refreshes the connection type, the Wi-Fi or SIM details, and the local IP and MAC
 * address. When fully connected, it then starts a worker thread that fetches the public IP from an
 * IP-check web page. The delegate is notified at the end of onReceive and again when that thread
 * finishes, so one change can bring two notifications, the second off the main thread.
 */
package com.jalleza.gizmootlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkMgr extends BroadcastReceiver {
	
	// connection types;
	protected enum eNetworkConType {
		E_NCT_NONE,			// no connection
		E_NCT_WIFI,			// is on WIFI
		E_NCT_WAN,			// is on cell data
		E_NCT_NR_OF_TYPES
	};

	// data members
	protected eNetworkConType connectionType = eNetworkConType.E_NCT_NONE;
	/**
	 * True when the active network reports connected or connecting; cleared when a broadcast
	 * reports no connectivity.
	 */
	protected boolean internet = false;
	/**
	 * Set true as soon as any connection exists, then overwritten by findPublicIPAddress: true
	 * when the page was parsed, false when the request threw.
	 */
	protected boolean DNS = false;
	protected String SSID = null;
	protected String IPAddress = null;
	/**
	 * Filled by findPublicIPAddress on its worker thread, so it can lag behind the other fields;
	 * reset to empty when connectivity is lost.
	 */
	protected String PublicIPAddress = null;
	protected String MACAddress = null;
	protected String Netmask = null;
	protected String DNSPrimaryAddress = null;
	protected String DNSSecondaryAddress = null;
	protected String GatewayAddress = null;
	protected NetworkDelegate networkDelegate = null;
	
	// CREATION
	protected NetworkMgr(NetworkDelegate delegate) {
		connectionType = eNetworkConType.E_NCT_NONE;
		internet = false;
		DNS = false;
		SSID = "";
		networkDelegate = delegate;
	}
	
	/**
	 * Converts a packed IPv4 int from DhcpInfo to dotted form, returning null for zero input or
	 * when the bytes can't form an address. On little-endian hosts the bytes are reversed so the
	 * first octet becomes the top byte, which is written first: 0x0500000A becomes 0x0A000005,
	 * bytes 0A 00 00 05, giving 10.0.0.5, and 0xC801A8C0 gives 192.168.1.200.
	 */
	private String hexToIPAddress(int ha) {
		String s = null;
		if (ha != 0) {
			if (ha == 0xFFFFFF)
				s = "255.255.255.0";
			else {
				if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) 
					ha = Integer.reverseBytes(ha);
				byte[] ba = ByteBuffer.allocate(4).putInt(ha).array();
				try {
					s = InetAddress.getByAddress(ba).getHostAddress();
				} catch (UnknownHostException e) {}
			}
		}	
		return s;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Other actions skip all state updates and only reach the delegate notification at the
		// end.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// network status has changed
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false)) {
				// Every field is emptied so readers never see details of the network that was
				// lost.
				connectionType = eNetworkConType.E_NCT_NONE;
				internet = false;
				DNS = false;
				SSID = "";
				IPAddress = "";
				PublicIPAddress = "";
				MACAddress = "";
				Netmask = "";
				DNSPrimaryAddress = "";
				DNSSecondaryAddress = "";
				GatewayAddress = "";
			}
			else {
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					// get basic info
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null) {
						// Any active network that is not mobile, ethernet for example, is classed
						// as Wi-Fi.
						if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
							connectionType = eNetworkConType.E_NCT_WAN;
						else
							connectionType = eNetworkConType.E_NCT_WIFI;
						internet = ni.isConnectedOrConnecting();
					}
					else {
						connectionType = eNetworkConType.E_NCT_NONE;
						internet = false;
						DNS = false;
					}
					
					// determine SSID of our network, and IP address
					SSID = "";
					
					// Wi-Fi details come from DhcpInfo; the address fields keep their previous
					// values when there is no SSID or no DHCP info.
					if (connectionType == eNetworkConType.E_NCT_WIFI) {
						WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wi = wm.getConnectionInfo();
						if ( (wi != null) && (!TextUtils.isEmpty(wi.getSSID())) ) {
							DhcpInfo di = wm.getDhcpInfo();
							if (di != null) {
								SSID = wi.getSSID();
								// The reported SSID is wrapped in double quotes, which are
								// stripped.
								if (SSID != null)
									SSID = SSID.replace("\"", "");
								IPAddress = hexToIPAddress(di.ipAddress);
								MACAddress = wi.getMacAddress();
								Netmask = hexToIPAddress(di.netmask);
								DNSPrimaryAddress = hexToIPAddress(di.dns1);
								DNSSecondaryAddress = hexToIPAddress(di.dns2);
								GatewayAddress = hexToIPAddress(di.gateway);
							}
						}
					}
					else if (connectionType == eNetworkConType.E_NCT_WAN) {
						TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
						// On cell data the SIM operator name goes into SSID, but only when the SIM
						// is ready; otherwise SSID stays empty.
						if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
							SSID = tm.getSimOperatorName();
					}
					
					// if we are connected, find out IP address and MAC address
					if (connectionType != eNetworkConType.E_NCT_NONE) {
						try {
							boolean bFound = false;
							Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
							// Stops at the first interface that is up and has a non-loopback IPv4
							// address. On cell data that interface's address and hardware address
							// become IPAddress and MACAddress, while on Wi-Fi the DHCP values are
							// kept.
							while ( en.hasMoreElements() && (!bFound) ) {
								NetworkInterface nf = en.nextElement();
								if ( nf.isUp() ) {
									// check next (UP) interface
									bFound = false;
									Enumeration<InetAddress> eia = nf.getInetAddresses();
									while ( eia.hasMoreElements() && (!bFound) ) {
										InetAddress ia = eia.nextElement();
										if ( !ia.isLoopbackAddress() ) {
											if (InetAddressUtils.isIPv4Address(ia.getHostAddress())) {
												// check that IP address is valid
												if (connectionType == eNetworkConType.E_NCT_WAN) {
													// get and remember IP address
													IPAddress = ia.getHostAddress();
												}
												bFound = true;
											}
										}
									}
									if (bFound) {
										if (connectionType == eNetworkConType.E_NCT_WAN) {
											// get and remember MAC address
											byte[] ha = nf.getHardwareAddress();
											StringBuilder sb = new StringBuilder(18);
											// Each byte becomes two lowercase hex digits, joined
											// by colons, e.g. 00:1a:2b:3c:4d:5e; an interface
											// with none gives an empty address.
											for (byte b : (ha != null) ? ha : new byte[0]) {
												if (sb.length() > 0)
													sb.append(':');
												sb.append(String.format("%02x", b));
											}
											MACAddress = sb.toString();
										}
									}
								}
							}
						} 
						catch (Exception e) {}
					}
					
					// DNS is set optimistically here and corrected later by findPublicIPAddress.
					if (connectionType != eNetworkConType.E_NCT_NONE) {
						// determine DNS by asking checkip.dyndns.org
						DNS = true;
						// Only a fully connected network starts the lookup; while still
						// connecting, DNS stays true unchecked.
						if ( (ni != null) && ni.isConnected() ) {
							// the following fails if you don't do it on a separate thread
							new Thread(new Runnable() {
								public void run() {
									findPublicIPAddress();
								}
							}).start();
						} 
					}
				}
			}
		}
		
		// Runs after every broadcast, whatever its action.
		if (networkDelegate != null)
			networkDelegate.onConnectionNotification();
	}
	
	private String parseIPAddress(String s) {
		String r = null;
		if (s != null) {
			r = s;
			for (int i=0; i<s.length(); i++) {
				if ( (s.charAt(i) == '.') || (s.charAt(i) == ':') || 
					 (Character.isDigit(s.charAt(i))) || (Character.isLetter(s.charAt(i))) )
					continue;
				else {
					r = s.substring(0, i);
					break;
				}
			}
		}
		return r;
	}
	
	/**
	 * Runs on the worker thread started from onReceive and reads the whole response, decoded with
	 * the platform default charset, into one string.
	 */
	protected void findPublicIPAddress() {
		// try and determine our public IP address
		HttpURLConnection uc = null;
		try {
			URL url = new URL("http://checkip.dyndns.org");
			uc = (HttpURLConnection)url.openConnection();
			InputStream is = new BufferedInputStream(uc.getInputStream());
			String r = "";
			byte[] buf = new byte[1024];
			int br;
			while ((br = is.read(buf)) != -1) {
				r = r + new String(buf,0,br);
			}
			
			// parse result to get public IP address
			int p1 = r.indexOf("Current IP Address: ");
			int p2 = r.indexOf("</body>");
			// If either marker is missing, or the connection was lost meanwhile, PublicIPAddress
			// and DNS are left as they were.
			if ( (p1 >= 0) && (p2 >= 0) && (connectionType != eNetworkConType.E_NCT_NONE) ) {
				// 20 is the length of the marker text, so the substring starts at the address and
				// ends before the closing body tag.
				p1 = p1 + 20;
				PublicIPAddress = parseIPAddress(r.substring(p1, p2));
				DNS = true;
			}
		}
		catch (Exception e) {
			// Any failure, such as no route or an unreachable host, marks DNS false.
			DNS = false;
		}
		finally {
			if (uc != null)
				uc.disconnect();
		}
		
		// This call runs on the worker thread, not the UI thread.
		if (networkDelegate != null)
			networkDelegate.onConnectionNotification();
	}
	
}
