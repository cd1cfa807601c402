/*
 * Checks the subscription gate in front of the game. Main finishes and starts FlexionActivity
 * unless the user is subscribed. FlexionActivity identifies the user with the billing server,
 * shows a portal view and a content web view, and acts on the links in their pages. open starts
 * the servers, sets whether billing reports the user as paid and waits until a page is served.
 * Hosts.follow takes a link that matches a pattern in a view's page, and press clicks a dialog
 * button found by the dialog's message, then lets the main looper run.
 */
package com.ea.nfsshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.telephony.SmsManager;
import android.view.View;

import host.Hosts;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class FlexionTest {
    /** The subscription screen, once it shows the content dialog. */
    static FlexionActivity open(boolean paid) {
        Hosts.startServers();
        Hosts.billing().setPaid(paid);
        FlexionActivity a = Robolectric.buildActivity(FlexionActivity.class).setup().get();
        Hosts.await(() -> Hosts.page() != null);
        return a;
    }

    static String page(FlexionActivity a) {
        // This is the HTML last given to the content view through loadDataWithBaseURL, not a
        // loaded URL.
        return shadowOf(a.contentView).getLastLoadDataWithBaseURL().data;
    }

    static void press(String message, int button) {
        Hosts.dialog(message).getButton(button).performClick();
        Hosts.idle();
    }

    @Test
    public void unpaidMainOpensSubscriptionScreenAndFinishes() {
        FlexionActivity.subscribed = true; // the flag alone, without the server's confirmation, does not pass
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.isFinishing());
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(FlexionActivity.class.getName(), gate.getComponent().getClassName());
        // an open subscription screen comes back; no second one starts
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, gate.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Main starts exactly one activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void identifyGivesSessionThenPortalAndContent() {
        FlexionActivity a = open(false);
        // The session id from identify is also saved in the subscription preferences.
        assertTrue(a.sessionId.startsWith("session"));
        assertEquals(a.sessionId, a.getSharedPreferences("subscription", 0).getString("sessionId", ""));
        assertTrue(a.headerView.getBackground() instanceof GradientDrawable);
        assertTrue(a.ogpContent.contains("Portal"));
        assertTrue(page(a).contains("Subscribe"));
    }

    @Test
    public void refusedSubscribeRequestShowsButtonDialog() {
        FlexionActivity a = open(false);
        Hosts.follow(a.contentView, "[^\"]*\\?subscribe=7");
        Hosts.await(() -> a.buttonDialog != null);
        // A refused request shows the button dialog with its buttons; the clicked one closes it
        // with no portal dialog and no confirmation.
        assertTrue(a.buttonDialog.findViewById(78708737) != null && a.buttonDialog.findViewById(78708738) != null);
        a.buttonDialog.findViewById(78708736).performClick();
        assertFalse(a.buttonDialog.isShowing());
        assertNull(a.ogpDialog);
        assertFalse(FlexionActivity.confirmed(a));
    }

    @Test
    public void requestWithoutMessageOpensSubscribePage() {
        FlexionActivity a = open(false);
        Hosts.follow(a.contentView, "[^\"]*\\?subscribe=9");
        Hosts.await(() -> shadowOf(a.contentView).getLastLoadedUrl() != null);
        // When the answer has no message, the content view loads subscribeUrl with the session id
        // appended as ?session=.
        assertEquals(a.subscribeUrl + "?session=" + a.sessionId, shadowOf(a.contentView).getLastLoadedUrl());
    }

    @Test
    public void smsSubscribeSendsTextsAndUnpaidOffersRetry() {
        FlexionActivity a = open(false);
        // The SMS link texts 5552 with YES followed by the session built from moSubscribeTime.
        // Unpaid, the server then reports no subscription, and the dialog offers retryLabel.
        Hosts.follow(a.contentView, "[^\"]*&sms=[^\"]*");
        Hosts.await(() -> Hosts.dialog(a.notSubscribedMessage) != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5552", sms.getDestinationAddress());
        assertEquals("YES " + a.createMoSession(a.moSubscribeTime), sms.getText());
        assertEquals(a.retryLabel, Hosts.dialog(a.notSubscribedMessage).getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertFalse(FlexionActivity.confirmed(a));
    }

    @Test
    public void paidSmsSubscriptionStartsGameRelaunchesAndShutsDown() {
        FlexionActivity a = open(true);
        Hosts.follow(a.contentView, "[^\"]*&sms=[^\"]*");
        // the game starts, then after the server's relaunch delay this screen comes back to the front
        Hosts.await(() -> shadowOf(a).peekNextStartedActivity() != null && shadowOf(a).peekNextStartedActivity().getFlags() != 0);
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(a).getNextStartedActivity().getFlags());
        assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Once paid, a new Main passes the gate, and ending it leaves the subscription screen
        // finishing too.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        assertFalse(main.get().isFinishing());
        main.pause().stop().destroy();
        assertTrue(a.isFinishing());
    }

    @Test
    public void subscribedUserReachesGame() {
        Hosts.subscribe();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void portalBackHomeToggleAndCachedPage() {
        FlexionActivity a = open(false);
        String home = a.ogpContent;
        Hosts.follow(a.ogpView, "[^\"]*/ogp/news");
        Hosts.await(() -> a.ogpHistory.size() == 2);
        // back and home show the cached home page at once, without a request
        Hosts.follow(a.ogpView, "ogp://back");
        // back and home show the cached first page, so ogpContent matches at once and the history
        // drops back to one entry.
        assertEquals(home, a.ogpContent);
        assertEquals(List.of("ogp://session"), a.ogpHistory);
        Hosts.follow(a.ogpView, "[^\"]*/ogp/news");
        Hosts.await(() -> a.ogpHistory.size() == 2);
        Hosts.follow(a.ogpView, "ogp://home");
        assertEquals(home, a.ogpContent);
        Hosts.follow(a.ogpView, "ogp://toggle");
        assertEquals(View.GONE, a.headerView.getVisibility());
        Hosts.follow(a.ogpView, "[^\"]*target=browser");
        // A browser-targeted link opens an ACTION_VIEW intent instead of loading in the portal.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        Hosts.follow(a.ogpView, "ogp://exit");
        // Exit asks first, and only the positive answer finishes the activity.
        press(a.exitMessage, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void contentPageActions() {
        FlexionActivity a = open(false);
        assertEquals("token" + a.userId, a.authToken);
        Hosts.follow(a.contentView, "[^\"]*/page/help");
        // Each action answers with a page that the test recognises by a paragraph; cancel closes
        // the portal dialog.
        Hosts.await(() -> page(a).contains("<p>page/help</p>"));
        Hosts.follow(a.contentView, "[^\"]*doSubmit=[^\"]*");
        Hosts.await(() -> page(a).contains("<p>form</p>"));
        Hosts.follow(a.contentView, "[^\"]*doCancel=[^\"]*");
        Hosts.await(() -> a.ogpDialog == null);
    }

    @Test
    public void accountViewAndUnsubscribe() {
        FlexionActivity a = open(true);
        Hosts.follow(a.contentView, "[^\"]*account=1");
        Hosts.await(() -> a.accountView.getText().toString().contains("Monthly subscription"));
        Hosts.follow(a.contentView, "[^\"]*unsubscribe=1");
        Hosts.await(() -> Hosts.dialog("Your subscription has been cancelled.") != null);
        press("Your subscription has been cancelled.", AlertDialog.BUTTON_POSITIVE);
        Hosts.await(() -> a.accountView.getText().toString().contains("No subscription"));
    }

    @Test
    public void unansweredServerGivesNetworkErrorDialog() {
        Hosts.startServers();
        // With the billing server stopped, identify gets no answer; the network error dialog's
        // positive button finishes the activity.
        Hosts.billing().stop();
        FlexionActivity a = Robolectric.buildActivity(FlexionActivity.class).setup().get();
        Hosts.await(() -> Hosts.dialog(a.networkErrorMessage) != null);
        press(a.networkErrorMessage, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
