/*
 * Runs the game activity under Robolectric and checks how AirplayThread and AirplayView answer the
 * host: startup, pause and resume, keys, touch and trackpad, sensors, location, battery, device
 * id, the web view, sound, recording, dialogs and video. Before each test, startGame subscribes
 * through Hosts, sets up Main and completes the download so that the thread and view exist;
 * finishGame ends the activity afterwards. Tests that need a running engine call surface() first,
 * because waitForStartup returns only after the view got its surface. field reads private thread
 * state by reflection.
 */
package com.cytelor.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.ea.nfsshift.Main;

import host.Hosts;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The engine run, its input and its services, through the game started as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * These are rebuilt for every test; the first test rebuilds game and activity a second time
     * and ends with those.
     */
    ActivityController<Main> game;
    Main activity;
    AirplayThread thread;
    AirplayView view;

    /** Past the start gate and the asset download: the engine's layout is on screen. */
    @Before
    public void startGame() {
        // This has to come before setup; without a subscription, Main finishes and opens the
        // subscription screen instead.
        Hosts.subscribe();
        game = Robolectric.buildActivity(Main.class).setup();
        activity = game.get();
        // The thread and view are read only after downloadComplete, once the engine's layout
        // exists.
        activity.downloadComplete();
        thread = activity.AirplayThread();
        view = activity.m_View;
    }

    /** The host gives the view its surface and the window its focus. */
    void surface() {
        view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 64, 48);
        // m_Started is set on the engine's own thread, so the test polls for it instead of reading
        // it once.
        Hosts.await(() -> (Boolean) field("m_Started"));
        // Focus is given only after the engine has started.
        game.windowFocusChanged(true);
    }

    /**
     * A wrong name fails the test with an AssertionError instead of forcing callers to handle a
     * checked exception.
     */
    Object field(String name) {
        try {
            Field f = AirplayThread.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(thread);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A sound file of 100 ms, as the media player sees it. */
    String sound() {
        // Every source the shadow player opens reports a 100 ms duration and no preparation delay.
        // The file holds 44 zero bytes, so only its path and its existence matter.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        File file = new File(activity.getFilesDir(), "beep.wav");
        try {
            Files.write(file.toPath(), new byte[44]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file.getPath();
    }

    @After
    public void finishGame() {
        // The first test does this teardown itself and then builds a new run, so here it ends that
        // second run.
        activity.finish();
        game.pause().stop().destroy();
    }

    @Test
    public void engineRunsOnceTheViewHasASurfaceAndPausesWithTheActivity() throws Exception {
        // The engine thread is alive before any surface exists, but it has not started.
        assertTrue(thread.isAlive());
        assertFalse((Boolean) field("m_Started"));
        // waitForStartup blocks, so it runs on its own thread. Waiting for that thread to reach
        // WAITING shows that the call really blocks until surface().
        FutureTask<Boolean> started = new FutureTask<>(thread::waitForStartup);
        Thread waiting = new Thread(started);
        waiting.start();
        Hosts.await(() -> waiting.getState() == Thread.State.WAITING);
        surface();
        // The 5 s bound keeps a broken startup from hanging the whole suite.
        assertTrue(started.get(5, TimeUnit.SECONDS));
        // audioPlay answers 0 on success; the sound it starts is what the pause has to stop.
        assertEquals(0, thread.audioPlay(sound(), 0));

        // pause returns once the engine took it; the engine then pauses its services
        game.pause();
        assertTrue((Boolean) field("m_Paused"));
        // Status 2 means paused. The engine gets there asynchronously after the pause, so the test
        // polls.
        Hosts.await(() -> thread.audioGetStatus() == 2);
        // resume returns only after the engine's onDoneResume
        game.resume();
        assertFalse((Boolean) field("m_Paused"));
        // Status 1 means playing. It can be read at once, because resume has already waited for
        // the engine.
        assertEquals(1, thread.audioGetStatus());

        activity.finish();
        game.pause().stop().destroy();
        // Destroying the activity ends the engine thread, and a new setup creates a new
        // AirplayThread instead of reusing the dead one.
        assertFalse(thread.isAlive());
        game = Robolectric.buildActivity(Main.class).setup();
        activity = game.get();
        assertNotSame(thread, activity.AirplayThread());
    }

    @Test
    public void keysAndTwoFingerTouchReachTheEngine() {
        surface();
        // true means the engine took the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        int[] reached = {0};
        // Counts the events that reach the view. Returning false lets the view's own touch
        // handling still run.
        view.setOnTouchListener((v, e) -> {
            reached[0]++;
            return false;
        });
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 1;
        // on the game's view, below the window's title bar
        at[0].x = 10;
        at[1].x = 30;
        at[0].y = at[1].y = 200;
        // Puts pointer index 1 into the action's index bits, which marks the second finger for
        // POINTER_DOWN and POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Each step gives an action and a pointer count: one finger down, a second down, a move
        // with two, the second up, the last up. That makes five events.
        int[][] gesture = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_POINTER_DOWN | second, 2},
                {MotionEvent.ACTION_MOVE, 2}, {MotionEvent.ACTION_POINTER_UP | second, 2}, {MotionEvent.ACTION_UP, 1}};
        for (int[] step : gesture) {
            // With step[1] pointers, obtain uses only the first one or two entries of ids and at.
            assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], step[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
        }
        assertEquals(5, reached[0]);
        // MultiTouch was found and took every event
        assertTrue(ShadowLog.getLogsForTag("AirplayThread").isEmpty());
    }

    @Test
    public void trackpadKeysAndConfigurationReachTheEngineAfterTheIdleTime() throws Exception {
        // Touchpad-sourced events are handled as trackpad input, which records the x position in
        // px and the action in paction.
        MotionEvent pad = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 7, 9, 0);
        pad.setSource(InputDevice.SOURCE_TOUCHPAD);
        assertTrue(activity.dispatchTouchEvent(pad));
        assertEquals(7, activity.px);
        assertEquals(MotionEvent.ACTION_DOWN, activity.paction);

        // MainActivity.IDLE_TIME after downloadComplete
        Thread.sleep(8100);
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 30));
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
        game.configurationChange(config);
        // With hardKeyboardHidden and keyboardHidden both NO, the configuration change sets
        // deviceConfig to 5.
        assertEquals(5, activity.deviceConfig);
    }

    @Test
    public void sensorsLocationChargerAndDeviceId() {
        surface();
        // The telephony shadow reports this id, and getDeviceId hands it back unchanged.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("490154203237518");
        assertEquals("490154203237518", thread.getDeviceId());

        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer has to exist in the manager before accelStart, so that there is a
        // sensor to register for.
        shadowOf(sensors).addSensor(accelerometer);
        thread.accelStart();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        thread.accelStop();
        // The thread registers itself as the listener, so accelStop leaving no listener shows that
        // it unregistered.
        assertFalse(shadowOf(sensors).hasListener(thread));

        LocationManager locations = activity.getSystemService(LocationManager.class);
        assertTrue(thread.locationStart());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        shadowOf(locations).simulateLocation(here);
        // Lets the main looper deliver the location before tracking stops.
        Hosts.idle();
        assertTrue(thread.locationStop());

        // Sends a battery broadcast with level 42 and plugged 1; the thread's receiver reads both
        // values once the looper runs.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("plugged", 1));
        Hosts.idle();
        assertTrue(thread.chargerIsConnected());
        assertEquals(42, thread.getBatteryLevel());
    }

    @Test
    public void backFromTheEnginesWebViewReturnsToTheGame() throws Exception {
        // This is the game's layout, the view that must be back in the content area after Back.
        View layout = (View) activity.m_FrameLayout.getParent();
        ViewGroup screen = activity.findViewById(android.R.id.content);
        // Both methods are private, so the test reaches them by reflection.
        Method lock = AirplayThread.class.getDeclaredMethod("loaderLock"), unlock = AirplayThread.class.getDeclaredMethod("loaderUnlock");
        lock.setAccessible(true);
        unlock.setAccessible(true);
        // the engine's own thread, which holds the loader lock when it calls
        FutureTask<Void> browsing = new FutureTask<>(() -> {
            lock.invoke(thread);
            thread.createWebView("about:blank", "Agent");
            unlock.invoke(thread);
            return null;
        });
        // createWebView returns only after the web view is left, so it runs apart from the test;
        // the test waits until the content area's first child is a WebView.
        new Thread(browsing).start();
        Hosts.await(() -> screen.getChildAt(0) instanceof WebView);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The engine's call completes only after Back, and the test allows it 5 s.
        browsing.get(5, TimeUnit.SECONDS);
        assertSame(layout, screen.getChildAt(0));
        // Back is taken by the web view, so the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void audioPlaysItsRepeatsThenStops() {
        surface();
        String sound = sound();
        // A missing file answers -1; an existing asset path answers 0 whatever its contents.
        assertEquals(-1, thread.audioPlay("missing.wav", 1));
        assertEquals(0, thread.audioPlay("downloadcontent/title.png", 1));
        // This plays the 100 ms sound twice. At 150 ms the second play runs (status 1); at 250 ms
        // both are over (status 0).
        assertEquals(0, thread.audioPlay(sound, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(1, thread.audioGetStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, thread.audioGetStatus());
    }

    @Test
    public void pcmSoundIsFilledByTheEngineAndRecordingStops() {
        surface();
        int[] written = {0};
        // Counts the bytes written to any AudioTrack, which proves that the engine fills the
        // output.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written[0] += data.length);
        assertEquals(22050, thread.soundInit(false, 0));
        // Writing happens off this thread after soundStart, hence the poll.
        thread.soundStart();
        Hosts.await(() -> written[0] > 0);
        thread.soundStop();

        // recordStop answers 1 when no recording runs, and 0 after a recordStart that answered 0.
        assertEquals(1, thread.recordStop());
        assertEquals(0, thread.recordStart(8000));
        assertEquals(0, thread.recordStop());
    }

    @Test
    public void errorDialogGivesTheNumberOfItsButton() throws Exception {
        surface();
        // showError blocks until a button or cancel closes the dialog, so it runs on a separate
        // thread.
        FutureTask<Integer> shown = new FutureTask<>(() -> view.showError("Error", "Out of memory", 2));
        new Thread(shown).start();
        Hosts.await(() -> Hosts.dialog("Out of memory") != null);
        // The neutral button makes this showError return 2.
        Hosts.dialog("Out of memory").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Hosts.idle();
        assertEquals(2, (int) shown.get(5, TimeUnit.SECONDS));

        // Back closes the dialog with no button pressed
        FutureTask<Integer> cancelled = new FutureTask<>(() -> view.showError("Error", "Disk full", 0));
        new Thread(cancelled).start();
        Hosts.await(() -> Hosts.dialog("Disk full") != null);
        Hosts.dialog("Disk full").cancel();
        Hosts.idle();
        assertEquals(0, (int) cancelled.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void inputDialogHandsItsTextOnAndItsFocusDoesNotPause() {
        surface();
        // getInputString returns before its dialog shows; m_InputTextRunning becomes true once it
        // is up.
        view.getInputString("Name", "Driver", 0);
        Hosts.await(() -> view.m_InputTextRunning);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the dialog's window takes the focus from the game's
        game.windowFocusChanged(false);
        // Losing focus to the engine's own input dialog must not pause the engine.
        assertFalse((Boolean) field("m_Paused"));

        ((EditText) shadowOf(dialog).getView()).setText("Racer");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle();
        // Confirming the text ends the input and clears the flag.
        assertFalse(view.m_InputTextRunning);
    }

    @Test
    public void videoPlaysPausesAndStopsAfterItsRepeats() {
        surface();
        // The sound file is played as video, with 2 repeats, placed at 0,0 and sized 64 by 48.
        view.videoPlay(sound(), 2, 0, 0, 64, 48);
        Hosts.idle();
        view.videoPause();
        // The same codes as for audio: 2 means paused and 1 means playing.
        assertEquals(2, view.videoGetStatus());
        view.videoResume();
        assertEquals(1, view.videoGetStatus());
        // the player's completions, as the video view reports them
        view.onCompletion(null);
        // After the first of two completions the video plays again; the second completion stops
        // it.
        assertEquals(1, view.videoGetStatus());
        view.onCompletion(null);
        Hosts.idle();
        assertEquals(0, view.videoGetStatus());
    }
}
