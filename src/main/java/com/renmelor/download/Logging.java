/*
 * Writes debug messages to the Android log under the tag Download.
 */
package com.renmelor.download;

import android.util.Log;

public class Logging
{
	public static void DEBUG_OUT(String msg)
	{
		Log.d("Download", msg);
	}
}
