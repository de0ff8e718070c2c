package com.sk.jclient.ui;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.MainCanvas;

import java.lang.reflect.Method;


/**
 * Drives the running client's canvas for the component tests: opens /CA/ui/all.xml through the
 * navigator, presses keys on the canvas and paints it into an image to read pixels.
 */
final class CanvasDriver {
    static final String PAGE = "/CA/ui/all.xml";

    private CanvasDriver() {
    }

    /** Starts the client (once a JVM) and opens the test page afresh. */
    static MainCanvas open() throws Exception {
        if (Main.instance == null) {
            ClientHarness.start();
        }
        // asked for once more if it did not come: MicroEmulator 2.0.4's event queue can throw a
        // NullPointerException at a repaint from this thread (its event thread clears the pending
        // paint under another lock), and the navigation then ends in the error alert
        for (int attempt = 1; ; attempt++) {
            Main.instance.getController().dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue(PAGE) }));
            try {
                // The page writes "loaded" into its log label. Waiting for that means the page is
                // built and its script has run.
                ClientHarness.waitFor("the test page", () -> item("log") != null && "loaded".equals(text("log")));
                return MainCanvas.getInstance();
            } catch (AssertionError e) {
                // Only one retry is made; a second failure is a real one.
                if (attempt == 2) {
                    throw e;
                }
            }
        }
    }

    static Component item(String path) {
        return MainCanvas.getInstance().findComponent(path);
    }

    static String text(String path) {
        return item(path).getProperty("text").toString();
    }

    static String focused() {
        return MainCanvas.getInstance().getFocusedItem().name;
    }

    /** Presses and releases each key in turn. */
    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            MainCanvas.getInstance().keyPressed(codes[i]);
            // keyReleased is protected and goes through call(); keyPressed is called directly.
            release(codes[i]);
        }
    }

    /**
     * Presses down, a tick apart (a container lets the focus go once its scrolling is done), until
     * the item has the focus.
     */
    static void downUntil(String name) throws Exception {
        // At most 20 presses, so a name that is never reached fails on the assertion instead of
        // looping.
        for (int i = 0; i < 20 && !name.equals(focused()); i++) {
            keys(-2);
            Thread.sleep(100);
        }
        org.junit.Assert.assertEquals(name, focused());
    }

    static void release(int code) throws Exception {
        call("keyReleased", code);
    }

    /** Calls one of the canvas's protected key or pointer methods, as the device does. */
    static void call(String method, int... args) throws Exception {
        // Every argument is passed as an int, so only methods whose parameters are all ints are
        // found.
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        Method m = MainCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(MainCanvas.getInstance(), values);
    }

    static int[] paint() throws Exception {
        return ClientHarness.paint();
    }

    static int pixel(int[] pixels, int x, int y) {
        // Pixels are stored row by row, one row per canvas width. For a width of 240, (66, 50) is
        // index 50 * 240 + 66 = 12066.
        return pixels[y * MainCanvas.getInstance().getWidth() + x];
    }
}
