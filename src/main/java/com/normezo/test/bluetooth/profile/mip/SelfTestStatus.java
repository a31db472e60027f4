/*
 * Immutable snapshot of one self-test run: pass/fail flags for the flash, PPG, as3921 and NFC
 * parts, a charging flag, and a numeric g-sensor code drawn from the GENSOR_* constants.
 */
package com.normezo.test.bluetooth.profile.mip;

public class SelfTestStatus
{
	/**
	 * Values that getGsensorStatus can return; 0 means the g-sensor passed.
	 */
	public static final int GENSOR_OK = 0;
	public static final int GENSOR_READ_ID_ERROR = 1;
	public static final int GENSOR_HARDWARE_ERROR = 2;
	public static final int GENSOR_NOISE_ERROR = 3;

	/**
	 * These initial values never matter, because the only constructor overwrites every field.
	 */
	private boolean flash = true;
	private int gsensor = 0;
	private boolean ppg = true;
	private boolean charging = true;
	private boolean as3921 = false;
	private boolean nfc = false;

	/**
	 * Watch the argument order: gsensor comes fourth, after charging, not in field order.
	 */
	public SelfTestStatus(boolean flash,boolean ppg,boolean charging,int gsensor,boolean as3921,boolean nfc)
	{
		this.flash = flash;
		this.ppg = ppg;
		this.charging = charging;
		this.gsensor = gsensor;
		this.as3921 = as3921;
		this.nfc = nfc;
		
	}
	
	public boolean isFlashOK() {
		return flash;
	}

	public boolean isPpgOk() {
		return ppg;
	}

	public boolean isCharging() {
		return charging;
	}

	public int getGsensorStatus() {
		return gsensor;
	}

	public boolean isAs3921OK()
	{
		return as3921;
	}

	public boolean isNfcOK()
	{
		return nfc;
	}
	
	@Override
	public String toString()
	{
		// Only flash, ppg, charging and gsensor are printed; as3921 and nfc are left out.
		return "[flash:" + this.flash + ",ppg:" + this.ppg + ",charging:" + this.charging+",gsensor:"+this.gsensor + "]";
	}
}
