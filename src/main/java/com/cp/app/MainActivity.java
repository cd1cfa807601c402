package com.cp.app;

import invoker.MethodInvoker;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.renmelor.download.DownloadActivity;
import com.renmelor.download.IDownloadActivity;
import com.renmelor.download.Logging;
import com.cytelor.airplay.AirplayActivity;

import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a GLSurfaceView while assets download, then switches to the engine's layout. Input goes to
 * native code only after that switch.
 */
public class MainActivity extends AirplayActivity implements IDownloadActivity {
    private DownloadActivity downloadActivity;
    private GLSurfaceView glSurfaceView;
    private static ContentDownloadRenderer renderer;
    private static MainActivity m_Activity;
    public int deviceConfig = 0;
    public int enablePS = 0;
    long startTime = 0;
    boolean enableJNI = false;
    /**
     * Milliseconds after startTime during which key and configuration events are not passed to
     * native code.
     */
    final long IDLE_TIME = 8000;

    public native void NativeKeyDown(int s3eKey);
    public native void NativeKeyUp(int s3eKey);
    public native void onConfigChanged();
    public native void onTrackpadEvent();

    /**
     * A what of -1 means the download succeeded. Any other value finishes the activity and ends
     * the process.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == -1) {
                Logging.DEBUG_OUT("Asset download is complete. Starting game.");
                downloadActivity.destroyDownloadActivity();
                m_Activity.downloadComplete();
            }
            else {
                Logging.DEBUG_OUT("Asset download failed. Exiting.");
                m_Activity.finish();
                // The static reference is cleared before System.exit, and nothing after the exit
                // call runs.
                m_Activity = null;
                downloadActivity.destroyDownloadActivity();

                System.exit(0);
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static reference used by the handler. Each new instance replaces it.
        m_Activity = this;

        glSurfaceView = new GLSurfaceView(this);

        renderer = new ContentDownloadRenderer(this);

        glSurfaceView.setRenderer(renderer);
        setContentView(glSurfaceView);

        downloadActivity = new DownloadActivity(this);

        Logging.DEBUG_OUT("onCreate");

        // Built from the package name; for a package named a.b this gives /Android/data/a.b/files.
        String path = "/Android/data/" + getPackageName() + "/files";
        // Set the asset path where your assets will be downloaded to
        downloadActivity.setAssetPath(path, true);

        getInitConfig();
        startTime  = System.currentTimeMillis();
    }

    /**
     * Called from onSurfaceCreated on the GL thread, so it runs again whenever the surface is
     * recreated.
     */
    public void startDownloadActivity(GL10 gl) {
        Logging.DEBUG_OUT("startDownloadActivity");

        downloadActivity.init(this, this, this, gl);
    }

    public void downloadComplete()
    {
        Logging.DEBUG_OUT("downloadComplete");
        // Replaces the GL view with the parent of m_FrameLayout. Native forwarding starts
        // IDLE_TIME after this point.
        setContentView((View) m_FrameLayout.getParent());
        enableJNI = true;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        Logging.DEBUG_OUT("onBackPressed");
        //This onBackPressed() routine causes the app to exit on back-button press in glsurfaceview and download dialog
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Logging.DEBUG_OUT("onPause");
        // The GLSurfaceView has to be paused and resumed together with the activity.
        glSurfaceView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logging.DEBUG_OUT("onResume");

        if(downloadActivity != null)
            downloadActivity.onResume();
        glSurfaceView.onResume();
    }

