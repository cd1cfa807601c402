/*
 * Shows a progress dialog while a worker thread asks the main DownloadActivity whether an update
 * exists, then passes the answer back through a Handler. The handler dismisses the dialog and
 * moves the activity to state 10 when an update was found or to state 12 otherwise. clean()
 * dismisses the dialog if it is still open.
 */
package com.renmelor.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class CheckUpdatesView extends CustomView
{
	Dialog dialog;
	
	boolean updateFound;
	
	public CheckUpdatesView(Context context)
	{
		super(context);
		updateFound = false;
		
		this.context = context;
	}
	
	private void showContent(View content)
	{	
	}
	
	public void clean() 
	{
		super.clean();
		
		try
		{
			if(dialog != null)dialog.dismiss();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void init() 
	{
		super.init();
		dialog = ProgressDialog.show(context, Language.getString(21), Language.getString(22), true);
		
		// The update check runs off the UI thread; it sends message 1 for an update found and 0
		// for none.
		new Thread() {
			
		    public void run()
		    { 
		    	updateFound = DownloadActivity.getMainActivity().updateFound();
		    	
		        if (updateFound) 
				{
					handler.sendEmptyMessage(1);
				}
				else 
				{
					handler.sendEmptyMessage(0);
				}
		    }
		}.start();
				
		showContent(this);
	}
	
	/**
	 * Created during construction, so it is bound to the looper of the thread that built the view,
	 * and handleMessage runs there rather than on the worker thread.
	 */
	public Handler handler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				Logging.DEBUG_OUT("State Sucess");
				dialog.dismiss();
				DownloadActivity.getMainActivity().setState(10);
			}
			else if(msg.what == 0)
			{
				Logging.DEBUG_OUT("No Updates");
				dialog.dismiss();
				DownloadActivity.getMainActivity().setState(12);
			}
		}
	};
	
	public void resume() 
	{
		showContent(this);
	}
}
