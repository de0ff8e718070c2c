/*
 * Starts one client for the whole class, with TestSetting overridden in the JAD, then checks that
 * its home page is really painted, how settings resolve, and that the busy box shows the localized
 * message and is sized to it.
 */
package com.sk.jclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.ui.PageLoader;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.Font;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.util.Localizer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The real MIDlet started by MicroEmulator's headless launcher with the JAD: its home page, the
 * settings rule, and the test resource /language.desc (loading=Bitte warten).
 */
public class MainTest {

    private static Main main;

    @BeforeClass
    public static void startClient() throws Exception {
        // Static because the harness allows one client per JVM, so every test in the class shares
        // it.
        main = ClientHarness.start("TestSetting", "from jad");
    }

    @Test
    public void startsOnHomePageDrawnOnCanvas() throws Exception {
        Component title = MainCanvas.getInstance().getPage().getChild("title");
        assertEquals("home", MainCanvas.getInstance().getPage().name);
        assertEquals("SK Client", title.getProperty("text").toString());
        int w = MainCanvas.getInstance().getWidth();
        int[] pixels = ClientHarness.paint();
        // The bottom-right pixel is taken as the background colour; the title's bounds are then
        // scanned for pixels that differ from it.
        int background = pixels[pixels.length - 1];
        int drawn = 0;
        for (int y = title.y; y < title.y + title.height; y++) {
            for (int x = title.x; x < title.x + title.width; x++) {
                if (pixels[y * w + x] != background) {
                    drawn++;
                }
            }
        }
        // More than 50 differing pixels shows that the title text was drawn, not only laid out.
        assertTrue("title pixels drawn: " + drawn, drawn > 50);
    }

    @Test
    public void settingIsJadValueSavedValueWinsAbsentIsEmpty() {
        // The JAD value is read before saveSetting runs; after that call, the saved value takes
        // precedence over it.
        assertEquals("from jad", main.getSetting("TestSetting"));
        assertEquals("", main.getSetting("NoSuchSetting"));
        main.saveSetting("TestSetting", "saved".getBytes());
        assertEquals("saved", main.getSetting("TestSetting"));
    }

    @Test
    public void languageFileChangesBusyMessage() throws Exception {
        String loading = Localizer.get("loading");
        assertEquals("Bitte warten", loading);
        assertEquals("Error", Localizer.get("error")); // not in the file: built-in English
        main.getController().setBusy(true, loading);
        try {
            // the busy box is sized for the message: a white frame around a black fill
            MainCanvas canvas = MainCanvas.getInstance();
            // The box is the message width plus 10, centred, and row top+1 is sampled from its
            // left edge for wide+1 pixels. With a canvas 240 wide and wide = 90, left is 75, so x
            // 75 and 165 must be white frame and x 76 and 164 black fill.
            int wide = Font.stringWidth(loading, PageLoader.busyFont) + 10;
            int left = (canvas.getWidth() - wide) / 2;
            int top = (canvas.getHeight() - PageLoader.busyFont.getHeight() - 4) / 2;
            int[] row = new int[wide + 1];
            System.arraycopy(ClientHarness.paint(), (top + 1) * canvas.getWidth() + left, row, 0, wide + 1);
            assertEquals(0xFFFFFF, row[0] & 0xFFFFFF);
            assertEquals(0, row[1] & 0xFFFFFF);
            assertEquals(0, row[wide - 1] & 0xFFFFFF);
            assertEquals(0xFFFFFF, row[wide] & 0xFFFFFF);
        } finally {
            main.getController().setBusy(false, null);
        }
    }
}
