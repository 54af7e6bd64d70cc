/*
 * Native bridge to sensor_cit, loaded on first use, for register dump, read and write.
 */
package com.qualelor.sarcontroller;

public class SarJNI {
	static {
		System.loadLibrary("sensor_cit");
	}
	
	public static native int[] SarDumpReg();
	
	public static native int SarReadReg(int reg);
	
	public static native int SarWriteReg(int reg, int data);
}
