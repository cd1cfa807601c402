/*
 * Bridges a native application loop, run on this dedicated thread, to Android services: media
 * audio, PCM sound and recording, sensors, location, battery, clipboard, telephony, contacts, SMS,
 * a web view, and touch and key input. getInstance builds one instance, attaches the view and
 * starts the thread; run waits for a drawing surface, signals startup, then blocks inside
 * runNative until the native side returns. Pause and resume are a handshake over shared flags and
 * monitor objects: onPause sets a request and blocks until the native thread takes it up in
 * doPause through deviceYield, and doPause then blocks until onResume wakes it. View and web view
 * creation are posted to the Handler, while the native thread releases the native loader lock and
 * waits on the posted Runnable's monitor.
 */
package com.cytelor.airplay;

import invoker.MethodInvoker;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;

public class AirplayThread extends Thread implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, SensorEventListener
{

    private static final String TAG = "202";

    Object m_ResizeDone = new Object();
    boolean m_WaitForResizeOnResume;

    /**
     * Activity used for system services, receivers, the content resolver and orientation requests;
     * getInstance swaps in a newer activity when the single instance is reused.
     */
    private AirplayActivity m_Airplay;
    private WebView m_WebView;

    /**
     * Asset source that audioPlay falls back to when the given name cannot be opened as a plain
     * file.
     */
    private AssetManager m_Assets;

    /**
     * Hand-kept mirror of the MediaPlayer lifecycle, since the player itself cannot be asked which
     * state it is in; audioGetStatus reports only Started, Paused and Error as distinct codes.
     */
    private enum AudioState
    {
        None,
        Idle,
        Initialized,
        Stopped,
        Prepared,
        Started,
        Paused,
        PlaybackCompleted,
        Error,
    }

    /**
     * None only until the first audioPlay; after that every path returns the player to Idle or a
     * later state.
     */
    private AudioState      m_AudioState = AudioState.None;
    private MediaPlayer     m_MediaPlayer;
    /**
     * Plays still to come: 0 means loop forever through setLooping, while a positive n is counted
     * down by onCompletion.
     */
    private int				m_AudioPlayRepeats;
    /**
     * Volume in percent, scaled to 0.0 to 1.0 when applied; kept here so a volume set while
     * nothing plays reaches the next audioPlay.
     */
    private int				m_AudioVolume = 100;
    /**
     * Set by skipSurfaceChange while paused so that the first surface change after resuming is
     * also ignored.
     */
    private boolean         m_SkipNextChange;

    /**
     * Cached by the battery receiver so getBatteryLevel and chargerIsConnected answer without
     * asking the system.
     */
    private int             m_BatteryLevel;
    private boolean         m_ChargerConnected;

