/*
 * Bridges a native engine to an Android view. surfaceChanged allocates an int pixel buffer sized
 * to the surface and hands it to native code. In software mode, doDraw copies that buffer to the
 * screen. In GL mode, a GL context shared through a static AirplayGL is used instead. Text-input
 * prompts, error prompts and video playback are built on the looper of the thread that created the
 * view, by posting Runnables to m_Handler. showError blocks its caller with wait/notify on
 * m_ShowError until the user answers. Surface callbacks suspend the app threads while the buffer
 * is swapped, and waitForSurface lets another thread block until a buffer exists.
 */
package com.cytelor.airplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.VideoView;

import java.lang.reflect.Field;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL;

class AirplayView extends SurfaceView implements SurfaceHolder.Callback, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener
{
	
    static final String TAG = "206";
    /**
     * Static, so every instance of the view shares one GL context, and started() stays true across
     * view re-creation until stopGL runs.
     */
    private static AirplayGL m_AirplayGL = new AirplayGL();
    /**
     * Static cache of the most recently allocated pixel buffer; surfaceChanged reuses it when a
     * later surface has the same pixel count.
     */
    private static int[] g_PixelsLast = null;
    public  GL m_GL;

    private SurfaceHolder m_SurfaceHolder;
    private Paint m_Paint = new Paint();
    private Handler m_Handler = new Handler();

    /**
     * Row-major, one int per pixel, with length m_Width * m_Height; null before the first
     * surfaceChanged and after surfaceDestroyed, which is the condition waitForSurface waits on.
     */
    private int[] m_Pixels;
    private int m_Width;
    private int m_Height;
    private Bitmap m_FullScreenBitmap;
    private Vibrator m_Vibrator; 
    
    // Settings for displaying AlertDialogs
    public boolean m_ErrorRunning = false;
    /**
     * Error-prompt state, written by showError under the m_ShowError monitor and read by
     * showErrorReal on the Handler's thread; m_ErrorType counts extra buttons, and m_ErrorRtn is 0
     * for Continue, 1 for Stop and 2 for Ignore.
     */
    String m_ErrorTitle;
    String m_ErrorBody;
    int m_ErrorType;
    int m_ErrorRtn;

    // OpenGL mode
    private boolean m_UseGL = false;

    // Call-backs into the Airplay activity
    AirplayActivity m_AirplayActivity;

    private native void setPixelsNative(int x, int y, int[] pixels);
    private native void setInputText(String text);
    private native void videoStoppedNotify(boolean from_S3E_thread);

    private String m_InputTextTitle;
    private String m_InputTextDefault;
    /**
     * Bit 1 makes the input a password field.
     */
    private int m_InputTextFlags;
    private EditText m_EditText;

    public boolean m_InputTextRunning = false;
    private String m_InputTextBody = "";

    // Display the software keyboard
    public boolean m_onScreenKeyboard = false;

    public AirplayView(AirplayActivity a, boolean use_gl)
    {
        super(a);

        m_UseGL = use_gl;

        m_AirplayActivity = a;

        // non-native calls
        m_Vibrator = (Vibrator) m_AirplayActivity.getSystemService(Context.VIBRATOR_SERVICE);
        
        m_SurfaceHolder = getHolder();
        m_SurfaceHolder.addCallback(this);
        if (use_gl)
        {
            m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
            int format[] = new int[1];
            // The configured surface format is applied only when the lookup returns 0; otherwise
            // the holder keeps its default format.
            if (AirplayAPI.s3eConfigGetInt("GL", "AndroidSurfaceHolder", format) == 0) 
            {
              m_SurfaceHolder.setFormat(format[0]);
            }
        } 
        else
        {
            m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        }
        setFocusable(true); // make sure we get key events
    }

    /**
     * Starts GL only when the shared context is not yet running, so msaa_samples takes effect only
     * on the first start; the return value reports GL mode, not whether a context started.
     */
    public boolean glInit(int msaa_samples)
    {
        if (m_UseGL && !m_AirplayGL.started()) 
        {
           m_GL = m_AirplayGL.startGL(m_SurfaceHolder, msaa_samples);
        }
        return m_UseGL;
    }

