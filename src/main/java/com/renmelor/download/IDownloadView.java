package com.renmelor.download;

/**
 * A download screen: init builds and shows it, clean takes it down, resume shows it again.
 */
public interface IDownloadView
{
	void init();

	void clean();

	void resume();
}
