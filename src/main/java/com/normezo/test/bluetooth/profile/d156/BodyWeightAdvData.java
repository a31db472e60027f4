/*
 * Mutable record of one weight reading: unit code, weight value, BMI, timestamp, impedance and two
 * stability flags. The constructor fixes unit, value, time and stability. BMI and impedance stay
 * -1 until their setters run, and isValid checks only unit and value.
 */
package com.normezo.test.bluetooth.profile.d156;

import java.text.SimpleDateFormat;

public class BodyWeightAdvData {
	public static final int KG = 0;
	public static final int YB = 1;
	public static final int SJ = 16; /*斤*/
	
	/**
	 * The value 17 covers both the YB bit (1) and the SJ bit (16), so flags & UNIT_MASK yields 0,
	 * 1 or 16, matching KG, YB or SJ. For example, flags 33 gives 33 & 17 = 1, which is YB, and 33
	 * & STABLE_MASK = 32, which is nonzero and so counts as stable.
	 */
	public static int UNIT_MASK = 17; /*1 0001*/
	public static int STABLE_MASK = 32; /*10 0000*/
	public static int IMPEDANCE_STABLE_MASK = 2; /*10*/

	private int unit = -1;

	private float value = -1;

	private float bmi = -1;

	private long timestamp = -1;

	/**
	 * Stays -1 unless setImpedance is called.
	 */
	private int impedance = -1; /*欧姆*/
	
	private boolean isStable = false;
	
	private boolean isImpedanceStable = false;

	public BodyWeightAdvData( final int unit, final float value, final long timestamp,
			final boolean isStable ) {
		this.unit = unit;
		this.value = value;
		this.timestamp = timestamp;
		this.isStable = isStable;
	}

	public void setImpedance( final int impedance ) {
		this.impedance = impedance;
	}
	
	public int getImpedance() {
		return impedance;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp( long timestamp ) {
		this.timestamp = timestamp;
	}

	public boolean isStable() {
		return isStable;
	}
	
	public void setImpedanceStable( final boolean isStable ) {
		isImpedanceStable = isStable;
	}
	
	public boolean isImpedanceStable() {
		return isImpedanceStable;
	}
	
	public void setStable( boolean isStable ) {
		this.isStable = isStable;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit( int unit ) {
		this.unit = unit;
	}

	public float getBmi() {
		return bmi;
	}

	public void setBmi( float bmi ) {
		this.bmi = bmi;
	}

	public float getValue() {
		return value;
	}

	public void setValue( float value ) {
		this.value = value;
	}

	public boolean isValid() {
		// Rejects an unset unit or value, and also a value of exactly 655.35f; BMI, impedance and
		// timestamp play no part.
		return unit != -1 && value != -1 && Float.compare( value, 655.35f ) != 0;
	}

	@Override
	public String toString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat( "yyy-MM-dd HH:mm:ss" );
		// DateFormat.format treats the Long as milliseconds since the epoch in local time, so an
		// unset timestamp of -1 prints one millisecond before the epoch.
		String date = dateFormat.format( timestamp );

		return "< unit: " + unit + ", value: " + value + ", stable: " + isStable + ", impedance:" + impedance + ", isImpedanceStable:" + isImpedanceStable + ", date: " + date + " >";

	}
}
