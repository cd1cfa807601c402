/*
 * Runnable whose run() forwards to runTask() on the static FlexionActivity.delegate.
 */
package com.ea.nfsshift;

class FlexionActivityRunnable implements Runnable
{
	final FlexionActivity activity;
	
	FlexionActivityRunnable(FlexionActivity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		FlexionActivity.delegate.runTask();
	}
}
