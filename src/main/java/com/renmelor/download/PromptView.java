/*
 * Builds a modal Dialog from Language texts chosen by number and reports the user's choice to the
 * main download activity. init must run first, because it creates and shows the dialog; clean
 * dismisses it, and resume shows that same dialog again. Every click dismisses the dialog before
 * it acts, so the state change or the exit happens with the dialog closed.
 */
package com.renmelor.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A screen that only asks: a title, a message, a download button (to state 2) when download is
 * set, and an exit button. Exit and cancel leave the download flow through startGameActivity(0).
 */
public class PromptView extends CustomView implements View.OnClickListener, DialogInterface.OnCancelListener
{
	Dialog dialog;
	
	Button downloadBtn;
	
	/**
	 * Indexes into Language's texts, not the texts themselves.
	 */
	int title, message;
	
	boolean download;
	
	public PromptView(Context context, int title, int message, boolean download)
	{
		super(context);
		this.title = title;
		this.message = message;
		this.download = download;
	}
	
	public void init()
	{
		super.init();
		dialog = new Dialog(context);
		dialog.setTitle(Language.getString(title));
		dialog.setOnCancelListener(this);
		
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(VERTICAL);
		TextView msg = new TextView(context);
		msg.setPadding(10, 10, 10, 10);
		msg.setTextSize(TEXT_BODY_SIZE);
		msg.setText(Language.getString(message));
		mainLayout.addView(msg);
		
		LinearLayout buttons = new LinearLayout(context);
		buttons.setPadding(5, 0, 5, 5);
		mainLayout.addView(buttons);
		// Without download, downloadBtn stays null, so in onClick no button equals it and every
		// click takes the exit path.
		if (download)
			(downloadBtn = addButton(context, buttons, Language.getString(5))).setOnClickListener(this);
		addButton(context, buttons, Language.getString(13)).setOnClickListener(this);
		
		dialog.setContentView(mainLayout);
		dialog.show();
	}
	
	public void onClick(View v)
	{
		dialog.dismiss();
		// This is an identity test against the one stored button; the exit button is never stored.
		if (v == downloadBtn)
			DownloadActivity.getMainActivity().setState(2);
		else
			DownloadActivity.getMainActivity().startGameActivity(0);
	}
	
	public void onCancel(DialogInterface dialog)
	{
		DownloadActivity.getMainActivity().startGameActivity(0);
	}
	
	public void clean()
	{
		super.clean();
		// The null check covers clean being called before init ever built the dialog.
		if (dialog != null)
			dialog.dismiss();
	}
	
	public void resume()
	{
		if (dialog != null)
			dialog.show();
	}
}
