/*
 * Stand-in for SnifferSmartLinker of the HF SmartLink v3 SDK (com.hiflying.smartlink.v3), a vendor
 * jar with no public Maven coordinates. The real class pushes a Wi-Fi name and password to a camera in
 * smart-link mode by UDP broadcasts whose packet lengths carry the bytes. This stand-in has only the
 * members the app calls (getInstance, start, stop): while started it sends the name and password as
 * one plain datagram "<ssid>\n<password>" (UTF-8) every 200 ms for at most 60 s, to 127.0.0.1:49999
 * only.
 */
package com.rendara.prilalix.smartlink;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SnifferSmartLinker {
	public static final int PORT = 49999;
	private static SnifferSmartLinker _instance;
	private volatile Thread _thread = null;

	public static synchronized SnifferSmartLinker getInstance() {
		if (_instance == null) {
			_instance = new SnifferSmartLinker();
		}
		return _instance;
	}

	public synchronized void start(Context context, String password, String... ssid) throws Exception {
		stop();
		final byte[] data = ((ssid.length > 0 ? ssid[0] : "") + "\n" + password).getBytes("UTF-8");
		final DatagramSocket socket = new DatagramSocket();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + 60 * 1000;
				try {
					DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT);
					while (_thread == Thread.currentThread() && System.currentTimeMillis() < end) {
						socket.send(packet);
						Thread.sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				socket.close();
			}
		}, "SnifferSmartLinker");
		thread.setDaemon(true);
		_thread = thread;
		thread.start();
	}

	public synchronized void stop() {
		_thread = null;
	}
}
