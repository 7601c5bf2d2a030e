/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves. The emulated phone has no vibrator: a request is only kept as the time it runs until.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	private static long vibraUntil;

	/**
	 * Only the end time is recorded, and intensity serves only as a zero check. The Nokia class
	 * runs the vibrator at that intensity.
	 */
	public static void startVibra(int duration, int intensity) {
		if (duration > 0 && intensity > 0) {
			vibraUntil = System.currentTimeMillis() + duration;
		}
	}
}
