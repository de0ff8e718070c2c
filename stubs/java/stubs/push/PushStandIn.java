/*
 * Stand-in for the phone's push registry, SMS push and wake-up alarms, which MicroEmulator
 * lacks (its PushRegistry lists nothing and refuses every alarm; it opens no sms:// connection).
 * Installed with MicroEmulator's command-line option  --impl stubs.push.PushStandIn , which
 * calls registerImplementation: that makes this object the PushRegistry delegate and
 * SmsConnector the "sms" connector. (javax.microedition.io.PushRegistry picks its delegate
 * once, when first used, which is after --impl has run.)
 *
 * System properties:
 *   push.sms.file   a file; while it holds an unread message, listConnections(true) lists
 *                   sms://:<port> and receive() on that connection gives its text (UTF-8)
 *   push.sms.port   the SMS push port, default 5000
 *   push.sms.sender the sender's number of the waiting message (its address is
 *                   "sms://<number>"); none: the sender is unknown (address null)
 *   push.alarm.file if set, every registerAlarm writes the alarm time (ms since 1970, decimal,
 *                   no newline) to this file; every registerAlarm also prints
 *                   "push alarm: <midlet> at <time>" to stdout
 *
 * sms://:<port> counts as registered for the running MIDlet, with the AllowedSender filter of
 * the JAD's MIDlet-Push-<n> entry for it ("sms://:5000, <class>, <filter>"), or "*" when the JAD
 * has none. Other connections are recorded by registerConnection.
 */
package stubs.push;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

public final class PushStandIn implements ImplementationInitialization, PushRegistryDelegate, Implementation {

    private final Hashtable connections = new Hashtable(); // connection -> {midlet, filter}
    private final Hashtable alarms = new Hashtable();      // midlet -> Long time

    /** The SMS push connection string, e.g. "sms://:5000". */
    static String smsUrl() {
        return "sms://:" + smsPort();
    }

    static int smsPort() {
        return Integer.parseInt(System.getProperty("push.sms.port", "5000").trim());
    }

    // ---- ImplementationInitialization ----

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
        ImplFactory.registerGCF("sms", new SmsConnector());
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    // ---- PushRegistryDelegate ----

    public synchronized void registerConnection(String connection, String midlet, String filter)
            throws ClassNotFoundException, IOException {
        if (connection == null || midlet == null || filter == null) {
            throw new NullPointerException();
        }
        // Unlike MIDP's PushRegistry, this does not check the MIDlet class or the connection
        // string, and it replaces an already registered connection instead of refusing it with
        // IOException.
        connections.put(connection, new String[] { midlet, filter });
    }

    public synchronized boolean unregisterConnection(String connection) {
        return connection != null && connections.remove(connection) != null;
    }

    public synchronized String[] listConnections(boolean available) {
        Vector list = new Vector();
        String sms = smsUrl();
        if (!available) {
            for (Enumeration e = connections.keys(); e.hasMoreElements();) {
                list.addElement(e.nextElement());
            }
            // The SMS URL is listed even after unregisterConnection, unlike a real registry.
            if (!list.contains(sms)) {
                list.addElement(sms);
            }
        } else if (SmsConnection.messageWaiting()) {
            list.addElement(sms); // the only connection that can have input waiting
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    public synchronized String getMIDlet(String connection) {
        String[] entry = (String[]) connections.get(connection);
        if (entry != null) {
            return entry[0];
        }
        if (smsUrl().equals(connection)) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            return midlet == null ? null : midlet.getClass().getName();
        }
        return null;
    }

    public synchronized String getFilter(String connection) {
        String[] entry = (String[]) connections.get(connection);
        if (entry != null) {
            return entry[1];
        }
        if (!smsUrl().equals(connection)) {
            return null;
        }
        String push;
        for (int n = 1; (push = MIDletBridge.getAppProperty("MIDlet-Push-" + n)) != null; n++) {
            String[] fields = push.split(",");
            if (fields.length == 3 && fields[0].trim().equals(connection)) {
                return fields[2].trim();
            }
        }
        return "*";
    }

    public synchronized long registerAlarm(String midlet, long time)
            throws ClassNotFoundException, ConnectionNotFoundException {
        // Only null is refused, where MIDP throws ClassNotFoundException for any class outside the
        // suite; nothing launches the MIDlet at that time.
        if (midlet == null) {
            throw new ClassNotFoundException("no MIDlet class name");
        }
        Long previous = (Long) alarms.put(midlet, Long.valueOf(time));
        System.out.println("push alarm: " + midlet + " at " + time);
        String file = System.getProperty("push.alarm.file");
        if (file != null) {
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(Long.toString(time).getBytes("US-ASCII"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                System.out.println("push alarm: cannot write " + file + ": " + e);
            }
        }
        return previous == null ? 0 : previous.longValue();
    }
}
