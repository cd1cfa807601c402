/*
 * Shows the first download prompt: a cancelable dialog whose message is filled with the
 * application name and the required download space from the main activity, plus one confirm
 * button. Confirming chooses the next state: 4 when there is not enough space, otherwise 2 with
 * Wi-Fi or 6 without it. Cancelling starts the game activity with 0. createContent, reached
 * through init, must run before showContent, so resume only reshows the dialog once it exists.
 */
package com.renmelor.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class DownloadMsgView extends CustomView
{
	Dialog dialog;
	
	Button lskBtn;
	
	LinearLayout mainLayout;
	
	public DownloadMsgView(Context context)
	{
		super(context);
		
		this.context = context;
	}
	
	/**
	 * Builds the dialog and a view tree with a scrolling message above a button row, and keeps
	 * lskBtn for showContent.
	 */
	private void createContent(View content)
	{	
		dialog = new Dialog(context);
		dialog.setCancelable(true);
		dialog.setTitle(Language.getString(0));
			
		//Create main layout
		mainLayout = new LinearLayout(context);
		LayoutParams aux = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		mainLayout.setLayoutParams(aux);
		mainLayout.setOrientation(VERTICAL);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		//Create the top part
		LinearLayout description = new LinearLayout(context);
		aux = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		description.setLayoutParams(aux);
		description.setOrientation(VERTICAL);
		description.setGravity(Gravity.CENTER_VERTICAL);
		
		//Description text
		ScrollView mScrollDesc = new ScrollView(context);
		aux = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		mScrollDesc.setLayoutParams(aux);
		mScrollDesc.setForegroundGravity(Gravity.CENTER_VERTICAL);
		
		TextView msg = new TextView(context);
		msg.setClickable(false);
		msg.setCursorVisible(false);
		msg.setPadding(10, 10, 10, 10);
		msg.setTextSize(TEXT_BODY_SIZE);
		// Message 1 gets the application name and the required space as the elements of the String
		// array passed to Language.getString.
		msg.setText(Language.getString(1, new String[]{DownloadActivity.getMainActivity().getApplicationName(), DownloadActivity.getMainActivity().getRequiredSpaceForDownload()}));
		
		mScrollDesc.addView(msg);
		
		//Create bottom button row
		LinearLayout buttonRow = new LinearLayout(context);
		aux = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		buttonRow.setLayoutParams(aux);
		buttonRow.setPadding(5, 0, 5, 5);
		buttonRow.setOrientation(HORIZONTAL);
		buttonRow.setGravity(Gravity.BOTTOM);
		lskBtn = addButton(context, buttonRow, Language.getString(5));
		
		description.addView(mScrollDesc);
		mainLayout.addView(description);
		mainLayout.addView(buttonRow);
	}

	private void showContent(View content) 
	{
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				DownloadActivity.getMainActivity().startGameActivity(0);
			}
		});
		
		lskBtn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{	
				dialog.dismiss();
				// Space is checked before connectivity, so a device without enough space goes to
				// state 4 even when Wi-Fi is available.
				if(!DownloadActivity.getMainActivity().isSpaceAvailableForDownload())
				{
					DownloadActivity.getMainActivity().setState(4);
				}
				else
				{
					// With enough space, Wi-Fi available leads to state 2 and no Wi-Fi leads to
					// state 6.
					if(DownloadActivity.getMainActivity().isWifiAvailable())
					{
						DownloadActivity.getMainActivity().setState(2);
					}
					else
					{
						DownloadActivity.getMainActivity().setState(6);
					}
				}
			}
		});
		
		dialog.setContentView(mainLayout);
		dialog.show();
	}

	public void clean() 
	{
		super.clean();
		
		try
		{
			// Exceptions from dismiss are swallowed, so clean() finishes even if init never
			// created the dialog.
			dialog.dismiss();
		}
		catch(Exception e){}
	}

	public void init() 
	{
		super.init();
		createContent(this);	
		showContent(this);
	}
	
	public void resume() 
	{
		// Skips showing when init has not yet created the dialog, since showContent would
		// otherwise fail on a null dialog.
		if(dialog != null)
			showContent(this);
	}
}