    void getInitConfig()
    {
        // The starting value comes from getChangingConfigurations, not from the bit layout built
        // in onConfigurationChanged.
        deviceConfig = getChangingConfigurations();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        // Bit 1 is hard keyboard shown, 2 is navigation shown, 4 is keyboard shown. Undefined
        // states leave a bit clear; hard keyboard plus keyboard shown gives 5.
        deviceConfig = 0;
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){}
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            deviceConfig |= 1;
        }

        if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES){}
        else if(newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO){
            deviceConfig |= 2;
        }

        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES){}
        else if(newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO){
            deviceConfig |= 4;
        }

        super.onConfigurationChanged(newConfig);
        // Uses >= where the key handlers use >, so an event exactly IDLE_TIME ms after start
        // reaches native code only here.
        if( (System.currentTimeMillis() - startTime) >= IDLE_TIME)
            if(enableJNI) onConfigChanged();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( (System.currentTimeMillis() - startTime) > IDLE_TIME)
            if(enableJNI) NativeKeyDown(event.getScanCode());
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if( (System.currentTimeMillis() - startTime) > IDLE_TIME)
            if(enableJNI) NativeKeyUp(event.getScanCode());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        Logging.DEBUG_OUT("Focus Changed hasFocus:" + hasFocus);

        if (hasFocus && (downloadActivity != null))
        {
            Logging.DEBUG_OUT("Focus Changed hasFocus:" + hasFocus + ", in focus changed getState:" + downloadActivity.getState() );
            downloadActivity.onResume();
        }
    }

    public void onResult(String uri, int result) {
        Logging.DEBUG_OUT("onResult result=" + result);
        // result becomes the message what, and the handler treats -1 as success.
        handler.sendEmptyMessage(result);
    }
// For Trackpad

    public boolean EnableTrackpad()
    {
        boolean isEnabled = false;

        // Below API 9 the trackpad is reported as enabled with no call. From 9 on it is turned on
        // through reflection, and any failure returns false.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Window w = getWindow();
                View v = w.getDecorView();
                ViewParent p = v.getRootView().getParent();

                Class<?> c = Class.forName("android.view.ViewRoot");
                Method m = c.getMethod("setProcessPositionEvents", boolean.class);
                MethodInvoker.invoke(m, p, new Object[]{true});
                // Set only when the reflective call succeeded.
                enablePS = 1;
                isEnabled = true;
            } catch (Exception e) {
            }
        } 
        else 
        {
            isEnabled = true;
        }

        return isEnabled;
    }

    /**
     * Holds the latest trackpad pointer; setPointerEvent fills these fields before it calls
     * onTrackpadEvent.
     */
    public int pointerid = -1, paction = -1, px = -1, py = -1;

    void setPointerEvent(int pointerid, int paction, int px, int py)
    {
        this.pointerid = pointerid;
        this.paction = paction;
        this.px = px;
        this.py = py;
        onTrackpadEvent();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Check if this was a trackpad motion event
        boolean trackpadEvent = false;
        boolean retVal = true;
        int source = event.getSource();
        // Only events whose source equals SOURCE_TOUCHPAD exactly are consumed here. All others go
        // to the superclass.
        if (InputDevice.SOURCE_TOUCHPAD == source) {
            trackpadEvent = true;
        }

        if (trackpadEvent) {
            int tpaction = event.getAction();
            int pointerid = 0;

            // getPointerId maps the index taken from the action bits to an id.
            int pointerIndex = (tpaction & MotionEvent.ACTION_POINTER_ID_MASK)
                    >>> MotionEvent.ACTION_POINTER_ID_SHIFT;

            int count = event.getPointerCount();
            // A move reports every pointer, with one callback each.
            if (tpaction == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < count; i++) {
                    pointerid = event.getPointerId(i);
                    px = (int) event.getX(i);
                    py = (int) event.getY(i);
                    setPointerEvent(pointerid, tpaction, px, py);
                }
            } else if (tpaction == MotionEvent.ACTION_DOWN || tpaction == MotionEvent.ACTION_UP) {
                pointerid = event.getPointerId(0);
                px = (int) event.getX(0);
                py = (int) event.getY(0);
                setPointerEvent(pointerid, tpaction, px, py);
            } else {
                pointerid = event.getPointerId(pointerIndex);
                tpaction = tpaction & MotionEvent.ACTION_MASK;
                if ((tpaction == MotionEvent.ACTION_POINTER_UP) ||
                        (tpaction == MotionEvent.ACTION_POINTER_DOWN)) {
                    px = (int) event.getX(pointerIndex);
                    py = (int) event.getY(pointerIndex);
                    // Subtracting 5 maps ACTION_POINTER_DOWN (5) to ACTION_DOWN (0) and
                    // ACTION_POINTER_UP (6) to ACTION_UP (1).
                    setPointerEvent(pointerid, tpaction - 5, px, py);
                }
            }
            retVal = true;
        } else {
            retVal = super.dispatchTouchEvent(event);
        }
        return retVal;
    }
}
