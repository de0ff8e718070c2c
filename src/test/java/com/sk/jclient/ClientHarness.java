/*
 * Builds a temporary JAD from the project's JAD, with a test's key/value pairs replacing entries
 * of the same name, and runs MicroEmulator's headless launcher on it in a daemon thread. It then
 * polls until the client shows a first page with components and returns the live Main. The other
 * helpers serve tests of that running client: a file system root, a silent WAV, the canvas painted
 * into pixels, a polling wait that start itself uses, and reading a stream whole.
 */
package com.sk.jclient;

import com.sk.jclient.ui.components.MainCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher inside the test JVM, with the
 * client's JAD and the settings a test adds. One client a JVM: the build runs each test class
 * in a JVM of its own.
 */
public final class ClientHarness {

    private ClientHarness() {
    }

    /** Starts the client with the JAD's settings, these overridden by the given ones. */
    public static Main start(String... settings) throws Exception {
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder();
        for (String line : new String(readAll(new FileInputStream("src/main/jad/jclient.jad")), "UTF-8").split("\n")) {
            // Settings alternate key and value; a JAD line is dropped when the text before its
            // first colon appears anywhere in that array, so start("TestSetting", "from jad")
            // removes a TestSetting line and the loop below appends "TestSetting: from jad" in its
            // place.
            if (!Arrays.asList(settings).contains(line.substring(0, line.indexOf(':')))) {
                text.append(line).append('\n');
            }
        }
        // Only whole pairs are written: with an odd count, the last key has no value and is
        // skipped.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            text.append(settings[i]).append(": ").append(settings[i + 1]).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(jad)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
        final List<String> args = new ArrayList<String>();
        args.add("--appclassloader");
        args.add("system");
        args.add("--impl");
        args.add("stubs.push.PushStandIn");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        args.add("com.sk.jclient.Main");
        // The launcher runs on a thread of its own so that start can poll meanwhile; as a daemon
        // it does not keep the JVM alive when the tests end.
        Thread launcher = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args.toArray(new String[0]));
            }
        };
        launcher.setDaemon(true);
        launcher.start();
        // Ready means the MIDlet exists, has its controller, is not rendering and shows a page
        // with at least one component; only then can tests look up that page's components.
        waitFor("the client to show its first page", new Condition() {
            public boolean holds() {
                return Main.instance != null && Main.instance.getController() != null && !AppController.rendering
                        && MainCanvas.getInstance().getPage() != null && MainCanvas.getInstance().getPage().getComponentCount() > 0;
            }
        });
        return Main.instance;
    }

    /** Gives the phone MicroEmulator's JSR-75 file system (as --impl does), rooted in the folder. */
    public static void registerFileSystem(File root) {
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getPath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
    }

    /** A WAV file of that many frames of silence, 8 kHz, 8-bit mono. */
    public static byte[] silentWav(int frames) throws IOException {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // Zeroed bytes are silence in signed 8-bit PCM; at 8000 frames a second, silentWav(8000)
        // lasts one second, and the length given in frames equals the byte count here.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames]), new AudioFormat(8000, 8, 1, true, false), frames),
                AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    /** Paints the canvas into an image and gives its pixels as 0xRRGGBB, row by row. */
    public static int[] paint() throws Exception {
        MainCanvas canvas = MainCanvas.getInstance();
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        // paint is protected in Canvas, so it is called through reflection, drawing onto an
        // off-screen image instead of the display.
        Method paint = MainCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off so that pixels compare against plain 0xRRGGBB colours.
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked before each timeout check, with 50 ms sleeps between tries; after
     * 20 seconds without success the test fails with an AssertionError that names what was
     * awaited.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns zero or -1; the finally block closes the stream even when
            // a read throws.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
