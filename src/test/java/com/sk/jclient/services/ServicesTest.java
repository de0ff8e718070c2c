/*
 * Starts one client for the class in QA mode, with a contacts file named by the pim.contacts
 * property, a de-AT locale and standard output copied into a buffer, then calls device-side
 * services from scripts and checks their results. Scripts report back through eval, which puts an
 * expression's string value into the welcome label's text. Dialogs are opened on a separate
 * thread, because they block their script, and answered by invoking the dialog's command listener
 * through reflection; platform requests pass through a proxy around the emulator.
 */
package com.sk.jclient.services;

import static com.sk.jclient.ClientHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.AppController;
import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.ui.components.MainCanvas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The device-side services called by scripts on the running client (QA mode, a contacts file,
 * standard output copied): device, apploader, contactsmanager, dialog, log, skbufstat, qatest.
 */
public class ServicesTest {

    /**
     * Holds all output printed since the class started; tests only search it with contains, so
     * earlier output does not disturb them.
     */
    private static final ByteArrayOutputStream stdout = new ByteArrayOutputStream();

    @BeforeClass
    public static void startClient() throws Exception {
        File contacts = File.createTempFile("contacts", ".txt");
        contacts.deleteOnExit();
        // Each line has four semicolon-separated fields; the second line fills only the last
        // field, and the third leaves the first one empty.
        Files.write(contacts.toPath(), "Ann Smith;Ann;Smith;+15551234\n;;;5559999\n;Bob;Jones;5550000\n".getBytes("UTF-8"));
        System.setProperty("pim.contacts", contacts.getPath());
        // From de-AT, getcountrycode answers AT and getlanguagecode answers de.
        System.setProperty("microedition.locale", "de-AT"); // MicroEmulator sets none
        final PrintStream out = System.out;
        // Each byte goes both to the buffer and to the real output, with autoflush on.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                stdout.write(b);
                out.write(b);
            }
        }, true));
        ClientHarness.start("QATest", "true");
    }

    /** The value of a script expression, as a string. */
    private static String eval(String expression) {
        // Adding the result to '' turns any value into a string, so a missing value reads back as
        // undefined.
        JsArgs.getInstance().execute("ui.welcome.text = '' + (" + expression + ");");
        return text("ui.welcome");
    }

    private static String text(String component) {
        return MainCanvas.getInstance().findComponent(component).getProperty("text").toString();
    }

    @Test
    public void deviceCommandsAnswer() throws Exception {
        AppController.resourceStore.writeBytes("/CA/a.txt", "a".getBytes());
        String[] calls = {
            "getbuildversion()", "4.0.3",
            "getappproperty('HomeUrl')", "/CA/home.xml",
            "getappproperty('Unset', 'default')", "default",
            "getcountrycode()", "AT",
            "getlanguagecode()", "de",
            "getsystemproperty('microedition.platform')", "MicroEmulator-2.0",
            "getsystemproperty()", "undefined",
            "fileexists('/CA/a.txt')", "true",
            "fileexists('/CA/none.txt')", "false",
            "copyfile('/CA/a.txt', '/CA/b.txt')", "true",
            "fileexists('/CA/b.txt')", "true",
            "deletefile('/CA/b.txt')", "true",
            "fileexists('/CA/b.txt')", "false",
            "listfiles('/CA/', '*.txt')", "a.txt,/CA/",
            "isinforeground()", "true",
            "getdeviceplatform()", "MIDP",
        };
        for (int i = 0; i < calls.length; i += 2) {
            // replaceFirst splits each call at its first parenthesis: getappproperty('HomeUrl')
            // becomes sk.getService('device.getappproperty')('HomeUrl'). The pairs run in order,
            // so copyfile, the existence checks and deletefile build on each other.
            assertEquals(calls[i], calls[i + 1], eval("sk.getService('device." + calls[i].replaceFirst("\\(", "')(")));
        }
        // The getsystemproperty call without an argument, made above, printed this and answered
        // undefined.
        assertTrue(stdout.toString().contains("Error: getsystemproperty takes one attribute!"));
        // gettime answers whole seconds; one second of slack covers a tick between reading now and
        // making the call.
        long now = System.currentTimeMillis() / 1000;
        long time = Long.parseLong(eval("sk.getService('device.gettime')()"));
        assertTrue(time >= now && time <= now + 1);
    }

    @Test
    public void apploaderOpensPagesThroughTheHost() throws Exception {
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final List<String> requested = new ArrayList<String>();
        // The proxy records each platformRequest URL and throws ConnectionNotFoundException for a
        // nohandler: URL before it reaches the host; all other calls, and the accepted requests,
        // go on to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requested.add((String) args[0]);
                            if (args[0].toString().startsWith("nohandler:")) {
                                throw new ConnectionNotFoundException(args[0].toString());
                            }
                        }
                        return method.invoke(host, args);
                    }
                }));
        try {
            JsArgs.getInstance().execute("function opened() { ui.title.text = 'opened'; } function failed() { ui.title.text = 'failed'; }");
            // openpage answers true and runs the success script when the host takes the URL, and
            // answers false and runs the failure script when the host throws.
            assertEquals("true", eval("sk.getService('apploader.openpage')('http://example.com/', 'opened()', 'failed()')"));
            assertEquals("opened", text("ui.title"));
            assertEquals("false", eval("sk.getService('apploader.openpage')('nohandler:x', 'opened()', 'failed()')"));
            assertEquals("failed", text("ui.title"));
            // dialnumber reaches the host as a tel: request, which the recorded list confirms.
            assertEquals("true", eval("sk.getService('device.dialnumber')('5551234')"));
            assertEquals(Arrays.asList("http://example.com/", "nohandler:x", "tel:5551234"), requested);
        } finally {
            // Restored in finally, so later tests use the real emulator even if an assertion
            // fails.
            MIDletBridge.setMicroEmulator(host);
        }
    }

    /**
     * first restarts the walk, and next steps to each entry while hasMore holds. For every entry,
     * field 115 equals the telephone number, and the third entry's full name is built from its
     * first and last names.
     */
    @Test
    public void contactsWalkTheContactBook() throws Exception {
        // field 105, the formatted name, only Ann has; 999 is no field of the list: both empty
        assertEquals("Ann Smith +15551234 +15551234 Ann Smith| 5559999 5559999 |Bob Jones 5550000 5550000 |[]", eval("(function () {"
                + " function c(m) { return sk.getService('contactsmanager.' + m); }"
                + " var all = ''; c('first')();"
                + " while (c('hasMore')()) { c('next')(); all += c('getFullName')() + ' ' + c('getTelephone')() + ' ' + c('getField')(115) + ' ' + c('getField')(105) + '|'; }"
                + " return all + '[' + c('getField')(999) + ']'; })()"));
    }

    @Test
    public void dialogsReturnWhatWasEnteredOrMinusOne() throws Exception {
        // a dialog blocks its script: the script runs on a thread, the test answers on the phone
        TextBox box = (TextBox) ask("sk.getService('dialog.enternumber')('Number?', '12')");
        // The box opens showing the default value that was given to the dialog.
        assertEquals("12", box.getString());
        box.setString("345");
        answer(box, Command.OK, "345");
        // Cancel answers -1 rather than any text.
        answer(ask("sk.getService('dialog.enterphonenumber')('Phone?')"), Command.CANCEL, "-1");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) ask(
                "sk.getService('dialog.listselection')('Pick', 'Two', 'a:One,b:Two,c:Three')");
        // The default 'Two' preselects index 1; choosing index 2 answers its key c, not its label.
        assertEquals(1, list.getSelectedIndex());
        list.setSelectedIndex(2, true);
        answer(list, Command.OK, "c");
        Alert alert = (Alert) ask("sk.getService('dialog.alert')('Saved', 'Title')");
        assertEquals("Saved", alert.getString());
        // An alert returns no value, which eval shows as undefined.
        answer(alert, Command.OK, "undefined");
    }

    /**
     * Remembers what is shown, runs the script on a thread of its own because the dialog blocks it
     * until answered, and returns the new displayable once the display changes.
     */
    private static Displayable ask(final String dialog) throws Exception {
        final Displayable before = Display.getDisplay(Main.instance).getCurrent();
        new Thread() {
            public void run() {
                eval(dialog);
            }
        }.start();
        waitFor("the dialog", () -> Display.getDisplay(Main.instance).getCurrent() != before);
        return Display.getDisplay(Main.instance).getCurrent();
    }

    /** Fires the shown dialog's command of that type as the phone does, and waits for the answer. */
    private static void answer(Displayable dialog, int commandType, final String expected) throws Exception {
        // getCommands and getCommandListener are not public, so they are reached through
        // reflection; if several commands share the type, the last one is used.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command command = null;
        for (Object c : (Vector) commands.invoke(dialog)) {
            command = ((Command) c).getCommandType() == commandType ? (Command) c : command;
        }
        if (command == null) { // a List's select command is not among its commands
            Field select = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
            select.setAccessible(true);
            command = (Command) select.get(dialog);
        }
        ((CommandListener) listener.invoke(dialog)).commandAction(command, dialog);
        // An answer counts only once the script has written it and the canvas is shown again, so
        // the next dialog starts from the canvas.
        waitFor("the answer " + expected, () -> expected.equals(text("ui.welcome"))
                && Display.getDisplay(Main.instance).getCurrent() == MainCanvas.getInstance());
    }

    @Test
    public void logPrintsAndBufferStatsAnswer() throws Exception {
        eval("sk.getService('log.print')('hello', 42)");
        // log.print joins its arguments with spaces after a LOG: prefix.
        assertTrue(stdout.toString().contains("LOG: hello 42"));
        // Only checks that the buffer figures are consistent and positive, not their exact sizes.
        assertEquals("true", eval("(function (s) { return s.total >= s.used && s.used > 0 && s.free > 0 && s.start > 0; })"
                + "(sk.getService('skbufstat.get')())"));
    }

    @Test
    public void qatestSavesTheScreenAsBmp() throws Exception {
        // Waits until two snapshots taken 300 ms apart match, so the saved screen and the later
        // comparison see the same frame.
        waitFor("a still screen", () -> {
            int[] before = screen();
            Thread.sleep(300);
            return Arrays.equals(before, screen());
        });
        JsArgs.getInstance().execute("sk.getService('qatest.savescreen')('screen.bmp');");
        BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(AppController.resourceStore.read("screen.bmp")));
        int w = bmp.getWidth();
        // The BMP must have the buffer's width; its pixels are then compared row by row with a
        // fresh snapshot.
        assertEquals(MainCanvas.getInstance().getBuffer().getWidth(), w);
        assertArrayEquals(screen(), bmp.getRGB(0, 0, w, bmp.getHeight(), null, 0, w));
    }

    /** The screen that the canvas keeps in QA mode, opaque. */
    private static int[] screen() {
        Image screen = MainCanvas.getInstance().getBuffer();
        int w = screen.getWidth(), h = screen.getHeight();
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is forced to opaque so the values can equal the opaque ARGB pixels read back
            // from the BMP.
            pixels[i] |= 0xFF000000;
        }
        return pixels;
    }
}
