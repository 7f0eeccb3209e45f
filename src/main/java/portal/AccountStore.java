/*
 * Keeps the player's portal login and last purchase in the RMS record store "account", and talks
 * to two services. Record 1 holds user, password, registered name and a connection-mode flag;
 * record 2 holds product code, payid and count. Each public action first calls init to reload the
 * JAD and platform settings. It then shows a blocking two-field form through ask, posts a form to
 * the portal server through post and reads its JSON reply, or hands card input to PaymentApi.
 * pendingOrder links purchase, hasPurchased and recordPurchase, so a charge has to come before its
 * check and its record.
 */
package portal;

import http.HttpRequest;
import http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import json.JsonArray;
import json.JsonObject;
import main.GameCanvas;
import main.MainMIDlet;
import payment.PaymentApi;

/**
 * The portal account (login kept in RMS), registration and achievement reports at the portal
 * server, and purchases through payment.PaymentApi at the billing URL. Settings come from the
 * JAD: portal-url, billing-charge-url, billing-check-url, cpid.
 */
public final class AccountStore {
    /**
     * Both values go into form bodies as they are, without urlEncode.
     */
    public static String partnerId = "";
    public static String userAgent = "";
    /** The billing payid of the last charge; callers null it before a purchase. */
    public static String pendingOrder;
    /**
     * Compared with the status in field 0 of the billing reply.
     */
    private static final String PAID = "1";
    private static String chargeUrl = "";
    private static String checkUrl = "";
    /**
     * volatile because the command listener sets it while the thread in ask polls it.
     */
    private static volatile Command chosen;

    public static void init(MIDlet midlet) {
        partnerId = property(midlet, "cpid", "");
        // A null midlet makes property read a system property instead of a JAD attribute.
        userAgent = property(null, "microedition.platform", "");
        // Without a portal-url attribute, serverUrl keeps its current value.
        PortalCanvas.serverUrl = property(midlet, "portal-url", PortalCanvas.serverUrl);
        chargeUrl = property(midlet, "billing-charge-url", "");
        checkUrl = property(midlet, "billing-check-url", "");
    }

    /** [0] user, [1] password, [2] the name registered here, [3] gameCode, [4] "true" for the other connection mode. */
    public static String[] loadAccount(MIDlet midlet, String gameCode) {
        // Record 1 holds four fields; gameCode is put at index 3 and the mode flag moves to index
        // 4. With no record stored, every field is "".
        String[] login = read(1, 4);
        return new String[] {login[0], login[1], login[2], gameCode, login[3]};
    }

    /** [0] user, [1] password, [2] the name registered here, [3] "true" for the other connection mode. */
    public static String[] loadCredentials() {
        return read(1, 4);
    }

    public static void saveLogin(String user, String password, boolean altRoute) {
        // The registered name is read back so that saving a new login keeps it; the flag is stored
        // as "true" or "false", which post compares with "true".
        write(1, new String[] {user, password, read(1, 4)[2], String.valueOf(altRoute)});
    }

    /** Asks a user name and password and registers them at the portal server; kept as the login when accepted. */
    public static void register(MIDlet midlet, PortalCanvas canvas, String gameCode) {
        init(midlet);
        String[] input = ask(midlet, canvas, "\u6ce8\u518c", "\u7528\u6237\u540d", "\u5bc6\u7801", 12);
        // The login is written only when the server accepts the registration; the same name is
        // kept as the registered name, and the mode flag starts as "false".
        if (input != null && post(midlet, canvas, "u=" + HttpRequest.urlEncode(input[0]) + "&p="
                + HttpRequest.urlEncode(input[1]) + "&cp=" + partnerId + "&ua=" + userAgent + "&gameCode=" + gameCode
                + "&keytext=reg")) {
            write(1, new String[] {input[0], input[1], input[0], "false"});
        }
    }

    public static void reportAchievement(MainMIDlet midlet, GameCanvas canvas, String label,
            String gameCode, String points, String text) {
        init(midlet);
        String[] login = loadCredentials();
        // The result is not used, so a failed report shows only post's alert.
        post(midlet, canvas, "u=" + HttpRequest.urlEncode(login[0]) + "&p=" + HttpRequest.urlEncode(login[1]) + "&cp="
                + partnerId + "&ua=" + userAgent + "&gameCode=" + gameCode + "&keytext=achievement&title="
                + HttpRequest.urlEncode(label) + "&score=" + points + "&cnt=" + HttpRequest.urlEncode(text));
    }

    /** Asks a card number and password and charges price (fen) for productCode; true only when the charge comes back paid. */
    public static boolean purchase(MainMIDlet midlet, GameCanvas canvas, String title, String gameCode,
            String productCode, String service, int price, boolean timeouts) {
        init(midlet);
        String[] card = ask(midlet, canvas, title, "\u5361\u53f7", "\u5bc6\u7801", 20);
        if (card == null) {
            return false;
        }
        // The order id joins gameCode, productCode and the current milliseconds, so two charges
        // made at different milliseconds get different ids.
        String[] reply = PaymentApi.charge(gameCode, service, gameCode + productCode + System.currentTimeMillis(),
                String.valueOf(price), productCode, card[0], card[1], chargeUrl, timeouts, "POST");
        // Any status other than "-1" keeps reply[1] as the pending payid, even when the charge is
        // not yet paid, so hasPurchased can ask about it later.
        if (!reply[0].equals("-1")) {
            pendingOrder = reply[1];
        }
        return reply[0].equals(PAID);
    }

