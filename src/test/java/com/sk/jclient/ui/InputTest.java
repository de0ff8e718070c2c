/*
 * Types into the inputs of /CA/ui/all.xml by sending keypad characters as key codes, and checks
 * each input's value property. Repeated taps on a key cycle its letters; the character stays
 * pending until another key or a wait of COMMIT takes it. The tests also cover case, space,
 * clearing, the cursor and leaving the input with up and down, and compare painted pixels of in2
 * to show how a password is drawn.
 */
package com.sk.jclient.ui;

import static com.sk.jclient.ClientHarness.waitFor;
import static com.sk.jclient.ui.CanvasDriver.downUntil;
import static com.sk.jclient.ui.CanvasDriver.focused;
import static com.sk.jclient.ui.CanvasDriver.item;
import static com.sk.jclient.ui.CanvasDriver.keys;
import static com.sk.jclient.ui.CanvasDriver.paint;
import static com.sk.jclient.ui.CanvasDriver.pixel;
import static com.sk.jclient.ui.CanvasDriver.release;
import static com.sk.jclient.ui.CanvasDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.MainCanvas;

import org.junit.Test;

/**
 * The inputs of /CA/ui/all.xml typed into with the keypad: multi-tap, a held key, case, space,
 * clear, the cursor, maxchars and onchange; password and number inputs; up and down leave.
 */
public class InputTest {
    /** Longer than the 13 ticks of 70 ms after which a pending character is taken. */
    private static final long COMMIT = 1200;

    @Test(timeout = 60000)
    public void multiTapTextAndArrowsLeaveTheInput() throws Exception {
        CanvasDriver.open();
        downUntil("in1");
        Component in1 = item("in1");
        // Two taps on '2' give "b"; '3' takes the b and starts d.
        keys('2', '2');
        assertEquals("b", value(in1));
        keys('3');
        assertEquals("bd", value(in1));
        Thread.sleep(COMMIT);
        // a held key gives its digit
        MainCanvas.getInstance().keyPressed('4');
        Thread.sleep(COMMIT);
        release('4');
        assertEquals("bd4", value(in1));
        keys('*', '2');
        Thread.sleep(COMMIT);
        keys('#', '5');
        assertEquals("bd4A ", value(in1));
        // From "bd4A ", -8 clears one character, two lefts put the cursor between d and 4, and one
        // tap on '6' inserts M there, giving "bdM4A".
        keys(-8, -3, -3, '6');
        assertEquals("bdM4A", value(in1));
        waitFor("onchange", () -> text("log").startsWith("changed "));

        // Down leaves in1 for in2; two ups from in2 go past in1 to lst.
        keys(-2);
        assertEquals("in2", focused());
        keys(-1, -1);
        assertEquals("lst", focused());
    }

    @Test(timeout = 60000)
    public void passwordShowsStarsAndNumberStaysNumeric() throws Exception {
        CanvasDriver.open();
        downUntil("in2");
        Component in2 = item("in2");
        keys('2', '2', '3');
        Thread.sleep(COMMIT);
        // The password input holds the plain text; only its drawing differs.
        assertEquals("bd", value(in2));
        // a value set while a character is still pending ends the pending character
        keys('4');
        JsArgs.getInstance().execute("ui.in2.value = 'bd'");
        in2Pixels();
        Thread.sleep(COMMIT);
        keys('5');
        // '5' gives "bdj", not "bd4j" or another letter, so the 4 that was pending when the script
        // set the value was dropped and not taken later.
        assertEquals("bdj", value(in2));
        keys(-8);
        // -8 clears in2; then down moves to in3, a number input, where '*' and '#' add nothing and
        // the value is "456".
        keys(-2, '4', '5', '*', '#', '6');
        assertEquals("456", value(item("in3")));

        int[] password = in2Pixels();
        in2.setProperty("type", new JsValue("text"));
        in2.setProperty("value", new JsValue("**"));
        // The password showing "bd" paints the same as a text input showing "**", and unlike one
        // showing "bd", so a password is drawn as stars.
        assertArrayEquals(password, in2Pixels());
        in2.setProperty("value", new JsValue("bd"));
        assertFalse(java.util.Arrays.equals(password, in2Pixels()));
    }

    private static String value(Component input) {
        return input.getProperty("value").toString();
    }

    private static int[] in2Pixels() throws Exception {
        int[] px = paint();
        // Copies a 40 × 16 block, row by row, from (86,124): index i reads x = 86 + i % 40, y =
        // 124 + i / 40, so i = 45 reads (91,125).
        int[] area = new int[40 * 16];
        for (int i = 0; i < area.length; i++) {
            area[i] = pixel(px, 86 + i % 40, 124 + i / 40);
        }
        return area;
    }
}
