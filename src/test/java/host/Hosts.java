package host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import billing.BillingServer;
import com.ea.nfsshift.FlexionActivity;
import content.ContentServer;

import java.net.Socket;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared test helper: the loopback stand-ins on the manifest's ports, and the main looper. */
public class Hosts {
    static BillingServer billing;
    static ContentServer content;

    static int port(Bundle settings, String key) {
        return Uri.parse(settings.getString(key)).getPort();
    }

    static boolean up(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts both stand-ins once; starts one again if a test stopped it. */
    public static synchronized void startServers() {
        try {
            Application app = RuntimeEnvironment.getApplication();
            Bundle s = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (billing == null || !up(port(s, "identifyUrl"))) billing = BillingServer.start(port(s, "identifyUrl"));
            if (content == null || !up(port(s, "contentUrl"))) content = ContentServer.start(port(s, "contentUrl"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static BillingServer billing() {
        return billing;
    }

    public static ContentServer content() {
        return content;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page that a showing dialog's web view holds (the content dialog), or null. */
    public static WebView page() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView w
                    && shadowOf(w).getLastLoadDataWithBaseURL() != null) return w;
        }
        return null;
    }

    /** Follows the page's first link that matches the pattern, as a tap on it would. */
    public static void follow(WebView page, String pattern) {
        Matcher m = Pattern.compile("href=\"(" + pattern + ")\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        if (!m.find()) fail("no link " + pattern);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, m.group(1));
    }

    /** The showing message dialog with that message, or null. */
    public static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog a && message.equals(String.valueOf(shadowOf(a).getMessage()))) return a;
        }
        return null;
    }

    /**
     * Sets the billing stand-in paid (the test's own call) and subscribes through the app's own
     * subscription screen, until the server confirmed it; then closes that screen and its dialogs.
     */
    public static void subscribe() {
        startServers();
        billing.setPaid(true);
        ActivityController<FlexionActivity> screen = Robolectric.buildActivity(FlexionActivity.class).setup();
        await(() -> page() != null);
        follow(page(), "[^\"]*\\?subscribe=\\d+");
        await(() -> dialog("You are subscribed.") != null);
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        screen.pause().stop().destroy();
    }
}
