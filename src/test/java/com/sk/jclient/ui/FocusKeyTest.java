/*
 * Drives /CA/ui/all.xml through CanvasDriver: each test opens the page afresh, sends key codes and
 * checks the focused item's name, component properties and painted pixels. As the tests use them,
 * -1 and -2 move up and down, -3 and -4 left and right, -5 fires and -6 is a softkey. Some tests
 * also go to plain.xml, a missing page and bad.xml, and use back to return. One test holds
 * JsArgs's lock to fix the order of two threads.
 */
package com.sk.jclient.ui;

import static com.sk.jclient.ClientHarness.waitFor;
import static com.sk.jclient.ui.CanvasDriver.downUntil;
import static com.sk.jclient.ui.CanvasDriver.focused;
import static com.sk.jclient.ui.CanvasDriver.item;
import static com.sk.jclient.ui.CanvasDriver.keys;
import static com.sk.jclient.ui.CanvasDriver.paint;
import static com.sk.jclient.ui.CanvasDriver.pixel;
import static com.sk.jclient.ui.CanvasDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.MainCanvas;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Keys on /CA/ui/all.xml: the focus moves through the focusable items, in and out of
 * containers, which scroll the focused item into view; fire, softkeys and the keypad run their
 * scripts.
 */
public class FocusKeyTest {

    @Test(timeout = 60000)
    public void arrowsMoveTheFocusAndContainersScrollItIntoView() throws Exception {
        CanvasDriver.open();
        assertEquals("tick", focused());
        // The pixel at (66,50) reads 0xDDDDDD while tick has the focus and 0x3366CC once b1 has
        // it, so its colour tells whether b1 is focused.
        assertEquals(0xDDDDDD, pixel(paint(), 66, 50));
        keys(-2);
        assertEquals("b1", focused());
        assertEquals(0x3366CC, pixel(paint(), 66, 50));
        keys(-2, -2, -2);
        assertEquals("b4", focused());
        final Component box = item("box");
        // The expected scroll is b4's bottom edge minus 58 (62 - 2 * 2). The scroll is polled
        // because the box scrolls over ticks.
        final int bottom = item("b4").y + item("b4").height - (62 - 2 * 2);
        waitFor("b4 scrolled into view", () -> box.getProperty("yscrollpos").toInt() == bottom);
        // at the box's edge the focus leaves it; right moves on as down does, left back as up
        keys(-2);
        // Down from b4, the last item in the box, leaves the box for lst; right from lst moves on
        // to in1; up then left go back two items to b4.
        assertEquals("lst", focused());
        keys(-4);
        assertEquals("in1", focused());
        keys(-1, -3);
        assertEquals("b4", focused());

        // With wrap on, down from b4 returns to b1 and the box scrolls back to 0; up from b1 goes
        // to b4. Wrap is switched off before the walk below.
        box.setProperty("wrap", JsValue.TRUE);
        keys(-2);
        assertEquals("b1", focused());
        waitFor("b1 scrolled into view", () -> box.getProperty("yscrollpos").toInt() == 0);
        keys(-1);
        assertEquals("b4", focused());
        box.setProperty("wrap", JsValue.FALSE);

        // a scrollable container moves by its step (a smoothness of 0 scrolls as 1 does); the page
        // scrolls to the item below the screen
        JsArgs.getInstance().execute("ui.sc.scrollsmooth = 0");
        downUntil("sc");
        keys(-2);
        // One down inside sc moves its scroll by one step, to 6.
        waitFor("sc scrolled a step", () -> item("sc").getProperty("yscrollpos").toInt() == 6);
        downUntil("b6");
        final Component page = MainCanvas.getInstance().getPage();
        // Reaching b6 scrolls the page to 190 + b6's height - 176.
        waitFor("the page scrolled", () -> page.getProperty("yscrollpos").toInt() == 190 + item("b6").height - 176);
    }

    @Test(timeout = 60000)
    public void fireSoftkeysAndKeypadRunTheirScripts() throws Exception {
        final MainCanvas canvas = CanvasDriver.open();
        // Down focuses b1 and fire runs its onclick, which writes "b1" to the log.
        keys(-2, -5);
        waitFor("b1's onclick", () -> "b1".equals(text("log")));
        keys(-6);
        waitFor("the softkey with key code -6", () -> "lsoft".equals(text("log")));

        // commands is private; its first element is the Menu softkey, of type OK, and
        // commandAction is called as the device would call it.
        Field commands = MainCanvas.class.getDeclaredField("commands");
        commands.setAccessible(true);
        Command menu = (Command) ((Vector) commands.get(canvas)).firstElement();
        assertEquals("Menu", menu.getLabel());
        assertEquals(Command.OK, menu.getCommandType());
        canvas.commandAction(menu, canvas);
        waitFor("the named softkey's command", () -> "menu".equals(text("log")));
        // a softkey taken off the page puts no command back when a script renames it
        JsArgs.getInstance().execute("var menu = ui.Menu; ui.removeComponentNamed('Menu'); menu.name = 'Again';");
        // After the rename the command list stays empty.
        assertEquals(0, ((Vector) commands.get(canvas)).size());

        // each key runs the handler on a thread of its own, so the next key waits for its answer
        for (final String typed : new String[] { "2", "2*", "2*#" }) {
            // The last character of "2", "2*" and "2*#" is sent each time, that is '2', '*' and
            // '#', and the log must show every key so far.
            keys(typed.charAt(typed.length() - 1));
            waitFor("the keypad handler", () -> ("key " + typed).equals(text("log")));
        }
    }

