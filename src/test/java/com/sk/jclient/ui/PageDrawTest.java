package com.sk.jclient.ui;

import static com.sk.jclient.ClientHarness.waitFor;
import static com.sk.jclient.ui.CanvasDriver.call;
import static com.sk.jclient.ui.CanvasDriver.item;
import static com.sk.jclient.ui.CanvasDriver.paint;
import static com.sk.jclient.ui.CanvasDriver.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.components.Component;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * /CA/ui/all.xml drawn on the canvas: each element where and as its attributes say, the
 * ticker's scrolling, a scrollbar dragged with the pointer and the busy message.
 */
public class PageDrawTest {

    /**
     * Pixel coordinates follow the layout of /CA/ui/all.xml, so moving an element there means
     * changing the numbers here.
     */
    @Test(timeout = 60000)
    public void eachElementDrawsWhereItsAttributesSay() throws Exception {
        CanvasDriver.open();
        // images load in the background
        waitFor("the images", () -> pixel(paint(), 99, 45) == 0x00AA00 && pixel(paint(), 100, 130) == 0xFFCC88);
        // This one paint is taken after the images arrived, and the asserts below read it unless
        // the page changes first.
        int[] px = paint();

        // w and h both hold whatever order the attributes come in
        assertEquals(176, item("tick").width);
        assertEquals(14, item("tick").height);
        assertEquals(84, item("box").width);
        assertEquals(62, item("box").height);
        assertEquals(0xFFFF00, pixel(px, 100, 27));
        // a container's children are drawn at their own offset, clipped to it: b4 below the box
        // edge is not drawn over the page
        assertEquals(0xFF0000, pixel(px, 8, 36));
        assertEquals(0xFFCC88, pixel(px, 55, 66));
        assertEquals(0xFFFFFF, pixel(px, 10, 93));
        // the box's scrollbar: thumb at the top, track below
        assertEquals(0x0000F0, pixel(px, 83, 40));
        assertEquals(0x00FFFF, pixel(px, 83, 85));
        // image: background, and the picture centred at the bottom
        assertEquals(0xCCCCCC, pixel(px, 92, 32));
        assertEquals(0xFFFFFF, pixel(px, 108, 52));
        assertEquals(15, item("l2").y);
        // line to 100%, rect 22% wide, ellipse, and the video named with its background
        assertEquals(0xFF00FF, pixel(px, 50, 96));
        assertEquals(0xFF00FF, pixel(px, 175, 96));
        assertEquals(38, item("rc").width);
        assertEquals(0x00FF00, pixel(px, 20, 110));
        assertEquals(0xFFFFFF, pixel(px, 41, 110));
        assertEquals(0x0000FF, pixel(px, 61, 110));
        assertEquals(0x404040, pixel(px, 95, 110));
        JsArgs.getInstance().execute("ui.vid.bordercolor = '#00FFFF'");
        // The border colour changed after px was taken, so this needs a fresh paint.
        assertEquals(0x00FFFF, pixel(paint(), 80, 110));
        // the label aligned right: nothing at its left, text at its right
        boolean left = false, right = false;
        // The label's rows are 0 to 11; x 2 to 59 is its left part and x 140 to 173 its right
        // part.
        for (int y = 0; y < 12; y++) {
            for (int x = 2; x < 60; x++) {
                left |= pixel(px, x, y) != 0xFFFFFF;
            }
            for (int x = 140; x < 174; x++) {
                right |= pixel(px, x, y) != 0xFFFFFF;
            }
        }
        assertTrue(!left && right);
        // text in the colour the label and the button ask for
        assertTrue(count(px, 0x000080, 140, 0, 174, 12) > 0);
        assertTrue(count(px, 0x0000FF, 2, 144, 82, 160) > 0);
        // a focused input fills its selectedbgcolor
        CanvasDriver.downUntil("in1");
        // px predates the focus move, so this needs a fresh paint.
        assertEquals(0xFFFFAA, pixel(paint(), 70, 130));
    }

    @Test(timeout = 60000)
    public void tickerScrollsAndPointerDragScrollsTheBox() throws Exception {
        CanvasDriver.open();
        final Component ticker = item("tick");
        ticker.setProperty("xscrollpos", new JsValue(0));
        // Each wait starts from 0: scrolling left raises xscrollpos, and scrolling right takes it
        // below zero.
        waitFor("the ticker to move left", () -> ticker.getProperty("xscrollpos").toInt() > 4);
        ticker.setProperty("direction", new JsValue("right"));
        ticker.setProperty("xscrollpos", new JsValue(0));
        waitFor("the ticker to move right", () -> ticker.getProperty("xscrollpos").toInt() < -4);

        // the thumb is where the last paint drew it: press on it and drag 10 pixels down
        paint();
        Component box = item("box");
        call("pointerPressed", 83, 40);
        call("pointerDragged", 83, 50);
        // This is read before the release, because the drag after the release must leave it
        // unchanged.
        int scrolled = box.getProperty("yscrollpos").toInt();
        call("pointerReleased", 83, 50);
        call("pointerDragged", 83, 60);
        assertTrue(scrolled > 0);
        assertEquals(scrolled, box.getProperty("yscrollpos").toInt());
    }

    @Test(timeout = 60000)
    public void busyMessageShowsOnTheScreenWhileTheClientIsBusy() throws Exception {
        CanvasDriver.open();
        // a page where nothing animates, so nothing else repaints the screen
        Main.instance.getController().dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue("/CA/ui/plain.xml") }));
        final int before = black(screen());
        Main.instance.getController().setBusy(true, "Loading\u2026");
        // The message must add more than 500 black pixels to the baseline, and going back means
        // dropping under that margin again.
        waitFor("the busy message on the screen", () -> black(screen()) > before + 500);
        Main.instance.getController().setBusy(false, null);
        waitFor("the page again", () -> black(screen()) < before + 500);
    }

    /** Black pixels in the middle of the phone's display (below the ticker). */
    private static int black(int[] px) {
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off, so only the RGB value decides black.
            n += (px[i] & 0xFFFFFF) == 0 ? 1 : 0;
        }
        return n;
    }

    /** The display as the device last repainted it, not a paint of the test's own. */
    private static int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // This is the middle third, rows h to 2h - 1; for a display 288 pixels high that is rows
        // 96 to 191.
        int h = image.getHeight() / 3;
        return image.getRGB(0, h, image.getWidth(), h, null, 0, image.getWidth());
    }

    /**
     * This counts exact matches of color; x2 and y2 are exclusive.
     */
    private static int count(int[] px, int color, int x1, int y1, int x2, int y2) {
        int n = 0;
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                n += pixel(px, x, y) == color ? 1 : 0;
            }
        }
        return n;
    }
}
