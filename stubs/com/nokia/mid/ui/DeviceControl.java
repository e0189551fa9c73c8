// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

/** Device control; this stand-in has no vibrator to start. */
public class DeviceControl
{
	/**
	 * Empty, unlike a phone, which vibrates.
	 */
	public static void startVibra(int frequency, long duration)
	{
	}
}
