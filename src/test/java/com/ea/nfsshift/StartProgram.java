/*
 * Launches Main as the program does, then builds each activity that the previous one started, from
 * its own intent, until one starts nothing. Once no progress dialog is showing, it prints the last
 * screen and each showing dialog as text. print walks a view tree depth first and skips views that
 * are not visible: a web view prints its page with links as [text: href] and tags removed, a text
 * view prints its text, a button prints its text in brackets, and a group prints its children in
 * order.
 */
package com.ea.nfsshift;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import host.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (mvn -q test -Pstart), not a test: it does the host's part, launching Main with the
 * stand-ins running, follows the activity that Main starts and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        Hosts.startServers();
        Activity activity = Robolectric.buildActivity(Main.class).setup().get();
        Intent next;
        // getNextStartedActivity consumes each intent, so the loop stops at the first activity
        // that starts nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("== " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Waits until no progress dialog is showing, so the printout shows the settled screen and
        // not a loading state.
        Hosts.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        print(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        // A hidden or gone view prints nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            // Prefers the HTML given through loadDataWithBaseURL and otherwise prints the last
            // loaded URL.
            String html = page != null ? page.data : shadowOf((WebView) view).getLastLoadedUrl();
            // For example, <p>Go <a href="x">Help</a></p> becomes <p>Go [Help: x]</p>, then " Go
            // [Help: x] " once the tags are gone, and finally "Go [Help: x]".
            if (html != null) System.out.println(html.replaceAll("<a href=\"([^\"]*)\">([^<]*)</a>", "[$2: $1]").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A Button is also a TextView, so the check for a button sits inside this branch; an
            // empty text view prints nothing.
            System.out.println((view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