    /**
     * Receives battery broadcasts while registered; it is registered in the constructor, dropped
     * in doPause while paused and again in shuttingDown.
     */
    private BroadcastReceiver m_BatteryLevelReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent) 
        {
            // A broadcast without a level extra reads as 0.
            m_BatteryLevel = intent.getIntExtra("level", 0);
            
            // Only a change in charger state reaches the native side; for example plugged going
            // from 0 to 2 flips false to true and fires once, and later broadcasts that still
            // report 2 fire nothing.
            boolean old = m_ChargerConnected;
            m_ChargerConnected = intent.getIntExtra("plugged", 0) != 0;
            if (old != m_ChargerConnected)
            	chargerStateChanged(m_ChargerConnected);
        }
    };

    /**
     * A non-null sensor field doubles as the started flag: doPause uses it to decide which
     * listeners to unregister and register again.
     */
    private Sensor          m_Accelerometer;
    private Sensor          m_Compass;
    private Sensor          m_Orientation;

    private SensorManager   m_SensorManager;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this object; both view-creation Runnables run there.
     */
    private Handler         m_Handler = new Handler();

    /**
     * onResume only wakes a paused native thread while this is true.
     */
    private boolean         m_HasFocus = false;

    /**
     * Whether the view is in GL mode; glInit and glTerm toggle it, and the resume path in doPause
     * reloads it from the view's glInit result.
     */
    private boolean         m_UseGL = false;

    /**
     * Root directory handed to runNative as the native file root; the constructor makes sure it
     * exists.
     */
    private File            m_FileRoot;
    private String          m_UAString;
    private String          m_URL;

    /**
     * Requested orientation captured at construction, restored by doFixOrientation when no fixed
     * orientation (1 or 2) is asked for.
     */
    private int             m_OrigScreenOrientation;
    private int             m_FixScreenOrientation;
    private boolean         m_IgnoreResizeWhilePaused;

    /**
     * Both location fields are null while updates are off; locationStart and locationStop use
     * locationManager as the on/off flag.
     */
    private AirplayLocationListener locationListener;
    private LocationManager locationManager;

    /**
     * Defaults of 5000 ms and 2 metres, overridden from config in locationStart.
     */
    private int m_LocationUpdateInterval = 5000;
    private int m_LocationUpdateDistance  = 2;

    /**
     * Set by onPause on the UI side and cleared by onResume or shuttingDown; the native thread
     * polls it in deviceYield and acts on it in doPause.
     */
    private Boolean         m_PauseRequested = false;
    /**
     * Set by the native thread once doPause has taken up the request, cleared only after
     * everything has been restored.
     */
    private Boolean         m_Paused = false;
    /**
     * Monitor onPause waits on until doPause or shuttingDown notifies it.
     */
    private Object          m_PauseRequestedXX = new Object();
    /**
     * Held by onPause across its whole wait, so the view re-init in doPause cannot run while a
     * pause handshake is still open.
     */
    private Object          m_ResumeRequestedXX = new Object();
    /**
     * deviceYield sleeps on this so deviceUnYield can end the sleep early.
     */
    private Object          m_YieldXX = new Object();

    /**
     * Current view; its object is also the monitor for waitForView, setView and getInstance, so a
     * view swap and a surface wait never overlap.
     */
    private AirplayView     m_View;

    /**
     * True from the point run signals startup until shuttingDown; guards key forwarding and
     * chooses between the two paths of onPause.
     */
    private Boolean         m_Started = false;
    /**
     * Once set it is never cleared, so later pause requests are ignored and waitForStartup returns
     * false.
     */
    private Boolean         m_Terminating = false;
    /**
     * Monitor for startup: run notifies all waiters in waitForStartup once m_Started is set.
     */
    private Object          m_StartedXX = new Object();
    /**
     * doPause blocks on this until onResume wakes it; onResume then waits here in turn until
     * onDoneResume notifies.
     */
    private Object          m_ResumeXX = new Object();

    /**
     * Static onTouchEvent(AirplayThread, MotionEvent) of the MultiTouch class, found by reflection
     * on ECLAIR or later; null selects the single-pointer path in onTouchEvent.
     */
    private Method      m_TouchEvent = null;
    /**
     * Milliseconds onTouchEvent sleeps after handing on each touch when no web view is shown; 0
     * means no sleep.
     */
    public Integer      m_onTouchWait = new Integer(0);
    
    private boolean     m_TouchMulti = false;

    /**
     * Display method looked up once by getOrientation and reused on later calls.
     */
    private Method      m_getRotation;
    /**
     * Non-null only while recording; doPause stops it and starts it again on resume.
     */
    private SoundRecord m_SoundRecord;
    private SoundPlayer m_SoundPlayer;
    /**
     * Non-null only while registered for incoming SMS broadcasts.
     */
    private AirplaySMSReceiver m_AirplaySMSReceiver;

    /**
     * Field identifiers used by the contacts methods; 5 to 7 form one range that the phone
     * branches test with >= and <=.
     */
    public final int S3E_CONTACTS_FIELD_DISPLAY_NAME = 0;
    public final int S3E_CONTACTS_FIELD_HOME_PHONE = 5;
    public final int S3E_CONTACTS_FIELD_MOBILE_PHONE = 6;
    public final int S3E_CONTACTS_FIELD_WORK_PHONE = 7;
    public final int S3E_CONTACTS_FIELD_EMAIL_ADDR = 8;
    public final int S3E_CONTACTS_FIELD_ADDRESS = 10;

    /**
     * Runs on the Handler's thread and asks the activity to build a view for the current m_UseGL,
     * then notifies the native thread waiting in glInit or glTerm. The waiter holds this monitor
     * from before the post until wait releases it, so the notify cannot slip in before the wait
     * begins.
     */
    private final Runnable  m_CreateView = new Runnable()
    {
        public void run()
        {
            m_Airplay.createView(m_UseGL);
            synchronized(m_CreateView)
            {
                m_CreateView.notify();
            }
        }
    };

    /**
     * Builds a JavaScript-enabled WebView, loads m_URL and makes it the content view. It does not
     * notify; the thread waiting in createWebView is released only when onKeyEvent sees BACK.
     */
    private final Runnable  m_CreateWebView = new Runnable()
    {
        public void run()
        {
            m_WebView = new WebView(m_Airplay);

            WebView.enablePlatformNotifications();
            m_WebView.getSettings().setBuiltInZoomControls(true);
            m_WebView.getSettings().setJavaScriptEnabled(true);

            // The user agent is replaced only when one was given; null keeps the WebView's
            // default.
            if (m_UAString != null)
                m_WebView.getSettings().setUserAgentString(m_UAString);

            m_WebView.setWebViewClient(new AirplayWebViewClient());
            m_WebView.loadUrl(m_URL);
            m_Airplay.setContentView(m_WebView);
        }
    };

    /**
     * Keeps every link inside the same WebView by loading it there and returning true, instead of
     * letting the system open it elsewhere.
     */
    private class AirplayWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url); 
            return true;
        }
    }

    /**
     * Forwards each non-null fix to the native side; provider and status callbacks are
     * deliberately ignored.
     */
    class AirplayLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            if (location != null)
            {
                locationUpdate(
                    location.getTime(),
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    location.getAccuracy());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    /**
     * runNative blocks for the whole life of the native application; the rest carry input, sensor
     * and lifecycle events into it.
     */
    private native void runNative(String cardRoot, String packageName);
    private native boolean onKeyEventNative(int keycode, int unicodeChar, int metaState);
    public native void onMotionEvent(int pointerID, int phase, int x, int y);
    private native void initNative();
    private native void loaderLock();
    private native void loaderUnlock();
    private native void onAccelNative(float x, float y, float z);
    private native void onCompassNative(int stream, float x, float y, float z);
    private native void setViewNative(AirplayView view);
    private native void onPauseNative();
    private native void shutdownNative();

    private native void locationUpdate(
        long   time,
        double Lat,
        double Long,
        double Alt,
        float  Accuracy);
	
    native void suspendAppThreads();
    native void resumeAppThreads();
    
    private native void chargerStateChanged(boolean connected);

    /**
     * The flag tells the native side whether the stop happened on this thread itself.
     */
    private native void audioStoppedNotify(boolean nested);

    
    /**
     * Private so only getInstance constructs it. The battery receiver is registered at once so the
     * first broadcast fills the cached level, and initNative runs last, after every field used
     * here has been set.
     */
    private AirplayThread(AirplayActivity activity, AssetManager assets, File cardRoot)
    {
        m_Assets = assets;
        m_Airplay = activity;
        m_OrigScreenOrientation = activity.getRequestedOrientation();
        m_FixScreenOrientation = m_OrigScreenOrientation;
        m_FileRoot = cardRoot;

        m_SoundPlayer = new SoundPlayer();

        m_Airplay.registerReceiver(m_BatteryLevelReceiver,
                                   new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        m_SensorManager = (SensorManager) m_Airplay.getSystemService(Context.SENSOR_SERVICE);

        // make sure the file root exists by creating and removing a placeholder directory in it
        try {
            // mkdirs creates every missing parent along with the placeholder, so deleting only the
            // placeholder leaves m_FileRoot in place; a failure is only logged and construction
            // carries on.
            File temp = new File (m_FileRoot, "makeramdirectory.txt");
            temp.mkdirs();
            temp.delete();
        } catch (Exception e) {
            Log.e("ERROR", "Error creating directory: " + e.getMessage());
        }
             
        // Build.VERSION.SDK is a string and must be parsed before comparing. Loading MultiTouch by
        // name keeps this class from linking to it directly on older SDK levels; any failure
        // leaves m_TouchEvent null and the single-pointer path in use.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
        {
	    	try
	    	{
		        Class<?> touchJava5 = Class.forName("com.cytelor.airplay.MultiTouch");
		        m_TouchEvent = touchJava5.getMethod(
		            "onTouchEvent",
		            new Class[] { AirplayThread.class, MotionEvent.class });
	    	}
	    	catch (Exception e)
	    	{
	    		m_TouchEvent = null;
	    		Log.e("AirplayThread", "Exception:" + e.toString());
	    	}
        }
        
        initNative();
    }

    /**
     * The one place m_AudioState changes, so every transition passes through here.
     */
    private void audioChangeState(AudioState a)
    {       
        m_AudioState = a;
    }

    /**
     * Skipped without a player or in Error; for example a volume of 75 becomes 0.75 on both
     * channels.
     */
    private void audioSetVolumeInternal()
    {
        if (m_MediaPlayer != null && m_AudioState != AudioState.Error)
        {
            float vol = m_AudioVolume / 100.0f;
            m_MediaPlayer.setVolume(vol, vol);
        }
    }

    /**
     * True when audio stops from code running on this thread, false when the stop comes from any
     * other thread.
     */
    private void audioStopped()
    {
        audioStoppedNotify(Thread.currentThread() == this);
    }

    /**
     * Position in milliseconds, or 0 when there is no player or it is in Error.
     */
    public int audioGetPosition()
    {
        if (m_MediaPlayer == null || m_AudioState == AudioState.Error)
            return 0;

        return m_MediaPlayer.getCurrentPosition();
    }

    /**
     * Started maps to 1, Paused to 2 and Error to 3; every other state, including Prepared and
     * PlaybackCompleted, reports 0.
     */
    public int audioGetStatus()
    {
        int rc = 0;     // None

        switch (m_AudioState)
        {
            case Started:
                rc = 1;
                break;
            case Paused:
                rc = 2;
                break;
            case Error:
                rc = 3;
                break;
            default:
                break;
        }
        return rc;
    }

    public boolean audioIsPlaying()
    {
        if (m_MediaPlayer == null || m_AudioState != AudioState.Started)
            return false;

        return true;
    }

    /**
     * Only valid from Started; returns 0 on success and -1 otherwise, and an IllegalStateException
     * leaves the tracked state unchanged.
     */
    public int audioPause()
    {
        int rc = -1;
        if (m_AudioState != AudioState.Started)
            return rc;

        if (m_MediaPlayer != null)
        {
            try
            {
                m_MediaPlayer.pause();
                audioChangeState(AudioState.Paused);
                return 0;
            }
            catch (IllegalStateException e) {}
        }
        return rc;
    }

    /**
     * Stops whatever plays, then reuses one lazily created player for every call. Returns 0 once
     * started, -1 when the name exists neither as a file nor as an asset, and -2 for any other I/O
     * failure or a refused start.
     */
    public int audioPlay(String name, int repeats)
    {
        audioStop();

        if (m_MediaPlayer == null)
        {
            m_MediaPlayer = new MediaPlayer();
            m_MediaPlayer.setOnErrorListener(this);
            m_MediaPlayer.setOnCompletionListener(this);
        }

        try
        {
            // reset returns the player to Idle from any state, including Error and Stopped, which
            // setDataSource requires.
            m_MediaPlayer.reset();
            audioChangeState(AudioState.Idle);
            try
            {
                // A filesystem path is tried first; only FileNotFoundException falls back to the
                // asset of the same name.
                FileInputStream fd = new FileInputStream(name);
                m_MediaPlayer.setDataSource(fd.getFD());
                fd.close();
            }
            catch (FileNotFoundException e) 
            {
                // If the asset lookup also fails with FileNotFoundException, the outer catch turns
                // it into -1.
                AssetFileDescriptor testFd = m_Assets.openFd(name);
                m_MediaPlayer.setDataSource(testFd.getFileDescriptor(), testFd.getStartOffset(), testFd.getLength());
                testFd.close();
            }
            audioChangeState(AudioState.Initialized);
            m_MediaPlayer.prepare();
            audioChangeState(AudioState.Prepared);
        }
        catch (FileNotFoundException e)
        {
            return -1;
        }
        catch (IOException e)
        {
            return -2;
        }

        audioSetVolumeInternal();
        m_AudioPlayRepeats = repeats;
        // Repeats 0 loops forever, so the player never completes and the onCompletion countdown is
        // never used.
        m_MediaPlayer.setLooping(m_AudioPlayRepeats == 0);
        try
        {
        	m_MediaPlayer.start();
        }
        catch(IllegalStateException e)
        {
           e.printStackTrace();
           return -2;
        }
        audioChangeState(AudioState.Started);
        return 0;
    }    

    /**
     * Only valid from Paused; returns 0 on success and -1 otherwise, keeping the tracked state on
     * failure.
     */
    public int audioResume()
    {
        int rc = -1;
        if (m_AudioState != AudioState.Paused)
            return rc;

        if (m_MediaPlayer != null)
        {
            try
            {
                m_MediaPlayer.start();
                audioChangeState(AudioState.Started);
                return 0;
            }
            catch (IllegalStateException e) {}
        }
        return rc;
    }

    /**
     * The value is stored even without a player, so audioPlay applies it later.
     */
    public void audioSetVolume(int volume)
    {
        m_AudioVolume = volume;
        audioSetVolumeInternal();
    }

    /**
     * Counts plays down; for example repeats 3 restarts after the first and second completions and
     * stops after the third, when the count reaches 0.
     */
    public void onCompletion(MediaPlayer mp)
    {
    	m_AudioPlayRepeats--;
    	if (m_AudioPlayRepeats == 0)
    	{
    		audioChangeState(AudioState.PlaybackCompleted);
    		audioStop();
    	}
    	else
    	{
    	    try
            {
    		    m_MediaPlayer.start();
            }
            catch(IllegalStateException e)
            {
               e.printStackTrace();
               return;
            }
    		audioChangeState(AudioState.Started);
    	}
    }

    /**
     * Acts only when something was playing, paused or just completed, so only real stops reach the
     * native side. reset still runs when stop throws, so the player always ends in Idle, ready for
     * the next audioPlay.
     */
    public void audioStop()
    {
        if (m_MediaPlayer != null &&
            (m_AudioState == AudioState.Started || m_AudioState == AudioState.Paused ||
             m_AudioState == AudioState.PlaybackCompleted))
        {
            try
            {
                m_MediaPlayer.stop();           
                audioChangeState(AudioState.Stopped);
            }
            catch (IllegalStateException e) {}
            m_MediaPlayer.reset();
            audioChangeState(AudioState.Idle);
            audioStopped();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion; the player is reset to Idle and the native side is told audio stopped.
     */
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        audioChangeState(AudioState.Error);
        m_MediaPlayer.reset();
        audioChangeState(AudioState.Idle);
        audioStopped();
        return true;
    }

    /**
     * Repeated calls do nothing while the sensor is registered; readings arrive at game rate
     * through onSensorChanged.
     */
    public void accelStart()
    {
        if (m_Accelerometer == null)
        {
            m_Accelerometer = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            m_SensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Clearing the field also keeps doPause from registering the sensor again on resume.
     */
    public void accelStop()
    {
        if (m_Accelerometer != null)
        {
            m_SensorManager.unregisterListener(this, m_Accelerometer);
            m_Accelerometer = null;
        }
    }

    public boolean chargerIsConnected()
    {
        return m_ChargerConnected;
    }

    /**
     * The native thread's only point where a pending pause is taken up: with a request set,
     * doPause blocks here until resume. Otherwise ms 0 returns at once and a negative ms becomes
     * wait(0), which sleeps until deviceUnYield notifies; for example -1 waits indefinitely.
     */
    private void deviceYield(int ms)
    {
        if (m_PauseRequested)
            doPause();
        else if (ms != 0)
        {
            if (ms < 0)
                ms = 0;
            synchronized(m_YieldXX)
            {
                try
                {
                    m_YieldXX.wait(ms);
                }
                catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Ends a sleep in deviceYield early; it has no effect if no thread is waiting.
     */
    private void deviceUnYield()
    {
        synchronized(m_YieldXX)
        {
            m_YieldXX.notify();
        }
    }

    /**
     * Returns null when the clipboard holds no text.
     */
    public String clipboardGet()
    {
        ClipboardManager clipboard = (ClipboardManager) m_Airplay.getSystemService(android.app.Activity.CLIPBOARD_SERVICE);
        return clipboard.hasText() ? clipboard.getText().toString() : null;
    }

    public void clipboardSet(String text)
    {
        ClipboardManager clipboard = (ClipboardManager) m_Airplay.getSystemService(android.app.Activity.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    /**
     * Registers both the magnetic and the orientation sensor; only m_Compass serves as the started
     * flag, and it covers both.
     */
    public void compassStart()
    {
        if (m_Compass == null)
        {
            m_Compass = m_SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            m_Orientation = m_SensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            m_SensorManager.registerListener(this, m_Orientation, SensorManager.SENSOR_DELAY_GAME);
            m_SensorManager.registerListener(this, m_Compass, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void compassStop()
    {
        if (m_Compass != null)
        {
            m_SensorManager.unregisterListener(this, m_Compass);
            m_SensorManager.unregisterListener(this, m_Orientation);
            m_Compass = null;
        }
    }

    /**
     * Releases the native loader lock, posts the web view creation and blocks on m_CreateWebView
     * until onKeyEvent handles BACK and notifies it, then takes the lock again, so this call lasts
     * as long as the web view is shown.
     */
    public void createWebView(String URL, String UAString)
    {
        m_URL = URL;
        m_UAString = UAString;

        loaderUnlock();
        synchronized(m_CreateWebView)
        {
            m_Handler.post(m_CreateWebView);
            try
            {
                m_CreateWebView.wait();
            }
            catch (InterruptedException e) {}
        }
        loaderLock();
    }

    public int getBatteryLevel()
    {
        return m_BatteryLevel;
    }
    
    public String getDeviceIMSI()
    {
        // Asks the telephony service directly on each call, so nothing is cached.
        TelephonyManager telephonyManager = (TelephonyManager)m_Airplay.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSubscriberId();
    }

    public String getDeviceId()
    {
        return MethodInvoker.getDeviceId();
    }

    public String getDeviceModel()
    {
        return Build.MODEL;
    }

    public String getDeviceNumber()
    {
        TelephonyManager telephonyManager = (TelephonyManager)m_Airplay.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    /**
     * Returns the ConnectivityManager type of the active network, or -1 when none is connected.
     */
    public int getNetworkType()
    {
        ConnectivityManager conn = 
          (ConnectivityManager)m_Airplay.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected()) ? networkInfo.getType() : -1;
    }

    /**
     * Prefers Display.getRotation and falls back to getOrientation when the Display lacks it;
     * whichever is found is cached. Any exception from the invocation leaves the result at 0.
     */
    public int getOrientation()
    {        
        WindowManager w = (WindowManager)m_Airplay.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        
        if (m_getRotation == null)
        {
            Class<? extends Display> displayClass = d.getClass();
            try
            {
                m_getRotation = displayClass.getMethod("getRotation");
            }
            catch (NoSuchMethodException f)
            {
                try
                {
                    m_getRotation = displayClass.getMethod("getOrientation");
                }
                catch (NoSuchMethodException e) {}
            }
        }
        
        int ort = 0;
        try
        {
            ort = (Integer) MethodInvoker.invoke(m_getRotation, d, new Object[0]);
        }
        catch (Exception e) {}
        
        return ort;        
    }

    /**
     * True for any ringer mode other than normal, such as silent or vibrate.
     */
    public boolean getSilentMode()
    {
        AudioManager audio = (AudioManager) m_Airplay.getSystemService(Context.AUDIO_SERVICE);
        return audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * hasSystemFeature is called through reflection, so any failure to find or call it answers
     * false.
     */
    public boolean hasMultitouch()
    {
        PackageManager manager = m_Airplay.getPackageManager();
        boolean hasSysFeature = false;
        try
        {            
            Method hasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", String.class);
            hasSysFeature = (Boolean) MethodInvoker.invoke(hasSystemFeature, manager, new Object[] { PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH });
        }
        catch (Exception e) 
        {}
        return hasSysFeature;
    }

    /**
     * Returns true once the intent is handed to startActivity, and false when no activity can
     * handle it.
     */
    public boolean launchBrowser(String url)
    {
        boolean rc = false;
        try
        {
             Uri uri = Uri.parse(url);
             Intent i = new Intent();
             i.setData(uri);

             // vfstore URLs are opened without an explicit action
             if (!url.startsWith("vfstore"))
                 i.setAction(Intent.ACTION_VIEW);

             i.addFlags(
                     Intent.FLAG_ACTIVITY_NEW_TASK |
                     Intent.FLAG_ACTIVITY_CLEAR_TOP |
                     Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

             m_Airplay.startActivity(i);
             rc = true;
        }
        catch(ActivityNotFoundException ex)
        {
             Log.e("ERROR", "ERROR OSExec(url):" + ex.toString());
        }
        return rc;
    }

    
    /**
     * Returns false if updates are already running. Each config value replaces the default only
     * when s3eConfigGetInt returns 0, and the buffers start at the defaults. The last known fix,
     * from GPS or else the network provider, goes to the native side at once so it has a position
     * before the first update.
     */
    public boolean locationStart()
    {
        if (locationManager != null)
            return false;

        Context c = m_Airplay;
        locationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new AirplayLocationListener(); // the location listener

        int[] updateIntervalBuffer = new int[]{5000};
        int[] updateDistanceBuffer = new int[]{2};
        if (AirplayAPI.s3eConfigGetInt("s3e", "LocationUpdateInterval", updateIntervalBuffer) == 0)
            m_LocationUpdateInterval = updateIntervalBuffer[0];

        if (AirplayAPI.s3eConfigGetInt("s3e", "LocationUpdateDistance", updateDistanceBuffer) == 0)
            m_LocationUpdateDistance = updateDistanceBuffer[0];

        // request location from GPS
		locationManager.requestLocationUpdates(
			LocationManager.GPS_PROVIDER,  // provider to use
			m_LocationUpdateInterval,  // time in ms (5000)
			m_LocationUpdateDistance,  // distance in metres (2)
			locationListener,
			Looper.getMainLooper());    // update location on main looper

		// initialise GPS with last known location
		Location curloc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (curloc == null)
    		curloc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (curloc != null)
        {
        	locationUpdate(
        		curloc.getTime(),
        		curloc.getLatitude(),
         		curloc.getLongitude(),
         		curloc.getAltitude(),
          		curloc.getAccuracy());
        }
        return true;
    }

    /**
     * Returns false if updates were not running; otherwise removes the listener and clears both
     * fields so locationStart can run again.
     */
    public boolean locationStop()
    {
        if (locationManager == null)
            return false;
        locationManager.removeUpdates(locationListener);        
        locationListener = null;
        locationManager = null;
        return true;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * shuttingDown(true) calls shutdownNative and wakes any thread blocked in onPause, then
     * interrupt and join make this return only after run has finished.
     */
    public void onDestroy()
    {
        shuttingDown(true);
        interrupt();
        try
        {
            join();
        }
        catch (InterruptedException e)
        {
            Log.e("AirplayThread", "interrupt while joining AirplayThread");
        }
    }

    /**
     * After onResume wakes doPause it waits on m_ResumeXX, and this notify is what releases it.
     */
    public void onDoneResume()
    {
        synchronized (m_ResumeXX)
        {
            m_ResumeXX.notify();
        }
    }

    /**
     * Ignored while text input or an error display is running on the view. Losing focus always
     * pauses, but gaining it resumes only if the activity itself is not paused.
     */
    public void onFocusChanged(boolean focus)
    {
        m_HasFocus = focus;
        if (!m_View.m_InputTextRunning && !m_View.m_ErrorRunning && (focus == false || m_Airplay.m_ActivityPaused == false))
        {
            if (focus)
                onResume();
            else
                onPause();
        }
    }

    /**
     * While a web view is shown, BACK down restores the original layout and releases the thread
     * waiting in createWebView; other keys are not consumed. Without a web view, keys reach the
     * native side only after startup.
     */
    public boolean onKeyEvent(int keyCode,int action, KeyEvent event)
    {
        boolean rc = false;

        if (m_WebView != null)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN)
            {
                m_Airplay.setContentView((View) m_Airplay.m_FrameLayout.getParent());
                m_WebView = null;

                synchronized (m_CreateWebView)
                {
                    m_CreateWebView.notify();
                }
                rc = true;
            }
        }
        else if (m_Started)
        {
        
        	int uCode = event.getUnicodeChar();
            rc = onKeyEventNative(keyCode, uCode, action);
        }
        return rc;
    }

    /**
     * Runs on the UI side and does nothing during shutdown. Before startup it only sets the
     * request, so the native thread pauses at its first deviceYield; otherwise it sets the request
     * and blocks until doPause or shuttingDown notifies. A request already pending, or a pause in
     * progress, returns at once.
     */
    public void onPause()
    {
    	
        if (m_Terminating)
            return;

        if (!m_Started)
        {
            m_PauseRequested = true;
            return;
        }

        synchronized (m_PauseRequestedXX)
        {
            if (m_Paused || m_PauseRequested)
                return;

            synchronized (m_ResumeRequestedXX)
            {
                m_PauseRequested = true;
                try
                {
                    m_PauseRequestedXX.wait();
                }
                catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Runs on the native thread from deviceYield. It first marks the pause and wakes onPause, then
     * releases audio, video, sound, recording, the battery receiver, sensors and GL, blocks until
     * resumed, and finally restores them in roughly reverse order.
     */
    private void doPause()
    {
        synchronized (m_PauseRequestedXX)
        {
            if (!m_PauseRequested)
                return;
            m_Paused = true;
            m_PauseRequestedXX.notify();

            onPauseNative();
        }

        // remember whether audio was already paused so it is not resumed later
        boolean audioPaused = false;
        // Audio the application had already paused stays paused after resume; only audio paused
        // here is resumed.
        if (m_AudioState == AudioState.Paused)
            audioPaused = true;
        if (!audioPaused)
            audioPause();

        // remember whether video was already paused so it is not resumed later
        boolean videoPaused = false;
        // Video is handled the same way: only video paused here is resumed.
        if (m_View.videoGetStatus() == AirplayView.VIDEO_PAUSED)
            videoPaused = true;
        if (!videoPaused)
            m_View.videoPause();
        
        m_SoundPlayer.pause();
        
        if (m_SoundRecord != null)
        	m_SoundRecord.stop();

        m_Airplay.unregisterReceiver(m_BatteryLevelReceiver);

        if (m_Accelerometer != null)
            m_SensorManager.unregisterListener(this, m_Accelerometer);

        if (m_Compass != null)
        {
            m_SensorManager.unregisterListener(this, m_Compass);
            m_SensorManager.unregisterListener(this, m_Orientation);
        }
        // kill OpenGL context
        m_View.glTerm();
        // block until resumed
        synchronized (m_ResumeXX)
        {
            // If onResume has already cleared the request, waiting here would miss its notify, so
            // the wait is skipped.
            if (m_PauseRequested)
            {
                try
                {
                    m_ResumeXX.wait();
                }
                catch (InterruptedException e) {}
            }
        }
        
        // Blocks until any onPause still inside its handshake has returned before the view is
        // rebuilt.
        synchronized (m_ResumeRequestedXX)
        {
            waitForView();
            // Whether GL came back is taken from the view's glInit result.
            m_UseGL = m_View.glInit(0);
        }

        if (m_Accelerometer != null)
            m_SensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_GAME);

        if (m_Compass != null)
        {
            m_SensorManager.registerListener(this, m_Orientation, SensorManager.SENSOR_DELAY_GAME);
            m_SensorManager.registerListener(this, m_Compass, SensorManager.SENSOR_DELAY_GAME);
        }

        // Registering again brings a fresh battery broadcast, which refreshes the cached level and
        // charger state.
        m_Airplay.registerReceiver(m_BatteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        m_SoundPlayer.resume();

        if (!audioPaused)
            audioResume();

        if (!videoPaused)
            m_View.videoResume();
        
        if (m_SoundRecord != null)
        	m_SoundRecord.start(0xFFFFFFFF);
        
        // Cleared last, so skipSurfaceChange and glInit still see the thread as paused while
        // everything is being restored.
        synchronized (m_PauseRequestedXX)
        {
            m_Paused = false;
        }
    }

    /**
     * Clears any pending request, so a pause the native thread never reached is simply cancelled.
     * Only when the thread is actually paused and the window has focus does it wake doPause, then
     * wait for onDoneResume.
     */
    public void onResume()
    {
        synchronized (m_PauseRequestedXX)
        {
            m_PauseRequested = false;
            if (!m_Paused)
                return;
        }

        synchronized (m_ResumeXX)
        {
            if (m_HasFocus)
            {
                m_ResumeXX.notify();
                try
                {
                    m_ResumeXX.wait();
                }
                catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Stream 0 carries magnetic field readings and stream 1 orientation readings to the same
     * native call.
     */
    public void onSensorChanged(SensorEvent event)
    {
    	int type = event.sensor.getType();
    	
        if (type == Sensor.TYPE_ACCELEROMETER)
            onAccelNative(event.values[0], event.values[1], event.values[2]);

        else if (type == Sensor.TYPE_MAGNETIC_FIELD)
            onCompassNative(0, event.values[0], event.values[1], event.values[2]);

        else if (type == Sensor.TYPE_ORIENTATION)
            onCompassNative(1, event.values[0], event.values[1], event.values[2]);
    }

    /**
     * A shown web view takes every event. Otherwise events go to the reflected multi-touch
     * handler, or through the single-pointer mapping, then the calling thread sleeps for
     * m_onTouchWait milliseconds if it is above 0, and the event counts as consumed.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
    	
    	boolean rc = false;

        if (m_WebView != null)
            rc = m_WebView.onTouchEvent(event);
        else
        {
        	if (m_TouchEvent != null)
	        	try
				{
					MethodInvoker.invoke(m_TouchEvent, null, new Object[] { this, event });
				}
				catch (Exception e)
				{
					Log.e("AirplayThread", "Exception:" + e.toString());
				}
			else
            {
                // The single-pointer path always reports pointer ID 0.
                int touchID = 0;
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Remap actions to pointer phases
                int action = event.getAction();
                int phase = 0;
                switch (action)
                {
                case MotionEvent.ACTION_DOWN:
                    // Touch press
                    phase = 1;
                    break;

                case MotionEvent.ACTION_UP:
                    // Touch release
                    phase = 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Touch move
                    phase = 3;
                    break;
                }

                // The offset of 3 yields native phases: DOWN 1 becomes 4, UP 2 becomes 5, MOVE 3
                // becomes 6, and any other action, such as CANCEL, stays 0 and becomes 3.
                phase += 3;
                onMotionEvent(touchID, phase, x, y);
            }

            if (m_onTouchWait.intValue() > 0)
            {
                synchronized (m_onTouchWait)
                {
	                try
	                {
	                    m_onTouchWait.wait(m_onTouchWait.intValue());
	                }
	                catch (InterruptedException e) {}
                }
            }

            rc = true;
        }
        return rc;        
    }

    /**
     * The wait is held as a new Integer object each time, and onTouchEvent reads its value on
     * every event.
     */
    private void touchSetWait(int ms)
    {
        m_onTouchWait = new Integer(ms);
    }

    /**
     * 1 requests portrait, 2 landscape, and any other value restores the orientation captured at
     * construction.
     */
    private void doFixOrientation()
    {
        if (m_FixScreenOrientation == 1)
            m_Airplay.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (m_FixScreenOrientation == 2)
            m_Airplay.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            m_Airplay.setRequestedOrientation(m_OrigScreenOrientation);
    }

    /**
     * The config flag can only turn ignoring on; nothing shown here turns it off again.
     */
    private void fixOrientation(int ort)
    {
        m_FixScreenOrientation = ort;

        if (AirplayAPI.s3eConfigGet("AndroidIgnoreResizeWhilePaused", 0) != 0)
            m_IgnoreResizeWhilePaused = true;

        doFixOrientation();
    }

    /**
     * For example, with ignoring on and orientation fixed to 2, a change while paused returns true
     * and marks a skip; the first change after resume also returns true and clears the mark; later
     * changes return false.
     */
    public boolean skipSurfaceChange()
    {
        if (m_IgnoreResizeWhilePaused)
        {
            if (m_Paused && m_FixScreenOrientation != 0)
            {
                m_SkipNextChange = true;
                return true;
            }
            else if (!m_Paused && m_SkipNextChange)
            {
                m_SkipNextChange = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Wakes any thread blocked on the old view's monitor before replacing it, then reapplies the
     * fixed orientation and hands the new view to the native side.
     */
    public void setView(AirplayView view)
    {
        if (m_View != null)
        {
            synchronized(m_View)
            {
                if (m_View != null)
                    m_View.notify();
            }
        }
        m_View = view;
        doFixOrientation();
        setViewNative(m_View);
    }
    
    /**
     * Returns null unless external storage is mounted.
     */
    private String getCardRoot()
    {
        String ext = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File f = Environment.getExternalStorageDirectory();
            ext = f.getAbsolutePath();
        }
        return ext;
    }

    /**
     * Startup is signalled only once a surface exists, so waitForStartup callers never see a
     * started thread without a view. When runNative returns, shutdown follows on this thread.
     */
    public void run()
    {
        waitForView();

        synchronized(m_StartedXX)
        {
            m_Started = true;
            m_StartedXX.notifyAll();
        }
        runNative(m_FileRoot.getAbsolutePath(), m_Airplay.getPackageResourcePath());
        shuttingDown(false);
    }
    
    /**
     * Clears the singleton so a later getInstance builds a new thread. waiting is true when called
     * from onDestroy, which alone asks the native side to shut down. The onPause waiter is woken
     * so the UI side cannot stay blocked, and an activity not already finishing is cleaned up and
     * finished.
     */
    private void shuttingDown(boolean waiting)
    {
        synchronized(m_StartedXX)
        {
            m_Started = false;
            g_Singleton = null;
        }

        m_Terminating = true;
        m_PauseRequested = false;

        if (waiting)
            shutdownNative();

        synchronized(m_PauseRequestedXX)
        {
            m_PauseRequestedXX.notify();
        }

        if (!m_Airplay.isFinishing())
        {
            m_Airplay.unregisterReceiver(m_BatteryLevelReceiver);
            smsStop();
            m_Airplay.finish();
        }
    }
    
    /**
     * Returns false only when shutdown began before startup; otherwise blocks until run signals.
     */
    public boolean waitForStartup()
    {
        if (m_Started)
            return true;

        if (m_Terminating)
            return false;

        synchronized(m_StartedXX)
        {
            if (!m_Started)
            {
                try
                {
                    m_StartedXX.wait();
                }
                catch(InterruptedException e) {}
            }
        }
        return true;
    }

    /**
     * Loops until the view reports a surface or shutdown starts, taking m_View fresh on each pass
     * so a view swapped in by setView is picked up; the native side is always given the final
     * view.
     */
    private void waitForView()
    {
        for (;;)
        {
            synchronized(m_View)
            {
                if (m_Terminating || m_View.waitForSurface())
                {
                    setViewNative(m_View);
                    return;
                }
            }
        }
    }

	/**
	 * Returns the result of starting a new recorder, or 0 when one is already recording.
	 */
	public int recordStart(int sampleRate)
	{
        if (m_SoundRecord == null)
        {
			m_SoundRecord = new SoundRecord();
	        return m_SoundRecord.start(sampleRate);
        }
        return 0; 
    }

	/**
	 * Returns 1 when nothing was recording, otherwise the recorder's stop result.
	 */
	public int recordStop()
	{
        int rc = 1;
        if (m_SoundRecord != null)
        {
        	rc = m_SoundRecord.stop();
        	m_SoundRecord = null;
        }
        return rc;
    }

    /**
     * The remaining sound methods pass straight through to the single player made in the
     * constructor.
     */
    public int soundInit(boolean forRecord, int flags)
    {
    	return m_SoundPlayer.init(forRecord, flags);
    }
    
    public void soundSetVolume(int volume)
    {
    	m_SoundPlayer.setVolume(volume);
    }
    
    public void soundStart()
    {
    	m_SoundPlayer.start();
    }
    
    public void soundStop()
    {
    	m_SoundPlayer.stop();
    }

    /**
     * Returns false if already registered or on SDK level 3 or below; only a successful
     * registration returns true.
     */
    public boolean smsStart()
    {
    	boolean rc = false;

    	if (m_AirplaySMSReceiver != null)
    		return rc;

    	int androidVer = Integer.parseInt(Build.VERSION.SDK);

    	// only allow on SDK level 4 and above
    	if (androidVer > Build.VERSION_CODES.CUPCAKE)
        {
            m_AirplaySMSReceiver = new AirplaySMSReceiver();
            m_Airplay.registerReceiver(m_AirplaySMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

            rc = true;
        }
        return rc;
   }

    public void smsStop()
    {
        if (m_AirplaySMSReceiver != null)
        {
        	m_Airplay.unregisterReceiver(m_AirplaySMSReceiver);
            m_AirplaySMSReceiver = null;
        }
    }


	/**
	 * Does nothing if GL is already on. While running, it releases the loader lock, has the
	 * activity rebuild the view in GL mode, waits for its surface and relocks; while paused or
	 * terminating only the flag is set before the view's GL init.
	 */
	private void glInit(int flags)
	{
		if (m_UseGL)
			return;
		m_UseGL = true;
		
		if (!m_Paused && !m_Terminating)
		{
		    loaderUnlock();
		    synchronized(m_CreateView)
		    {
		        m_Handler.post(m_CreateView);
		        try
		        {
		            m_CreateView.wait();
		        }
		        catch (InterruptedException e) {}
		    }
			
            waitForView();
	    	loaderLock();
		}
		m_View.glInit(flags);
	}
	
	/**
	 * A no-op unless GL is on.
	 */
	private void glReInit()
	{
	    if (m_UseGL)
	        m_View.glReInit();
	}
	
	/**
	 * The mirror of glInit: it ends GL, rebuilds the view without GL unless paused or terminating,
	 * and always waits for a surface before relocking.
	 */
	private void glTerm()
	{
	    if (m_UseGL)
	    {
	    	m_View.glTerm();
	    	m_UseGL = false;
	    	
	    	loaderUnlock();
		    if (!m_Paused && !m_Terminating)
		    {
			    synchronized(m_CreateView)
			    {
			        m_Handler.post(m_CreateView);
			        try
			        {
			            m_CreateView.wait();
			        }
			        catch (InterruptedException e) {}
			    }
		    }
		    
	        waitForView();
	        loaderLock();
	    }
	}
	
	
	// Variables for the Singleton method
	static   AirplayThread g_Singleton = null;
	
	/**
	 * The first call constructs the thread, attaches the view and starts it. Later calls swap in
	 * the new activity and view under the old view's monitor, so waitForView never sees a
	 * half-finished swap.
	 */
	public static AirplayThread getInstance(AirplayActivity activity, AssetManager assets, File cardRoot, AirplayView view)
	{
        if (g_Singleton == null)
        {
            g_Singleton = new AirplayThread(activity, assets, cardRoot);
            g_Singleton.setView(view);
            g_Singleton.start();
        }
        else
        {
        	synchronized(g_Singleton.m_View)
        	{
        		g_Singleton.m_Airplay = activity;
            	g_Singleton.setView(view);
        	}
        }
        return g_Singleton;
	}

	// contact ids cached by row index; -1 until looked up
    private int contactsMap[] = null;

    /**
     * Inserts an empty person and returns the new row id taken from the URI's last path segment,
     * or -1 if anything fails.
     */
    public int contactsCreate()
    {
    	int rc = -1;
        try
        {
            ContentValues values = new ContentValues();
            Uri personUri = m_Airplay.getContentResolver().insert(
            			Contacts.People.CONTENT_URI, 
            			values);
            String id = personUri.getLastPathSegment();
            rc = Integer.parseInt(id);
        }
        catch (Exception e) {}
        return rc;
    }

    public boolean contactsDelete(int id)
    {
    	boolean rc = false;
        try
        {
            ContentResolver cr = m_Airplay.getContentResolver();
            Uri deleteUri = ContentUris.withAppendedId(People.CONTENT_URI, id);
            int deleted = cr.delete(deleteUri, null, null);
            rc = deleted != 0;
        }
        catch(Exception e) {}
        return rc;
    }

    /**
     * Returns a managed cursor with one column holding the requested value, one row per stored
     * instance, or null for a field not handled here.
     */
    public Cursor contactsGetData(int id, int field)
    {
        Cursor phones = null;

        if (field == S3E_CONTACTS_FIELD_EMAIL_ADDR)
        {
            phones =
                m_Airplay.managedQuery(
                    ContactMethods.CONTENT_EMAIL_URI,
                    new String[] {ContactMethods.DATA},
                    ContactMethods.PERSON_ID + " = " + id,
                    null, 
                    null);
        }
        else if (field == S3E_CONTACTS_FIELD_ADDRESS)
        {
            phones =
                m_Airplay.managedQuery(
                    ContactMethods.CONTENT_URI,
                    new String[] {ContactMethods.DATA},
                    ContactMethods.PERSON_ID + " = " + id + " AND " + ContactMethods.KIND + " = " + Contacts.KIND_POSTAL,
                    null, 
                    null);
        }
        else if (field >= S3E_CONTACTS_FIELD_HOME_PHONE && field <= S3E_CONTACTS_FIELD_WORK_PHONE)
        {
            int type;
            // 6 selects mobile, 5 home and 7 work.
            if (field == S3E_CONTACTS_FIELD_MOBILE_PHONE)
                type = Contacts.Phones.TYPE_MOBILE;
            else if (field == S3E_CONTACTS_FIELD_HOME_PHONE)
                type = Contacts.Phones.TYPE_HOME;
            else
                type = Contacts.Phones.TYPE_WORK;
            phones = 
                m_Airplay.managedQuery(
                    Contacts.Phones.CONTENT_URI,
                    new String[] {Contacts.Phones.NUMBER},
                    Contacts.Phones.PERSON_ID + " = " + id + " AND " + Contacts.Phones.TYPE + " = " + type,
                    null, 
                    null);
        }
        else if (field == S3E_CONTACTS_FIELD_DISPLAY_NAME)
        {
            Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, id);
            phones =
                m_Airplay.managedQuery(
                    personUri,
                    new String[] {People.NAME},
                    null,
                    null, 
                    null);
        }
        return phones;
    }

    /**
     * instance is a row index into the field's cursor; an index out of range or any failure gives
     * null.
     */
    public String contactsGetField(int id, int field, int instance)
    {
        Cursor phones = null;
        String rc = null;
        try
        {
            phones = contactsGetData(id, field);
            if (phones == null)
                return rc;
            if (phones.moveToPosition(instance))
                rc = phones.getString(0);
        }
        catch (Exception e) {}
        finally
        {
            if (phones != null)
                phones.close();
        }
        return rc;
    }

    /**
     * A display name query always finds the person's row, so a single row whose name is null is
     * counted as 0 entries.
     */
    public int contactsGetNumEntries(int id, int field)
    {
        int rc = 0;
        Cursor phones = null;
        try
        {
            phones = contactsGetData(id, field);
            if (phones == null)
                return rc;
            rc = phones.getCount();
            if (field == S3E_CONTACTS_FIELD_DISPLAY_NAME && rc == 1)
            {
                if (phones.moveToPosition(0))
                {
                    String name = phones.getString(0);
                    if (name == null) // i.e. database says we have 1 entry, but is it blank?
                        rc = 0;
                }
            }
        }
        catch (Exception e) {}
        finally
        {
            if (phones != null)
                phones.close();
        }
        return rc;
    }
    
    /**
     * -1 until contactsUpdate has sized the map.
     */
    public int contactsGetNumRecords()
    {
        return contactsMap != null ? contactsMap.length : -1;
    }

    /**
     * Maps a row position in the people table to a contact id, caching it so later calls see the
     * same id even if the row order changes; out of range or a failed lookup gives -1.
     */
    public int contactsGetUID(int col)
    {
        int rc = -1;
        if (contactsMap == null || col < 0 || col >= contactsMap.length)
            return rc;
        // do we have the contact cached?
        if (contactsMap[col] != -1)
            return contactsMap[col];
        // if not lookup using the index

        Cursor cur = null;
        try
        {
            ContentResolver cr = m_Airplay.getContentResolver();

            // select a person using this row as index
            cur = cr.query(People.CONTENT_URI, null, null, null, null);
            if (cur.moveToPosition(col))
            {
                int idColumnIndex = cur.getColumnIndex(People._ID);
                rc = cur.getInt(idColumnIndex);
                // store the contact id to avoid varying index between calls
                contactsMap[col] = rc;
            }
        }
        catch (Exception e) {}
        finally
        {
            if (cur != null)
                cur.close();
        }
        return rc;
    }

    /**
     * An instance equal to the current count appends a new row, a lower index updates that row,
     * and a higher one returns false; for example with two emails stored, 2 inserts, 0 updates the
     * first and 3 fails. A display name always updates the person row.
     */
    public boolean contactsSetField(String data, int id, int field, int instance)
    {
        boolean rc = false;
        Cursor phones = null;
        try
        {
            ContentValues values = new ContentValues();

            ContentResolver cr = m_Airplay.getContentResolver();

            Uri personUri = ContentUris.withAppendedId(People.CONTENT_URI, id);
            Uri phoneNumUri;
            Uri personUriQuery;
            Uri personUriResult;
            
            if (field == S3E_CONTACTS_FIELD_EMAIL_ADDR)
            {
                phoneNumUri = Uri.withAppendedPath(personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                values.put(ContactMethods.PERSON_ID, id);
                values.put(ContactMethods.ISPRIMARY, 1);
                values.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
                values.put(ContactMethods.TYPE, Contacts.ContactMethodsColumns.TYPE_HOME);
                values.put(ContactMethods.DATA, data);

                personUriQuery = Contacts.ContactMethods.CONTENT_URI;
                
                phones =  m_Airplay.managedQuery(
                        personUriQuery,
                        new String[] { ContactMethods._ID },
                        ContactMethods.PERSON_ID + " = " + id,
                        null, 
                        null);
                
                // A null cursor is also treated as an append.
                if (phones == null || instance == phones.getCount()) 
                {
                    personUriResult = cr.insert(phoneNumUri, values);
                    rc = true;
                }
                else if (phones.moveToPosition(instance))
                {
                	String rowId = phones.getString(0);
                    personUriResult = Uri.withAppendedPath(phoneNumUri, rowId);
                    cr.update(personUriResult, values, null, null);
                    rc = true;
                }
            }
            else if (field == S3E_CONTACTS_FIELD_ADDRESS)
            {
                phoneNumUri = Uri.withAppendedPath(personUri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);
                values.put(ContactMethods.PERSON_ID, id);
                values.put(ContactMethods.ISPRIMARY, 1);
                values.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
                values.put(ContactMethods.DATA, data);

                personUriQuery = Contacts.ContactMethods.CONTENT_URI;
                
                phones =  m_Airplay.managedQuery(
                        personUriQuery,
                        new String[] { ContactMethods._ID },
                        ContactMethods.PERSON_ID + " = " + id,
                        null, 
                        null);

                if (phones == null || instance == phones.getCount()) 
                {
                    personUriResult = cr.insert(phoneNumUri, values);
                    rc = true;
                }
                else if (phones.moveToPosition(instance))
                {
                	String rowId = phones.getString(0);
                    personUriResult = Uri.withAppendedPath(phoneNumUri, rowId);
                    cr.update(personUriResult, values, null, null);
                    rc = true;
                }
            }
            else if (field >= S3E_CONTACTS_FIELD_HOME_PHONE && field <= S3E_CONTACTS_FIELD_WORK_PHONE)
            {
            	int type;
                if (field == S3E_CONTACTS_FIELD_MOBILE_PHONE)
                    type = Contacts.Phones.TYPE_MOBILE;
                else if (field == S3E_CONTACTS_FIELD_HOME_PHONE)
                    type = Contacts.Phones.TYPE_HOME;
                else
                    type = Contacts.Phones.TYPE_WORK;

                phoneNumUri = Uri.withAppendedPath(personUri, Contacts.People.Phones.CONTENT_DIRECTORY);
                values.put(Contacts.Phones.PERSON_ID, id);
                values.put(Contacts.Phones.ISPRIMARY, 1);
                values.put(Contacts.Phones.TYPE, type);
                values.put(Contacts.Phones.NUMBER, data);
                
                phones =  m_Airplay.managedQuery(
                        Contacts.Phones.CONTENT_URI,
                        new String[] { Contacts.Phones._ID },
                        Contacts.Phones.PERSON_ID + " = " + id + " AND " + Contacts.Phones.TYPE + " = " + type,
                        null, 
                        null);

                if (phones == null || instance == phones.getCount()) 
                {
                    personUriResult = cr.insert(phoneNumUri, values);
                    rc = true;
                }
                else if (phones.moveToPosition(instance))
                {
                	String rowId = phones.getString(0); 
                    personUriResult = Uri.withAppendedPath(phoneNumUri, rowId);
                    cr.update(personUriResult, values, null, null);
                    rc = true;
                }
            }
            else if (field == S3E_CONTACTS_FIELD_DISPLAY_NAME)
            {
                values.put(Contacts.People.NAME, data);
                cr.update(personUri, values, null, null);
                rc = true;
            }
        }
        catch (Exception e) {}
        finally
        {
            if (phones != null)
                phones.close();
        }
        return rc;
    }
    
    /**
     * Only sizes the map to the current number of people and fills it with -1; the ids themselves
     * are looked up lazily by contactsGetUID.
     */
    public boolean contactsUpdate()
    {
        boolean rc = false;
        Cursor cur = null;
        try
        {
            ContentResolver cr = m_Airplay.getContentResolver();

            cur = cr.query(People.CONTENT_URI, null, null, null, null);

            if (cur != null)
            {
                contactsMap = new int[cur.getCount()];
                // seed map with invalid ids
                for (int i = 0; i < contactsMap.length; i++)
                    contactsMap[i] = -1;
                rc = true;
                cur.close();
            }
        }
        catch (Exception e) {}
        finally
        {
            if (cur != null)
                cur.close();
        }
        return rc;
    }

}
