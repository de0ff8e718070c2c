/*
 * Part of the SMS push stand-in (see PushStandIn): a JSR-120 MessageConnection. The inbox is
 * the file named by the system property push.sms.file: a message waits while that file exists
 * and its text (UTF-8, taken as-is) or modification time differ from the last message received.
 * receive() on the push port (sms://:<push.sms.port>) returns it as a TextMessage whose
 * timestamp is the file's modification time and whose address is "sms://" and the number that
 * push.sms.sender names (none: the sender is unknown, address null),
 * blocking until one waits. This stand-in cannot send.
 */
package stubs.push;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsConnection implements MessageConnection {

    // the last message received: the inbox file's text and modification time
    private static String receivedText;
    private static long receivedTime;

    private final String url;
    private final boolean server;
    private final int port;
    private boolean closed;

    SmsConnection(String url, boolean server, int port) {
        this.url = url;
        this.server = server;
        this.port = port;
    }

    static boolean messageWaiting() {
        return takeMessage(false) != null;
    }

    /** The waiting message, or null; marks it received if take. */
    private static synchronized Text takeMessage(boolean take) {
        String path = System.getProperty("push.sms.file");
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        long time = file.lastModified();
        String text;
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
                text = new String(bytes.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        if (time == receivedTime && text.equals(receivedText)) {
            return null;
        }
        if (take) {
            receivedText = text;
            receivedTime = time;
        }
        String sender = System.getProperty("push.sms.sender");
        return new Text(sender == null ? null : "sms://" + sender, text, new Date(time));
    }

    public Message receive() throws IOException {
        synchronized (this) {
            if (closed) {
                throw new IOException("connection is closed");
            }
        }
        if (!server) {
            throw new IOException("receive on a client connection: " + url);
        }
        while (true) {
            // Only the push port has an inbox: a server connection on another port waits until
            // closed or interrupted and never receives anything.
            if (port == PushStandIn.smsPort()) {
                Text message = takeMessage(true);
                if (message != null) {
                    return message;
                }
            }
            synchronized (this) {
                if (closed) {
                    throw new InterruptedIOException("connection closed during receive");
                }
                try {
                    wait(200); // look at the inbox file again
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("receive interrupted");
                }
                if (closed) {
                    throw new InterruptedIOException("connection closed during receive");
                }
            }
        }
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public Message newMessage(String type) {
        return newMessage(type, server ? null : url);
    }

    public Message newMessage(String type, String address) {
        // JSR-120 also allows BINARY_MESSAGE; here it throws IllegalArgumentException.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(address, null, null);
    }

    public int numberOfSegments(Message message) {
        return 0; // cannot be sent
    }

    public void send(Message message) throws IOException {
        throw new IOException("the SMS stand-in cannot send messages");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("the SMS stand-in has no message listeners; use receive()");
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp;

        Text(String address, String text, Date timestamp) {
            this.address = address;
            this.text = text;
            this.timestamp = timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }
}
