/*
 * Hosts the native runtime on Android: onCreate loads the native library and builds a frame layout
 * holding an AirplayView, and onStart hands that view to the thread from
 * AirplayThread.getInstance. Lifecycle changes (pause, resume, final destroy) and key presses are
 * forwarded to that thread. Key presses go to the view first and reach the thread only if the view
 * leaves them unhandled. recreated views are passed to the thread through setView.
 */
package com.cytelor.airplay;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AirplayActivity extends Activity implements View.OnFocusChangeListener  {

	protected FrameLayout                m_FrameLayout;
	protected AirplayView                m_View;
	public boolean                 m_ActivityPaused = false;
	public boolean                 m_IgnoreFocusLoss = false;
	
	// native thread
	private AirplayThread          m_AirplayThread;
	
	// app activity 
	public static AirplayActivity         m_Activity;
	// log identifier
	private static final String    TAG = "/pId/";
	

	/**
	 * nAction is 1 for key down and 0 for key up. The view gets the first chance so the on-screen
	 * keyboard can consume keys before the app sees them.
	 */
	private boolean onKeyEvent(int keyCode, int nAction, KeyEvent event)
	{
		boolean handled = false;
		
		// first check if key event was meant for softkeyboard
		if (m_View != null)
			handled = m_View.onKeyEvent(keyCode, nAction);
	
		// if not, send key direct to app
		if (!handled && m_AirplayThread != null)
			handled = m_AirplayThread.onKeyEvent(keyCode, nAction, event);
		
		return handled;
	}
	
	private void startAirplay()
	{
		// Runs on every onStart, so the field is replaced with whatever getInstance returns each
		// time the activity becomes visible.
		m_AirplayThread = AirplayThread.getInstance(this, getAssets(), getFilesDir(), m_View);
	}
	
	public AirplayThread AirplayThread()
	{
		return m_AirplayThread;
	}
	
	public void backlightOn()
	{
		((PowerManager)getSystemService(POWER_SERVICE)).userActivity(SystemClock.uptimeMillis(), false);
	}
	
	/**
	 * The old view is removed before the new one is added at index 0, keeping it beneath any other
	 * children of the frame. Without setView the thread would keep drawing to the removed view.
	 * During onCreate the thread is still null, so startAirplay supplies the view instead.
	 */
	public void createView(boolean recreate)
	{
		if (m_View != null)
		{
			m_FrameLayout.removeView(m_View);
			m_View = null;
			System.gc();
		}
		
		m_View = new AirplayView(this, recreate);
		m_FrameLayout.addView(m_View, 0);
		
		if (m_AirplayThread != null)
			m_AirplayThread.setView(m_View);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	
		// Relies on onCreate having created m_View; reopens the on-screen keyboard after a
		// configuration change if it was showing.
		if (m_View.m_onScreenKeyboard)
			m_View.onScreenKeyboard(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// set static app reference
		m_Activity = this;
	
		// load the native library named after the last segment of the package name
		String packageName = getPackageName();
		// For example "com.example.game" yields "game", so System.loadLibrary looks for
		// libgame.so; a name with no dot is used whole.
		int index = packageName.lastIndexOf('.');
		if (index >= 0)
		    packageName = packageName.substring(index + 1);
		System.loadLibrary(packageName);
		
		LinearLayout linearlayout = new LinearLayout(this);

        m_FrameLayout = new FrameLayout(this);
        linearlayout.addView(m_FrameLayout);
        
        createView(false);
		
        setContentView(linearlayout);
		
	}
	
	@Override
	protected void onDestroy()
	{
		// Only a real finish stops the thread, not a destroy caused by recreation; sound and audio
		// are stopped before the thread's own onDestroy.
		if (isFinishing() == true)
		{	
			if (m_AirplayThread != null)
			{
				// tell thread to stop
				m_AirplayThread.soundStop();
				m_AirplayThread.audioStop();
				m_AirplayThread.onDestroy();
				m_AirplayThread = null;
				
			}
		}

		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	// Unhandled keys fall back to default Activity handling, such as Back finishing the
    	// activity.
    	if (onKeyEvent(keyCode, 1, event))
    		return true;
    	
        return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	if (onKeyEvent(keyCode, 0, event))
    		return true;
    	
        return super.onKeyUp(keyCode, event);
    } 

    @Override
    public void onFocusChange(View view, boolean hasFocus) 
    {
    }
	
	@Override
	protected void onPause() 
	{
		if (m_AirplayThread != null)
			m_AirplayThread.onPause();
		
		m_ActivityPaused = true;
		
		super.onPause();
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume() 
	{		
		super.onResume();		
		
		m_ActivityPaused = false;
	
		if (m_AirplayThread != null)
			m_AirplayThread.onResume();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		startAirplay();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

    public void setIgnoreFocusLoss(boolean value)
    {
            m_IgnoreFocusLoss = value;
    }

}
