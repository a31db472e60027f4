/*
 * Plain holder for a battery reading. MiLiProfile.__getBatteryInfo fills all four fields from the
 * 10-byte battery characteristic, and toString renders them for logging.
 */
package com.normezo.test.bluetooth.profile.base;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Battery state of a device. Profiles that read only the level use the no-argument constructor
 * and setLevel; the other fields then stay 0 or null.
 */
public class BatteryInfo {
	public int level; // percent
	public Calendar lastCharge; // year, month, day, hour, minute, second
	public int charges; // plug-in times
	public int status;

	public BatteryInfo() {
	}

	public BatteryInfo(int level, Calendar lastCharge, int charges, int status) {
		this.level = level;
		this.lastCharge = lastCharge;
		this.charges = charges;
		this.status = status;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("[[[ " + getClass().getSimpleName() + " ]]]");
		sb.append("\n       level: " + level + "%");
		sb.append("\n  lastCharge: " + (lastCharge == null ? "null" : DateFormat
				.getDateTimeInstance()
				.format(lastCharge.getTime())));
		sb.append("\n     charges: " + charges);
		// status comes from a signed byte, so a value with the high bit set prints as eight hex
		// digits; for example, -1 prints ffffffff.
		sb.append("\n      status: " + Integer.toHexString(status));
		return sb.toString();
	}
}
