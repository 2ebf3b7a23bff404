/*
 * Stand-in for SnifferSmartLinker of the HF SmartLink v3 SDK (com.hiflying.smartlink.v3), a vendor
 * jar with no public Maven coordinates. The real class pushes a Wi-Fi name and password to a camera in
 * smart-link mode by UDP broadcasts whose packet lengths carry the bytes. This stand-in has only the
 * members the app calls (getInstance, start, stop): while started it hands the name and password to
 * the camera stand-in in this process (P2P.SDK.smartLink) every 200 ms for at most 60 s; nothing is
 * sent on any network.
 */
package com.rendara.prilalix.smartlink;

import android.content.Context;

import P2P.SDK;

public class SnifferSmartLinker {
	private static SnifferSmartLinker _instance;
	private volatile Thread _thread = null;

	public static synchronized SnifferSmartLinker getInstance() {
		if (_instance == null) {
			_instance = new SnifferSmartLinker();
		}
		return _instance;
	}

	public synchronized void start(Context context, final String password, String... ssid) throws Exception {
		stop();
		final String name = ssid.length > 0 ? ssid[0] : "";
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + 60 * 1000;
				try {
					while (_thread == Thread.currentThread() && System.currentTimeMillis() < end) {
						SDK.smartLink(name, password);
						Thread.sleep(200);
					}
				} catch (InterruptedException e) {
				}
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
