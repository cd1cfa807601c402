/*
 * Looks up the download screens' fixed English texts by index in one array, and formats them with
 * String.format when arguments are given. An index outside 0 to 22 throws
 * ArrayIndexOutOfBoundsException.
 */
package com.renmelor.download;

/**
 * The download screens' texts by number, in English. Placeholders (%s) are filled in order.
 */
public class Language
{
	/**
	 * Index 5 is the Download button and 13 is Exit. Indexes 15 to 20 hold null, so getString
	 * returns null for them and the formatting overload fails on them.
	 */
	private static final String[] TEXTS =
	{
		"Download required",
		"%s needs to download its game data (%s). Download now?",
		"Downloading",
		"Downloading game data...",
		"Not enough space",
		"Download",
		"There is not enough free space for the game data. Free some space and start again.",
		"No Wi-Fi",
		"There is no Wi-Fi connection. Downloading over the mobile network may cost extra.",
		"Update available",
		"New game data is available. Download it now?",
		"Download failed",
		"The game data could not be downloaded. Check your connection and try again.",
		"Exit",
		"Retry",
		null, null, null, null, null, null,
		"Checking for updates",
		"Please wait...",
	};

	public static String getString(int id)
	{
		return TEXTS[id];
	}

	/**
	 * Arguments fill the %s slots in order: id 1 with {"Game", "50 MB"} gives "Game needs to
	 * download its game data (50 MB). Download now?".
	 */
	public static String getString(int id, String[] args)
	{
		return String.format(TEXTS[id], (Object[]) args);
	}
}