    /**
     * Rebinds the already-running shared context to this view's holder.
     */
    public void glReInit()
    {
        if (m_UseGL && m_AirplayGL.started()) 
        {
            m_GL = m_AirplayGL.restartGL(m_SurfaceHolder);
        }
    }
    /**
     * Checks only the shared context, not m_UseGL.
     */
    public void glSwapBuffers()
    {
        if (m_AirplayGL.started())
        {
            m_AirplayGL.swap();
        }
    }

    public void glTerm()
    {
        if (m_UseGL && m_AirplayGL.started()) 
        {
            m_AirplayGL.stopGL();
            m_GL = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) 
    {
        // Focus changes reach the engine thread unless the activity's m_IgnoreFocusLoss is set;
        // the superclass is notified in every case.
        if (m_AirplayActivity.AirplayThread() != null && !m_AirplayActivity.m_IgnoreFocusLoss) 
        {
        	m_AirplayActivity.AirplayThread().onFocusChanged(hasWindowFocus);
        }

        super.onWindowFocusChanged(hasWindowFocus);
    }

    /*
     * react to touch events
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        // we need to pass the event on its way
        if (m_AirplayActivity.AirplayThread() != null) 
        {
            // With no engine thread, false is returned and the touch is left unhandled.
            return m_AirplayActivity.AirplayThread().onTouchEvent(event);
        }
        return false;
    }

    /**
     * Consumes only Back, and only while an input prompt is running, by clearing the prompt state;
     * every other key returns false.
     */
    public boolean onKeyEvent(int code, int unicode)
    {
        boolean ret = false;

        // Cancel input dialog on back key
        if(m_InputTextRunning) 
        {
            if(code == KeyEvent.KEYCODE_BACK) 
            {
                m_InputTextRunning = false;
                m_InputTextBody = "";
                ret = true;
            }
        }

        return ret;
    }

    public void onScreenKeyboard(boolean show)
    {
        m_onScreenKeyboard = show;
        InputMethodManager imm = (InputMethodManager) m_AirplayActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding first means show=true always toggles from a hidden keyboard to a visible one,
        // while show=false only hides it.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        
        if(show)
            imm.toggleSoftInput(0, 0);
    }

    private final Runnable m_ShowInputText = new Runnable()
    {
        public void run()
        {
            showInputTextReal();
        }
    };


    /**
     * Both buttons and the dismiss listener point back at this view, whose onClick and onDismiss
     * use m_InputTextRunning to route the result to doneInputText.
     */
    public void showInputTextReal()
    {
        m_EditText = new EditText(m_AirplayActivity);
        m_EditText.setText(m_InputTextDefault);
        if ((m_InputTextFlags & 1) != 0)
        {
            m_EditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_EditText.setTransformationMethod(new PasswordTransformationMethod());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(m_AirplayActivity);
        builder.setTitle(m_InputTextTitle);
        builder.setView(m_EditText);
        builder.setPositiveButton( "OK", this);
        builder.setNegativeButton( "Cancel", this);

        Dialog d = builder.create();

        // Set before show() so that the dialog's first callback is treated as text input, not as
        // an error answer.
        m_InputTextRunning = true;
        d.setOnDismissListener(this);
        d.show();
    }

    /**
     * Returns at once, and the text arrives later through setInputText. A second call made before
     * the posted Runnable runs overwrites the stored title, default and flags.
     */
    public void getInputString(String title, String def, int flags)
    {
        m_InputTextTitle = title;
        m_InputTextDefault = def;
        m_InputTextFlags = flags;
        m_Handler.post(m_ShowInputText);
    }

    public String getLocale()
    {
        return Locale.getDefault().toString();
    }

    /**
     * Builds a bitmask: 1 for an exposed QWERTY keyboard, 2 for an exposed 12-key pad, 4 for
     * visible D-pad or richer navigation. Example: QWERTY with hardKeyboardHidden NO and a
     * trackball that is not hidden gives 1|4 = 5.
     */
    public int getKeyboardInfo()
    {
        int res = 0;

        Configuration config = getResources().getConfiguration();

        if ((config.keyboard == Configuration.KEYBOARD_QWERTY) && (config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES))
            res |= 1;
        if ((config.keyboard == Configuration.KEYBOARD_12KEY) && (config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES))
            res |= 2;
        // The navigation constants are ordered, so trackball and wheel also pass this test.
        if (config.navigation >= Configuration.NAVIGATION_DPAD)
        {
            boolean hidden = false;
            // navigationHidden is read by reflection, so the code also runs where the field is
            // absent. Any failure leaves hidden false.
            try
            {
                Field navHidden = config.getClass().getField("navigationHidden");
                hidden = (navHidden.getInt(config) == Configuration.NAVIGATIONHIDDEN_YES);
            }
            catch (Exception e)
            {
            }
            // Work-around for the Zeus device: with the hardware keyboard hidden, navigation is not reported.
            if (Build.MODEL.equals("Zeus") && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
                hidden = true;
            if (!hidden)
                res |= 4;
        }


        return res;
    }

    /**
     * One listener serves both dialogs; while no input prompt runs, the click is taken as an
     * error-prompt answer.
     */
    public void onClick(DialogInterface dialog, int id)
    {
        if (m_InputTextRunning)
        {
            doneInputText(dialog, id);
        }
        else
        {
            switch (id)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    m_ErrorRtn = 0;
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    m_ErrorRtn = 1;
                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL:
                {
                    m_ErrorRtn = 2;
                    break;
                }
            }
            // The dialog is dismissed before the waiting showError thread is woken; the notify
            // needs the same monitor that thread waits on.
            dialog.dismiss();
            synchronized(m_ShowError)
            {
                m_ShowError.notify();
            }
        }
    }

    /**
     * A dismissal with no button press, such as Back, reports an empty string, as Cancel does.
     */
    public void onDismiss(DialogInterface dialog)
    {
        if (m_InputTextRunning)
        {
            doneInputText(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    public void doneInputText(DialogInterface dialog, int id)
    {
        // Cleared first because dialog.dismiss() below fires onDismiss, which would otherwise
        // report the input a second time.
        m_InputTextRunning = false;
        String text = "";
        if (id == DialogInterface.BUTTON_POSITIVE)
        {
            text = m_EditText.getText().toString();
        }
        dialog.dismiss();
        setInputText(text);
    }

    private final Runnable m_ShowError = new Runnable()
    {
        public void run()
        {
            showErrorReal();
        }
    };

    /**
     * Blocks until a button is pressed or the dialog is cancelled, and returns 0 without showing
     * anything if the activity is finishing. The caller must not be on the Handler's thread,
     * because showErrorReal runs there while this thread sleeps in wait().
     */
    public int showError(String title, String body, int buttons)
    {
        int rtn = 0;

        if ( !m_AirplayActivity.isFinishing() )
        {
            synchronized(m_ShowError)
            {
                m_ErrorTitle = title;
                m_ErrorBody = body;
                m_ErrorType = buttons;
                m_ErrorRtn = 0;
                m_ErrorRunning = true;
                // The post is made while holding the monitor, and wait() is what releases it.
                // onClick or onCancel can therefore only notify after this thread is already
                // waiting, so the wake-up cannot be lost.
                m_Handler.post(m_ShowError);
                try
                {
                    // An interrupt ends the wait early, and whatever m_ErrorRtn holds at that
                    // moment is returned.
                    m_ShowError.wait();
                }
                catch (InterruptedException e)
                {
                }
                m_ErrorRunning = false;
                rtn = m_ErrorRtn;
            }
        }

        return rtn;
    }

    private void showErrorReal()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_AirplayActivity);
         
        m_ErrorRtn = 0;
        builder.setTitle(m_ErrorTitle);
        builder.setMessage(m_ErrorBody);
        builder.setPositiveButton( "Continue", this);
        if (m_ErrorType > 0)
        {
            // A button type of 1 adds Stop, and 2 or more also adds Ignore.
            builder.setNegativeButton( "Stop", this);
        }
        if (m_ErrorType > 1)
        {
            builder.setNeutralButton( "Ignore", this);
        }
        // Back or a touch outside cancels the dialog with no button: showError then gives 0.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                synchronized(m_ShowError)
                {
                    m_ShowError.notify();
                }
            }
        });
        builder.create().show();
    }
    
