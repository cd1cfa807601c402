package com.cytelor.airplay;

public class AirplayAPI
{
	// predefined return values
	public static final int S3E_RESULT_SUCCESS = 0;
	public static final int S3E_RESULT_ERROR = 1;
	
	// s3eConfig interface
	public static native int s3eConfigGet( String buffer, int res);
	/**
	 * Array parameters let the native side hand back a value, since Java passes arguments by
	 * value.
	 */
	public static native int s3eConfigGetInt( String group, String keyName, int[] value);
	public static native int s3eConfigGetString( String group, String keyName, String[] bufferArray);
	
	// s3eDebug interface
	public static native void s3eDebugTraceLine(String string);
	
	// forwards a line to the native debug trace
	static void trace(String str)
	{
		s3eDebugTraceLine(str);
	}
}
