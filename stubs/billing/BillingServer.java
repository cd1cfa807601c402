/*
 * Answers on a loopback HttpServer, one exchange at a time. Binary POST replies are written field
 * by field from fixed values, a user counter, a session counter and the paid flag, while other
 * requests get fixed HTML pages. All of this is made up here, so these replies show nothing of how
 * a real billing server answers.
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stands in for the subscription (billing) server, on loopback. POSTs carry the app's binary
 * requests (identify at /identify, coded requests at /subscribe and /server); GETs answer small
 * HTML pages (content pages, the subscribe page, the portal). Users are unpaid: a subscribe
 * request is refused and a check says not subscribed, until a test calls setPaid(true).
 */
public class BillingServer {
    private final HttpServer server;
    private final String base;
    private volatile boolean paid;
    private int users;
    private int sessions;

    private BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + port;
        server.createContext("/", this::handle);
        server.start();
    }

    public static BillingServer start(int port) throws IOException {
        return new BillingServer(port);
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(x.getRequestBody().readAllBytes()));
        if ("POST".equals(x.getRequestMethod()) && !path.equals("/form")) {
            answer(path, in, new DataOutputStream(bo));
        } else {
            bo.write(page(path).getBytes("UTF-8"));
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        x.sendResponseHeaders(200, bo.size());
        x.getResponseBody().write(bo.toByteArray());
        x.close();
    }

    private void answer(String path, DataInputStream in, DataOutputStream out) throws IOException {
        int code = in.readShort();
        int user = in.readInt();
        String session = in.readUTF();
        if (path.equals("/identify")) {
            in.readUTF(); // device id
            in.readUTF(); // subscriber id
            in.read(); // mode
            if (user == 0) user = ++users;
            out.writeUTF(session.isEmpty() ? "session" + ++sessions : session);
            out.writeInt(user);
            out.writeUTF("Player " + user);
            return;
        }
        in.readUTF(); // token
        out.write(0);
        switch (code) {
        case 100: // login
            out.writeUTF("token" + user);
            out.writeInt(user);
            out.writeUTF(paid ? "Subscribed" : "Not subscribed");
            break;
        case 140: // account
            out.write(paid ? 1 : 0);
            out.writeLong(user);
            out.writeUTF("Player " + user);
            out.writeLong(0);
            out.writeUTF("");
            out.writeUTF(paid ? "Monthly subscription" : "No subscription");
            out.writeUTF("Thank you for playing.");
            break;
        case 130: // unsubscribe
            paid = false;
            out.write(0);
            out.writeUTF("Your subscription has been cancelled.");
            break;
        case 210: // content: content, "", width, height
            in.readUTF();
            in.readUTF();
            in.readShort();
            in.readShort();
            out.writeUTF(base + "/page/offers");
            break;
        case 330: // SMS subscription check: session, product
            in.readUTF();
            in.readShort();
            out.write(paid ? 1 : 0);
            status(out, "", paid);
            out.writeShort(paid ? 1 : 0); // relaunch delay, seconds
            break;
        case 900: // parts: count, then ids, 120 (subscribe) with its product
            int product = 0;
            for (int n = in.readInt(); n > 0; n--) {
                if (in.readInt() == 120) product = in.readInt();
            }
            // product 7 is offered: subscribed when paid, else refused; others: no message (subscribe page)
            int err = product != 7 ? 1 : paid ? 0 : 3;
            out.write(0);
            out.write(err);
            status(out, err == 0 ? "You are subscribed." : err == 3 ? "Payment refused: no billing for this account." : "", err == 0);
            out.write(0);
            out.write(1);
            out.writeInt(7);
            out.writeUTF("Monthly");
            out.writeUTF("1.00");
            out.writeUTF("All levels for a month");
            break;
        }
    }

    /** message, count, status, expiry, flags, portal mode */
    private void status(DataOutputStream out, String message, boolean subscribed) throws IOException {
        out.writeUTF(message);
        out.writeShort(subscribed ? 1 : 0);
        out.write(subscribed ? 1 : 0);
        out.writeLong(subscribed ? System.currentTimeMillis() + 30 * 86400000L : 0);
        out.writeInt(0);
        out.write(1);
    }

    private String page(String path) {
        String a = "<a href=\"" + base;
        if (path.equals("/page/offers") || path.equals("/subscribe")) {
            return "<h3>Subscribe</h3>" + a + "/buy?subscribe=7\">Subscribe</a> "
                    + a + "/buy?subscribe=7&sms=sms://5551%20SUB%207,5552%20YES\">Subscribe by SMS</a> "
                    + a + "/buy?account=1\">Account</a> " + a + "/buy?unsubscribe=1\">Unsubscribe</a> "
                    + a + "/buy?subscribe=9\">Yearly</a> " + a + "/page/help\">Help</a> "
                    + a + "/page/offers?doCancel=1\">Close</a>";
        }
        if (path.equals("/ogp/home")) {
            return "<h3>Portal</h3>" + a + "/ogp/news\">News</a> " + a + "/ogp/news?target=browser\">Web</a> "
                    + "<a href=\"ogp://toggle\">Toggle</a> <a href=\"ogp://refresh\">Refresh</a> <a href=\"ogp://exit\">Exit</a>";
        }
        if (path.startsWith("/ogp/")) {
            return "<h3>News</h3><a href=\"ogp://back\">Back</a> <a href=\"ogp://home\">Home</a>";
        }
        return "<p>" + path.substring(1) + "</p>" + a + "/form?doSubmit=1&name=player\">Send</a> "
                + a + "/page/offers?doCancel=1\">Close</a>";
    }
}