    @Test(timeout = 60000)
    public void removingTheFocusedItemLeavesTheKeysToThePage() throws Exception {
        CanvasDriver.open();
        downUntil("b5");
        // b5 is removed while it has the focus; half a second after fire the log still reads
        // "loaded", so fire ran nothing.
        JsArgs.getInstance().execute("ui.removeComponentNamed('b5')");
        keys(-5);
        Thread.sleep(500);
        assertEquals("loaded", text("log"));
        keys(-2);
        // The next down must land on an item that is still on the page.
        assertNotNull(item(focused()));
    }

    @Test(timeout = 60000)
    public void backReturnsTheFocusToTheItemLeft() throws Exception {
        CanvasDriver.open();
        // Three downs from tick reach b3. plain.xml opens with go focused, and back restores b3.
        // Each dispatch is checked right after it returns.
        keys(-2, -2, -2);
        assertEquals("b3", focused());
        Main.instance.getController().dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue("/CA/ui/plain.xml") }));
        assertEquals("go", focused());
        Main.instance.getController().dispatch(new ActionRequest("navigator", "back", new JsValue[0]));
        assertEquals("b3", focused());
    }

    @Test(timeout = 60000)
    public void aScriptSettingFocusedTakesTheFocusFromTheFocusedItem() throws Exception {
        CanvasDriver.open();
        keys(-2);
        assertEquals("b1", focused());
        JsArgs.getInstance().execute("ui.in1.focused = true");
        assertEquals("in1", focused());
        assertFalse(item("b1").getProperty("focused").toBoolean());
        assertEquals(0xDDDDDD, pixel(paint(), 66, 50));
    }

    @Test(timeout = 60000)
    public void backAfterTheErrorAlertFocusesOnlyTheItemLeft() throws Exception {
        CanvasDriver.open();
        Main.instance.getController().dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue("/CA/ui/plain.xml") }));
        // One down on plain.xml focuses go2, the item the back below must restore.
        keys(-2);
        assertEquals("go2", focused());
        final Display display = Display.getDisplay(Main.instance);
        // A page that does not exist ends in the error alert.
        Main.instance.getController().dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue("/CA/nosuch.xml") }));
        waitFor("the error alert", () -> display.getCurrent() instanceof Alert);
        Field lock = JsArgs.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // the page's onload waits for the engine while the alert's dismissal goes back on the host's
        // thread: a canvas shown before the focus is restored is shown within that wait
        synchronized (lock.get(JsArgs.getInstance())) {
            // back runs on another thread because this one holds the lock. The loop waits up to 10
            // × 50 ms for the canvas to become current while the engine stays blocked.
            new Thread(() -> Main.instance.getController().dispatch(new ActionRequest("navigator", "back", new JsValue[0]))).start();
            for (int i = 0; i < 10 && display.getCurrent() != MainCanvas.getInstance(); i++) {
                Thread.sleep(50);
            }
        }
        // Once the lock is released and rendering has stopped, only go2 may be focused; go, the
        // page's first item, must not be.
        waitFor("the page shown", () -> display.getCurrent() == MainCanvas.getInstance() && !AppController.rendering);
        assertEquals("go2", focused());
        assertFalse(item("go").getProperty("focused").toBoolean());
    }

    @Test(timeout = 60000)
    public void afterAPageThatFailsToParseTheAlertGoesBackAndLinksWork() throws Exception {
        CanvasDriver.open();
        final Display display = Display.getDisplay(Main.instance);
        // bad.xml fails to parse. After the alert, back must show the canvas again, and a
        // following link must still open plain.xml with go focused.
        Main.instance.getController().dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue("/CA/ui/bad.xml") }));
        waitFor("the error alert", () -> display.getCurrent() instanceof Alert);
        Main.instance.getController().dispatch(new ActionRequest("navigator", "back", new JsValue[0]));
        waitFor("the page shown", () -> display.getCurrent() == MainCanvas.getInstance());
        Main.instance.getController().dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue("/CA/ui/plain.xml") }));
        assertEquals("go", focused());
    }
}
