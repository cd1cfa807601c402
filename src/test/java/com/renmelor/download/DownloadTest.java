/*
 * Drives the game's first-run asset download under Robolectric, against the loopback servers that
 * Hosts starts. setUp subscribes through Hosts, gives external storage 1000 free blocks and turns
 * Wi-Fi on. start() launches Main and runs the renderer's onSurfaceCreated on its own thread. The
 * helpers then wait for dialogs by their Language title, click labelled text views, and wait for
 * the engine layout. Each test checks the files in assets, or that the app exits with status 0.
 */
package com.renmelor.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cp.app.MainActivity;
import com.ea.nfsshift.Main;

import host.Hosts;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The download target under external storage; tests count its files and read their bytes.
     */
    File assets;

    @Before
    public void setUp() {
        Hosts.subscribe();
        assets = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ea.nfsshift/files");
        // These defaults mean only the tests that change space or Wi-Fi see those screens.
        space(1000);
        wifi(true);
    }

    static void space(int blocks) {
        // The count is used as the total, free and available blocks, so 0 leaves no free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network stays available; only its connected state follows on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /** Starts the game as the host does: the activity, then the renderer's onSurfaceCreated on a GL thread of its own. */
    static Main start() throws Exception {
        // setup() takes the activity through create, start and resume.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Field field = MainActivity.class.getDeclaredField("renderer");
        field.setAccessible(true);
        // get(null) only works because renderer is a static field of MainActivity.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(null);
        // On a separate thread, the test thread stays free to run the main looper inside
        // Hosts.await.
        new Thread(() -> renderer.onSurfaceCreated(null, null)).start();
        return main;
    }

    static String title(Dialog dialog) {
        // valueOf turns a null title into "null", so the equals check in screen() fails instead of
        // throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Waits for the dialog titled with text number title, and returns it. */
    static Dialog screen(int title) {
        // Hosts.await idles the main looper and polls every 20 ms, failing after 20 s.
        Hosts.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title(ShadowDialog.getLatestDialog()).equals(Language.getString(title)));
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int label) {
        // Matches by prefix; if no view matches, find returns null and performClick fails the test
        // with a NullPointerException.
        find(dialog.findViewById(android.R.id.content), Language.getString(label)).performClick();
    }

    /** The first text view below view whose text starts with start. */
    static TextView find(View view, String start) {
        // Searches depth-first, checking a view before its children, so a Button also counts as a
        // TextView.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), start);
            if (found != null) return found;
        }
        return null;
    }

    /** downloadComplete has put the engine's layout in place of the GL view. */
    static void awaitGame(Main main) {
        // Child 0 of the content frame becomes a LinearLayout only once the GL view has been
        // replaced.
        Hosts.await(() -> ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
    }

    static void assertExits(Main main, Runnable action) {
        // Turns System.exit into a SecurityException reading "exit <status>"; the empty
        // checkPermission allows everything else.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Runs posted main-looper work, because the exit may be queued rather than run inside
            // action.
            Hosts.idle();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
            assertTrue(main.isFinishing());
        } finally {
            // Cleared in finally, so later tests run without this manager even when the assertions
            // fail.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void firstStartDownloadsThenLaterStartsCheckForUpdates() throws Exception {
        Main main = start();
        Dialog prompt = screen(0);
        String msg = find(prompt.findViewById(android.R.id.content), "Game needs").getText().toString();
        // The prompt must show a byte count such as "(123 B)".
        assertTrue(msg, msg.matches(".*\\(\\d+ B\\).*"));
        click(prompt, 5);
        awaitGame(main);
        // ContentServer starts with three files, pack1.dat to pack3.dat.
        assertEquals(3, assets.list().length);
        assertEquals("asset 1", new String(Files.readAllBytes(new File(assets, "pack1.dat").toPath())));

        main = start();
        awaitGame(main);
        assertEquals(Language.getString(21), title(ShadowDialog.getLatestDialog()));

        // "asset 3, new" is 12 bytes against 7, so the index line for pack3.dat changes in both
        // size and CRC.
        Hosts.content().put("pack3.dat", "asset 3, new".getBytes());
        main = start();
        click(screen(9), 5);
        awaitGame(main);
        assertEquals("asset 3, new", new String(Files.readAllBytes(new File(assets, "pack3.dat").toPath())));
    }

    @Test
    public void unreachableServerFailsAndRetryDownloads() throws Exception {
        // With content stopped, startServers later finds the port closed and starts a new server
        // holding the three default files.
        Hosts.content().stop();
        Main main = start();
        click(screen(0), 5);
        Dialog failed = screen(11);
        Hosts.startServers();
        click(failed, 14);
        awaitGame(main);
        assertEquals(3, assets.list().length);
    }

    @Test
    public void shortSpaceAndNoWifiHaveTheirScreens() throws Exception {
        // No free blocks, so confirming the prompt leads to screen 4.
        space(0);
        Main main = start();
        click(screen(0), 5);
        Dialog noSpace = screen(4);
        assertExits(main, () -> click(noSpace, 13));

        space(1000);
        // Space is restored, so the only extra step here is screen 7.
        wifi(false);
        main = start();
        click(screen(0), 5);
        click(screen(7), 5);
        awaitGame(main);
    }

    @Test
    public void cancelExits() throws Exception {
        Main main = start();
        Dialog prompt = screen(0);
        assertExits(main, prompt::cancel);
    }
}
