package com.ea.nfsshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The subscription gate and portal. The game goes on only with a subscription that the server
 * confirmed and that has not expired (its expiry, saved by saveSettings from the server's answer).
 * Otherwise this activity opens: it identifies the user, shows the portal and, in the content
 * dialog, the pages whose links subscribe; once subscribed it starts the game again.
 */
public class FlexionActivity extends Activity {
    static FlexionActivity instance;
    /** The activity whose queued network task FlexionActivityRunnable starts. */
    static FlexionActivity delegate;
    static boolean subscribed;
    static int subscriptionCount;
    static int relaunchDelay;
    static boolean refreshRequested;
    /** The game activity that verifyOnCreate was given. */
    static Class<?> game = Main.class;

    String dialogTitle = "Subscription";
    String okLabel = "OK";
    String buttonLabel = "OK";
    String cancelLabel = "Cancel";
    String retryLabel = "Retry";
    String yesLabel = "Yes";
    String noLabel = "No";
    String closeLabel = "Close";
    String alternateLabel = "Other ways to pay";
    String waitMessage = "Please wait...";
    String errorMessage = "The request failed.";
    String networkErrorMessage = "The server cannot be reached. Check the connection and try again.";
    String checkFailedMessage = "The subscription could not be checked.";
    String subscribedMessage = "You are subscribed.";
    String notSubscribedMessage = "You are not subscribed yet.";
    String exitMessage = "Exit the game?";

    String identifyUrl, subscribeUrl, serverUrl, ogpHomeUrl, alternateUrl;
    int userId;
    String sessionId, deviceId, subscriberId, userName, authToken, accountInfo;
    int accountStatus;
    String accountName, linkedAccountName, accountDetail, accountMessage;
    int subscriptionStatus;
    long subscriptionExpiry;
    boolean serverFlag4, ogpAfterSubscribe, flag16Clear = true, serverFlag128, serverFlag2048;
    int ogpMode;
    long lastCheckTime, lastSyncTime, moSubscribeTime;
    int subscribeCode;
    int[] productIds;
    String[] productNames, productPrices, productDescriptions;
    int viewWidth, viewHeight;
    String currentContent, ogpContent;
    final ArrayList<String> visitedUrls = new ArrayList<>();
    final ArrayList<String> ogpHistory = new ArrayList<>();
    /** Names of the portal pages cached in getCacheDir(); the first is the home page. */
    final ArrayList<String> cachedPages = new ArrayList<>();
    boolean ogpExpanded;
    int backgroundColor = Color.BLACK;
    int gradientOuterColor = 0xff101030, gradientInnerColor = 0xff303070, gradientLowColor = 0xff202050, gradientHighColor = 0xff5050a0;

    LinearLayout rootView;
    TextView headerView, accountView;
    WebView ogpView, contentView;
    ProgressDialog progressDialog;
    Dialog ogpDialog, buttonDialog;
    final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static boolean verifyOnCreate(Activity activity) {
        game = activity.getClass();
        return verify(activity);
    }

    public static boolean verifyOnResume(Activity activity) {
        return verify(activity);
    }

    /** The game is going: ends a pending relaunch and this activity, left behind the game. */
    public static boolean verifyOnDestroy(Activity activity) {
        if (!confirmed(activity)) return false;
        relaunchDelay = 0;
        if (instance != null) instance.runOnUiThread(new ShutdownTask(instance));
        return true;
    }

    static boolean confirmed(Context c) {
        return c.getSharedPreferences("subscription", 0).getLong("expiry", 0) > System.currentTimeMillis();
    }

    static boolean verify(Activity activity) {
        if (confirmed(activity)) return true;
        // an open subscription screen comes back to the front; no second one starts
        if (!activity.isFinishing()) activity.startActivity(new Intent(activity, FlexionActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        try {
            Bundle s = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            identifyUrl = s.getString("identifyUrl");
            subscribeUrl = s.getString("subscribeUrl");
            serverUrl = s.getString("serverUrl");
            ogpHomeUrl = s.getString("ogpHomeUrl");
            alternateUrl = s.getString("alternateUrl");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        SharedPreferences settings = getSharedPreferences("subscription", 0);
        userId = settings.getInt("userId", 0);
        sessionId = settings.getString("sessionId", "");
        moSubscribeTime = settings.getLong("moSubscribeTime", 0);
        subscriptionExpiry = settings.getLong("expiry", 0);
        // "null" on a device without an id
        deviceId = String.valueOf(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        subscriberId = getSystemService(TelephonyManager.class).getNetworkOperator();
        viewWidth = getResources().getDisplayMetrics().widthPixels;
        viewHeight = getResources().getDisplayMetrics().heightPixels;

        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        headerView = new TextView(this);
        headerView.setText(dialogTitle);
        headerView.setTextColor(Color.WHITE);
        headerView.setPadding(12, 12, 12, 12);
        accountView = new TextView(this);
        ogpView = new WebView(this);
        ogpView.setWebViewClient(new OgpNavigationClient(this));
        rootView.addView(headerView);
        rootView.addView(accountView);
        rootView.addView(ogpView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(rootView);
        rootView.post(new ApplyStyleTask(this));
        queueTask(new IdentifyTask(this, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshRequested) rootView.post(new FlexionRefreshTask(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    /** Queues a network task; delegate.runTask() then starts it. */
    void queueTask(Runnable task) {
        tasks.add(task);
        delegate = this;
        runOnUiThread(new FlexionActivityRunnable(this));
    }

    /** Shows progressDialog and runs the next queued task on a worker thread; the task dismisses it. */
    void runTask() {
        if (progressDialog == null) progressDialog = ProgressDialog.show(this, null, waitMessage, true);
        new Thread(tasks.poll()).start();
    }

    /** Keeps the session and, while the server's answer says subscribed, the subscription's expiry. */
    void saveSettings() {
        getSharedPreferences("subscription", 0).edit().putInt("userId", userId).putString("sessionId", sessionId)
                .putLong("moSubscribeTime", moSubscribeTime).putLong("expiry", subscribed ? subscriptionExpiry : 0).apply();
    }

    /** Request header: code, user, session, login token. */
    void writeRequestHeader(DataOutputStream out, int code) throws IOException {
        out.writeShort(code);
        out.writeInt(userId);
        out.writeUTF(sessionId);
        out.writeUTF(authToken == null ? "" : authToken);
    }

    /** POSTs the request in the buffer; returns the stream it went through. */
    OutputStream sendRequest(HttpURLConnection conn, DataOutputStream out, ByteArrayOutputStream buffer) throws IOException {
        out.flush();
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(buffer.size());
        OutputStream os = conn.getOutputStream();
        os.write(buffer.toByteArray());
        os.flush();
        return os;
    }

    DataInputStream post(String url, DataOutputStream out, ByteArrayOutputStream buffer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(60000);
        sendRequest(conn, out, buffer).close();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("response error");
        return new DataInputStream(conn.getInputStream());
    }

    void identifyUser(ProgressDialog dialog) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeShort(1);
        out.writeInt(userId);
        out.writeUTF(sessionId);
        out.writeUTF(deviceId);
        out.writeUTF(subscriberId);
        out.write(0);
        DataInputStream in = post(identifyUrl, out, bo);
        sessionId = in.readUTF();
        userId = in.readInt();
        userName = in.readUTF();
    }

    /** The user has a session: keep it, then open the portal, and after it the content dialog. */
    void onIdentified(ProgressDialog dialog) {
        saveSettings();
        refreshRequested = true;
        openOgpSession("");
    }

    /** Logs in; answers the server's status, 0 when logged in. */
    int login(ProgressDialog dialog) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        writeRequestHeader(out, 100);
        DataInputStream in = post(serverUrl, out, bo);
        int status = in.read();
        if (status == 0) {
            authToken = in.readUTF();
            userId = in.readInt();
            accountInfo = in.readUTF();
        }
        return status;
    }

    void openOgp(ProgressDialog dialog) {
        new OgpContentTask(this, "").run();
    }

    void refresh() {
        queueTask(new RefreshTask(this));
    }

    /** One poll of an SMS subscription; non-zero once the server answered it. */
    int checkMoSubscribe(int subscribeCode, String session, int attempt, int attempts) {
        long checked = lastCheckTime;
        new MoSubscribeCheckTask(this, session, subscribeCode).run();
        return lastCheckTime != checked || subscribed ? 1 : 0;
    }

    String createMoSession(long time) {
        return userId + "-" + Long.toString(time, 36);
    }

    /** The session of the SMS subscription sent at that time, none when none was sent. */
    String expectedMoSession(long time) {
        return time == 0 ? null : createMoSession(time);
    }

    /** Sends one text of an SMS subscription, tagged with its session. */
    void sendSms(String number, String text, int subscribeCode, String session, int part, int parts) {
        SmsManager.getDefault().sendTextMessage(number, null, text + " " + session, null, null);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bo.write(buffer, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    /** A page's text, or null when the server did not answer OK. */
    String fetchUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(60000);
        return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? read(conn.getInputStream()) : null;
    }

    /** A portal page; ogp://session is the portal home in the user's session. */
    String fetchOgpString(String uri) throws IOException {
        return fetchUrl("ogp://session".equals(uri) ? ogpHomeUrl + "?session=" + sessionId : uri);
    }

    /** POSTs the action's form fields and shows the answer; -1 when the server did not take it. */
    int submitForm(String action) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(action).openConnection();
        conn.setConnectTimeout(60000);
        conn.setDoOutput(true);
        conn.getOutputStream().write(Uri.parse(action).getEncodedQuery().getBytes());
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return -1;
        reload(read(conn.getInputStream()));
        return 0;
    }

    void loadOgp(String url, boolean saveCache) {
        queueTask(new OgpFetchTask(this, url, saveCache));
    }

    /** "" opens the portal home in the user's session; a link from it is opened in the session too. */
    void openOgpSession(String url) {
        if ("".equals(url)) loadOgp("ogp://session", true);
        else loadOgp(Uri.parse(url).buildUpon().appendQueryParameter("session", sessionId).toString(), false);
    }

    void showOgpView() {
        runOnUiThread(new Runnable() {
            public void run() {
                headerView.setVisibility(ogpExpanded ? View.GONE : View.VISIBLE);
                accountView.setVisibility(ogpExpanded ? View.GONE : View.VISIBLE);
                ogpView.loadDataWithBaseURL(ogpHomeUrl, ogpContent, "text/html", "utf-8", null);
            }
        });
        if (refreshRequested) runOnUiThread(new FlexionRefreshTask(this));
    }

    void saveOgpCache(String uri, String content) throws IOException {
        String name = "ogp" + Integer.toHexString(uri.hashCode());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getCacheDir(), name)));
        out.writeUTF(content);
        out.close();
        cachedPages.add(name);
    }

    /** Puts the cached home page in ogpContent; null when there is none. */
    String loadCachedOgp() {
        if (cachedPages.isEmpty()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(getCacheDir(), cachedPages.get(0))))) {
            return ogpContent = in.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes the cached pages that are not kept. */
    void pruneCacheFiles(File dir, List<String> kept) {
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("ogp") && !kept.contains(f.getName())) f.delete();
        }
    }

    void deleteCacheFiles(File dir) {
        pruneCacheFiles(dir, new ArrayList<String>());
    }

    /** The content dialog, made when first needed. */
    Dialog contentDialog() {
        if (ogpDialog == null) {
            ogpDialog = new Dialog(this);
            ogpDialog.setTitle(dialogTitle);
            contentView = new WebView(this);
            contentView.setWebViewClient(new UrlOverrideClient(this));
            ogpDialog.setContentView(contentView);
        }
        return ogpDialog;
    }

    void showOgpPage(String url, String content) {
        runOnUiThread(new Runnable() {
            public void run() {
                contentDialog();
                contentView.loadDataWithBaseURL(url, content, "text/html", "utf-8", null);
            }
        });
    }

    void displayOgpContent() {
        runOnUiThread(new Runnable() {
            public void run() {
                contentDialog().show();
            }
        });
    }

    void reload(String content) {
        showOgpPage(null, content);
    }

    void loadUrl(String url) {
        contentDialog().show();
        contentView.loadUrl(url);
    }

    void openSubscribePage() {
        runOnUiThread(new LoadUrlTask(this, subscribeUrl + "?session=" + sessionId));
    }

    /** A link in the content dialog: account, unsubscribe, SMS or plain subscribe, else an action. */
    void handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("subscribe");
        if (code != null) subscribeCode = Integer.parseInt(code);
        if (uri.getQueryParameter("account") != null) queueTask(new AccountLoginTask(this));
        else if (uri.getQueryParameter("unsubscribe") != null) queueTask(new UnsubscribeTask(this));
        else if (uri.getQueryParameter("sms") != null) queueTask(new MoSubscribeStartTask(this, uri.getQueryParameter("sms"), subscribeCode));
        else if (code != null) queueTask(new SubscribeRequestTask(this, subscribeCode));
        else queueTask(new OgpActionTask(this, url));
    }

    void updateAccountView() {
        runOnUiThread(new Runnable() {
            public void run() {
                accountView.setText(userName + ": " + accountInfo + "\n" + accountName + " " + linkedAccountName + "\n"
                        + accountDetail + "\n" + accountMessage);
            }
        });
    }

    /** A message dialog; its buttons do what its code asks, and with exit set, closing it ends the app. */
    void showMessageDialog(String title, String message, int code, String positive, String negative, boolean cancelable, boolean exit) {
        runOnUiThread(new Runnable() {
            public void run() {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        onMessageButton(code, which == DialogInterface.BUTTON_POSITIVE, exit);
                    }
                };
                AlertDialog.Builder b = new AlertDialog.Builder(FlexionActivity.this).setTitle(title).setMessage(message).setCancelable(cancelable)
                        .setPositiveButton(positive, l).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                onMessageButton(code, false, exit);
                            }
                        });
                if (negative != null) b.setNegativeButton(negative, l);
                b.show();
            }
        });
    }

    void onMessageButton(int code, boolean positive, boolean exit) {
        if (code == 1001 && positive) exitApp();
        else if ((code == 1202 || code == 1204) && positive) queueTask(new MoSubscribeCheckTask(this, createMoSession(moSubscribeTime), subscribeCode));
        else if (code == 1200) launchGame();
        else if (code == 1300 && positive) queueTask(new AccountLoginTask(this));
        else if (exit) exitApp();
    }

    Button createButton(int id, String label) {
        Button b = new Button(this);
        b.setId(id);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonDialog.dismiss();
                if (id == 78708738) {
                    refreshRequested = true;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alternateUrl)));
                } else if (id == 78708736) {
                    ogpDialog.dismiss();
                    ogpDialog = null;
                }
            }
        });
        return b;
    }

    void showButtonDialog(String title, String message, Button[] buttons, boolean cancelable) {
        runOnUiThread(new DialogShowTask(this, message, title, buttons, cancelable));
    }

    void displayButtonDialog(String message, String title, Button[] buttons, boolean cancelable) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(message);
        layout.addView(text);
        for (Button b : buttons) layout.addView(b);
        buttonDialog = new Dialog(this);
        buttonDialog.setTitle(title);
        buttonDialog.setCancelable(cancelable);
        buttonDialog.setContentView(layout);
        buttonDialog.show();
    }

    /** Starts the game again now that it may run; with a relaunch delay, this activity returns after it. */
    void launchGame() {
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(new Intent(FlexionActivity.this, game));
            }
        });
        if (relaunchDelay > 0) new RelaunchThread(this).start();
    }

    void exitApp() {
        finishAffinity();
    }

    void shutdown() {
        finish();
    }
}