    /**
     * Waits for a single notify from surfaceChanged or surfaceDestroyed. It returns true only if a
     * buffer then exists, so a wake from surfaceDestroyed or an interrupt yields false.
     */
    public synchronized boolean waitForSurface()
    {
        if (m_Pixels == null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        return m_Pixels != null;
    }


    @Override
    protected void onDetachedFromWindow()
    {
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /*
     * called by the game loop
     */
    public void doDraw()
    {
        // Does nothing in GL mode or before a surface is sized.
        if (m_FullScreenBitmap == null || m_UseGL)
        {
            return;
        }

        // m_Width is the row stride because m_Pixels is packed with no padding.
        m_FullScreenBitmap.setPixels(m_Pixels, 0, m_Width, 0, 0, m_Width, m_Height);

        Canvas canvas = m_SurfaceHolder.lockCanvas();
        // lockCanvas gives null when the surface is unavailable, and the frame is then dropped.
        if (canvas != null)
        {
            canvas.drawBitmap(m_FullScreenBitmap, 0, 0, m_Paint);
            m_SurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /*
     * callback from view creation
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    /*
     * callback when the surface size changes
     */
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        AirplayThread thread = m_AirplayActivity.AirplayThread();
        // The engine thread is dereferenced without a null check, so it must exist before the
        // surface is sized. When the buffer exists and the thread asks to skip, waiters are only
        // woken.
        if (m_Pixels != null && thread.skipSurfaceChange())
        {
            notify();
            return;
        }
        // App threads are suspended so native code never writes to a buffer while it is being
        // replaced.
        thread.suspendAppThreads();
        m_Width = width;
        m_Height = height;
        m_FullScreenBitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.RGB_565);

        // Reallocates only when the pixel count changes. Example: rotating from 480x800 to 800x480
        // keeps the same 384000-int array and only reinterprets its stride.
        if (m_Pixels == null || m_Pixels.length != m_Width * m_Height)
        {
            if (g_PixelsLast != null && g_PixelsLast.length == m_Width * m_Height)
            {
                m_Pixels = g_PixelsLast;
            }
            else 
            {
                m_Pixels = new int[m_Width * m_Height];
                g_PixelsLast = m_Pixels;
            }
        }
        
        setPixelsNative(m_Width, m_Height, m_Pixels);
        thread.resumeAppThreads();
        notify();
    }

    /*
     * callback when the surface is destroyed
     */
    public synchronized void surfaceDestroyed(SurfaceHolder holder)
    {
        // Activity may be suspended (either paused or stopped)
        AirplayThread thread = m_AirplayActivity.AirplayThread();
        // With no engine thread, nothing is torn down and waiters are not notified.
        if (thread == null)
        {
            return;
        }

        thread.suspendAppThreads();

        m_Width = 0;
        m_Height = 0;

        // The shared GL context is stopped here whether or not this view uses GL.
        if (m_AirplayGL.started())
        {
           m_AirplayGL.stopGL();
           m_GL = null;
        }
        m_FullScreenBitmap = null;

        // Native code is detached from the buffer before the field is cleared; g_PixelsLast still
        // holds the array for reuse.
        setPixelsNative(0, 0, null);

        m_Pixels = null;
        thread.resumeAppThreads();
        notify();
    }

    // Allow vibration
    public void vibrateStart(long milliseconds)
    {
    	m_Vibrator.vibrate(milliseconds);	
    }
    
    public void vibrateStop()
    {
    	m_Vibrator.cancel();	
    }
    
    /******************************************************************
     * Video
     *****************************************************************/
    // State
    private int m_VideoState = 0;
    // Values for m_VideoState
    private final static int VIDEO_STOPPED = 0;
    /**
     * Values returned by videoGetStatus; m_VideoState changes on the calling thread, ahead of the
     * posted view work.
     */
    private final static int VIDEO_PLAYING = 1;
    final static int VIDEO_PAUSED  = 2;
    // Video view
    private VideoView m_VideoView = null;
    private String m_VideoPath;
    private int m_VideoRepeats;
    private int m_VideoReturn;
    /**
     * Tells showVideoReal whether to show the video or tear it down.
     */
    private boolean m_VideoInit = false;
    /**
     * x, y, width and height of the video window, in that order.
     */
    private int[] m_VideoRect = {0, 0, 0, 0};

    // Video
    public int videoGetPosition()
    {
        // Gives the position only while playing; paused, stopped or a failing call all return 0.
        int time = 0;
        if (m_VideoState == VIDEO_PLAYING)
        {
            try
            {
                time = m_VideoView.getCurrentPosition();
            }
            catch (Exception e) {}
        }
        return time;
    }
    
    public int videoGetStatus()
    {
        return m_VideoState;
    }

    /**
     * Only a playing video is paused; the result is always 0.
     */
    public int videoPause()
    {
        if (m_VideoView != null)
        {
            if (m_VideoState == VIDEO_PLAYING)
            {
                m_VideoView.pause();
                m_VideoState = VIDEO_PAUSED;
            }
        }
        return 0; 
    }

    /**
     * Ignored unless stopped, which includes paused. The view itself is created later on the
     * Handler's thread, and nothing here changes m_VideoReturn after it is set, so the return is
     * always 0.
     */
    public int videoPlay( String filename, int repeats, int x, int y, int width, int height)
    {
        if (m_VideoState != VIDEO_STOPPED)
        {
            return 0;
        }
        m_VideoState = VIDEO_PLAYING;
        m_VideoRepeats = repeats;
        m_VideoInit = true;
        m_VideoPath = filename;

        m_VideoRect[0] = x;
        m_VideoRect[1] = y;
        m_VideoRect[2] = width;
        m_VideoRect[3] = height;

        m_VideoReturn = 0;
        m_Handler.post(m_ShowVideo);
        
        return m_VideoReturn;
    }
    /**
     * Only a paused video is resumed; the result is always 0.
     */
    public int videoResume()
    {
        if (m_VideoView != null)
        {
            if (m_VideoState == VIDEO_PAUSED)
            {
                m_VideoView.start();
                m_VideoState = VIDEO_PLAYING;
            }
        }
        return 0;
    }

    public void videoStop()
    {
       // State is set at once; the posted Runnable sees m_VideoInit false and removes the view.
       if (m_VideoState != VIDEO_STOPPED)
       {
           m_VideoState = VIDEO_STOPPED;
           m_VideoInit = false;
           m_Handler.post(m_ShowVideo);
       } 
       // Don't wait for it to complete
    }

    private final Runnable m_ShowVideo = new Runnable()
    {
        public void run()
        {
            showVideoReal();
        }
    };

    /**
     * Reuses one VideoView and adds it as its own non-focusable window, placed from the top-left
     * by m_VideoRect, so key input stays with this view.
     */
    private void showVideoReal()
    {
        if (m_VideoInit)
        {
            if (m_VideoView == null)
            {
                m_VideoView = new VideoView(m_AirplayActivity);
            }
        
            int VideoViewFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  | 
                                 WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN;

            WindowManager.LayoutParams asParams = new WindowManager.LayoutParams();
            asParams.flags |= VideoViewFlags;

            // Set this window in the upper left hand corner
            asParams.gravity = Gravity.LEFT | Gravity.TOP; 

            // Position and dimensions
            asParams.x = m_VideoRect[0];
            asParams.y = m_VideoRect[1];
            asParams.width = m_VideoRect[2];
            asParams.height = m_VideoRect[3];

            m_VideoView.setVideoPath(m_VideoPath);
            m_VideoView.setOnCompletionListener(this);

            // add a new view with video playback preferences
            WindowManager wm = m_AirplayActivity.getWindow().getWindowManager();
            wm.addView(m_VideoView, asParams);
            m_VideoView.start();
        } 
        else if (m_VideoView != null)
        {
            // Teardown runs only if a view was ever created.
            m_VideoView.stopPlayback();
            WindowManager wm = m_AirplayActivity.getWindow().getWindowManager();
            wm.removeViewImmediate(m_VideoView);
        }
    }

    // Run on video completion
    public void onCompletion(MediaPlayer mp) 
    {
        // Decrements once per finished play. Example: repeats=2 restarts once, then stops at 0; a
        // value of 0 or 1 plays once.
        m_VideoRepeats--;
        if (m_VideoRepeats <= 0)
        {
            videoStop();
            // Tells native code whether this callback runs on the activity's engine thread.
            videoStoppedNotify(Thread.currentThread() == m_AirplayActivity.AirplayThread());
        }
        else
        {
            m_VideoView.stopPlayback();
            m_VideoView.setVideoPath(m_VideoPath);
            m_VideoView.start();
        }
    }

    private final Runnable m_BacklightOn = new Runnable()
    {
        public void run()
        {
            m_AirplayActivity.backlightOn();
        }
    };

    /**
     * The Runnable is posted so that activity's backlightOn runs on the Handler's thread whatever
     * the calling thread.
     */
    private void backlightOn()
    {
        // Run on UI thread
        m_Handler.post(m_BacklightOn);
    }
}