    /** Asks the billing service whether the pending order, or else the last recorded purchase, is paid. */
    public static boolean hasPurchased(MainMIDlet midlet, GameCanvas canvas, String gameCode) {
        init(midlet);
        // Falls back to field 1 of record 2, the payid written by recordPurchase; it is "" when no
        // purchase was recorded.
        String order = pendingOrder != null ? pendingOrder : read(2, 3)[1];
        return PaymentApi.checkOrder(order, checkUrl, false)[0].equals(PAID);
    }

    /** Keeps the completed purchase (product code, payid, count) in RMS. */
    public static void recordPurchase(String productCode, int count) {
        // Without a pending order, nothing is written.
        if (pendingOrder != null) {
            write(2, new String[] {productCode, pendingOrder, String.valueOf(count)});
        }
    }

    /**
     * A null src gives "", a null repl removes each match, and an empty find returns src
     * unchanged, since the loop guard stops the search. replace("a-b-c", "-", "+") gives "a+b+c".
     */
    public static String replace(String src, String find, String repl) {
        if (src == null) {
            return "";
        }
        if (repl == null) {
            repl = "";
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while (find.length() > 0 && (at = src.indexOf(find, from)) >= 0) {
            sb.append(src.substring(from, at)).append(repl);
            from = at + find.length();
        }
        return sb.append(src.substring(from)).toString();
    }

    private static String property(MIDlet midlet, String name, String value) {
        String s = midlet == null ? System.getProperty(name) : midlet.getAppProperty(name);
        return s == null ? value : s;
    }

    /** Posts a form to the portal server; false, with the server's message shown, unless it answers r >= 0. */
    private static boolean post(MIDlet midlet, Displayable back, String body) {
        String message;
        try {
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            // The mode flag saved with the login picks the timeout argument of every portal post.
            HttpResponse response = HttpRequest.execute(new HttpRequest(PortalCanvas.serverUrl, "POST",
                    body.getBytes("UTF-8"), headers), loadCredentials()[3].equals("true"), "");
            // The body must hold a DataOutputStream UTF string (two length bytes, then the text)
            // containing a JSON array whose first element is an object. A non-200 answer leaves
            // data null, which throws here and ends in the alert.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.getData()));
            JsonObject entry = (JsonObject) new JsonArray(in.readUTF()).get(0);
            // A missing or non-numeric "r" throws NumberFormatException, which is shown like any
            // other failure.
            if (Integer.parseInt(entry.getString("r")) >= 0) {
                return true;
            }
            message = entry.getString("d");
        } catch (Exception e) {
            message = e.toString();
        }
        // The alert is shown first, and back becomes current once it is dismissed.
        Display.getDisplay(midlet).setCurrent(new Alert(null, message, null, AlertType.ERROR), back);
        return false;
    }

    /** Shows a form with two fields and waits; their values on OK, null on back. */
    private static String[] ask(MIDlet midlet, Displayable back, String title, String first, String second, int size) {
        Form form = new Form(title);
        TextField a = new TextField(first, "", size, TextField.ANY);
        TextField b = new TextField(second, "", size, TextField.PASSWORD);
        form.append(a);
        form.append(b);
        form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
        // Reset before the form appears, so a command left from an earlier form cannot end the
        // wait at once.
        chosen = null;
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                chosen = c;
            }
        });
        Display.getDisplay(midlet).setCurrent(form);
        // The calling thread blocks here until the listener sets chosen, so ask has to run on a
        // thread other than the one that delivers command events.
        while (chosen == null) {
            try {
                Thread.sleep(60L);
            } catch (InterruptedException e) {
            }
        }
        Display.getDisplay(midlet).setCurrent(back);
        return chosen.getCommandType() == Command.OK ? new String[] {a.getString(), b.getString()} : null;
    }

    private static String[] read(int id, int count) {
        String[] values = new String[count];
        RecordStore store = null;
        try {
            for (int i = 0; i < count; i++) {
                // Every field starts as "", so a missing store, a missing record or a short record
                // leaves the remaining fields empty.
                values[i] = "";
            }
            // false: reading never creates the store.
            store = RecordStore.openRecordStore("account", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            for (int i = 0; i < count; i++) {
                values[i] = in.readUTF();
            }
        } catch (Exception e) {
            // nothing kept yet
        }
        close(store);
        return values;
    }

    private static void write(int id, String[] values) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeUTF(values[i] == null ? "" : values[i]);
            }
            store = RecordStore.openRecordStore("account", true);
            // Record IDs start at 1; padding with empty records until IDs 1 and 2 exist lets
            // setRecord work for either record, whichever is written first.
            while (store.getNextRecordID() <= 2) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        close(store);
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
