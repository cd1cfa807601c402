package com.renmelor.download;

/**
 * Receives the end of the download flow: a result of -1 means the assets are ready, any other
 * value means the user left.
 */
public interface IDownloadActivity
{
	void onResult(String uri, int result);
}
