/*
 * Part of the SMS push stand-in (see PushStandIn): MicroEmulator's Connector delegate for the
 * "sms" scheme. Opens "sms://:<port>" (server mode: receives) and "sms://<number>[:<port>]"
 * (client mode) as SmsConnection objects.
 */
package stubs.push;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.io.ConnectorAdapter;

final class SmsConnector extends ConnectorAdapter {

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (!name.toLowerCase().startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        String rest = name.substring("sms://".length());
        int colon = rest.indexOf(':');
        String host = colon < 0 ? rest : rest.substring(0, colon);
        int port = -1;
        if (colon >= 0) {
            try {
                port = Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad port in " + name);
            }
        }
        if (host.length() == 0 && port < 0) {
            throw new IllegalArgumentException("a server sms URL needs a port: " + name);
        }
        return new SmsConnection(name, host.length() == 0, port);
    }
}
