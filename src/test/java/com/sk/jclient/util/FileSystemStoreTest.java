/*
 * Starts one client for the whole class with UseFileSystem on, asynchronous images, and a JSR-75
 * root folder holding a page and a 3×2 PNG under c/CA. The tests then check that the page and its
 * image come from that folder, that images load both blocking and through a listener, that file
 * commands change real files, and that a sound missing from the folder plays from the class path.
 * The folder is built before the client starts and deleted after the last test. All tests share
 * the client and the static FileUtil.imageCache, so each test that needs a fresh load clears the
 * cache itself.
 */
package com.sk.jclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.ui.components.MainCanvas;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource store of a running client with UseFileSystem on: MicroEmulator's JSR-75 file
 * system is rooted in a temporary folder, so file:///c/ is that folder's c/.
 */
public class FileSystemStoreTest {

    private static File root;
    private static FileUtil store;

    @BeforeClass
    public static void startClient() throws Exception {
        // The page names /CA/dot.png, and the first test shows that the client opens this page at
        // startup.
        root = Files.createTempDirectory("fs").toFile();
        File ca = new File(root, "c/CA");
        ca.mkdirs();
        Files.write(new File(ca, "home.xml").toPath(),
                "<page name=\"home\"><image name=\"fromfolder\" x=\"0\" y=\"0\" src=\"/CA/dot.png\"/></page>".getBytes());
        // Width 3 is what the blocking-load test checks.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(ca, "dot.png"));
        ClientHarness.registerFileSystem(root);
        store = ClientHarness.start("UseFileSystem", "true", "FileSystemRoot", "file:///c/", "AsyncImages", "true").fileStore;
    }

    @AfterClass
    public static void removeFolder() throws Exception {
        // Reverse order puts every path before its parent, so each directory is already empty when
        // it is deleted.
        Files.walk(root.toPath()).sorted(java.util.Collections.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    @Test
    public void pageAndImageComeFromTheFolder() throws Exception {
        assertNotNull(MainCanvas.getInstance().getPage().getChild("fromfolder"));
        // With AsyncImages on, the image arrives in the cache some time after the page is shown.
        ClientHarness.waitFor("the page's image", new ClientHarness.Condition() {
            public boolean holds() {
                return FileUtil.imageCache != null && FileUtil.imageCache.get("/CA/dot.png") != null;
            }
        });
        Main.instance.getController().dispatch(new ActionRequest("navigator", "flushimagecache", null));
        assertNull(FileUtil.imageCache.get("/CA/dot.png"));
    }

    @Test
    public void imagesLoadBlockingAndOnTheLoaderThread() throws Exception {
        // The listener runs on another thread and an anonymous class can capture only final
        // locals, so it stores type, source and data in this array.
        final Object[] message = new Object[3];
        ImageListener listener = new ImageListener() {
            public void handleMessage(byte type, String source, Object data) {
                message[0] = new Byte(type);
                message[1] = source;
                message[2] = data;
            }
        };
        // In blocking mode the image is returned directly and the listener is never called.
        store.setBlockingImageLoad(true);
        FileUtil.imageCache.clear();
        assertEquals(3, store.getImage("/CA/dot.png", listener).getWidth());
        assertNull(message[0]);

        // In non-blocking mode getImage returns null at once, and the listener later receives type
        // 3 with the very object the cache holds.
        store.setBlockingImageLoad(false);
        FileUtil.imageCache.clear();
        assertNull(store.getImage("/CA/dot.png", listener));
        ClientHarness.waitFor("message 3", new ClientHarness.Condition() {
            public boolean holds() {
                return message[2] != null;
            }
        });
        assertEquals(new Byte((byte) 3), message[0]);
        assertEquals("/CA/dot.png", message[1]);
        assertTrue(FileUtil.imageCache.get("/CA/dot.png") == message[2]);
    }

    @Test
    public void fileCommandsActOnRealFiles() throws Exception {
        store.writeBytes("/CH/x/a.txt", "ab".getBytes());
        // The second write appends, so the file ends up holding "abc".
        store.writeBytes("/CH/x/a.txt", "c".getBytes());
        assertEquals("abc", new String(Files.readAllBytes(new File(root, "c/CH/x/a.txt").toPath())));
        assertTrue(store.exists(FileUtil.toAbsolutePath("CH/x/a.txt")));
        assertTrue(store.copyFile("/CH/x/a.txt", "/CH/b.txt"));
        assertTrue(store.moveFile("/CH/b.txt", "/CH/y/c.txt"));
        assertFalse(new File(root, "c/CH/b.txt").exists());
        // The recursive listing finds files in both subdirectories; it is sorted because the
        // Vector's order is not checked.
        assertEquals(Arrays.asList("/CH/x/a.txt", "/CH/y/c.txt"), sorted(store.listFiles("/CH", "*.txt", true, 0)));
        assertEquals(Arrays.asList("/CH/x/a.txt"), store.listFiles("/CH/x", "a*", false, 0));
        assertTrue(store.deleteFile("/CH/y/c.txt"));
        // /CH still holds x/a.txt and the empty y at this point, and deleteDir removes the whole
        // tree.
        assertTrue(store.deleteDir("/CH"));
        assertFalse(new File(root, "c/CH").exists());
        assertTrue(FileUtil.getFreeSpace("C") > 0);
        assertEquals("file:///c/CA/a.wav", FileUtil.toAbsoluteUrl("/CA/a.wav"));
        assertEquals("CA/a.wav", FileUtil.toRelativePath("file:///c/CA/a.wav"));
    }

    @Test
    public void soundShippedInTheJarPlays() throws Exception {
        // not in the folder: the player falls back to the application's resources (the test class path)
        Files.write(new File(getClass().getResource("/CA/other.xml").toURI()).toPath().resolveSibling("shipped.wav"), ClientHarness.silentWav(800));
        // The callback mm defines started only for event type 1, and the test then waits for that
        // function to exist.
        JsArgs.getInstance().execute("function mm(type) { if (type == 1) started = function () {}; }"
                + " sk.getService('multimedia.play')('/CA/shipped.wav', 1, 'audio/x-wav', 'mm');");
        ClientHarness.waitFor("event 1", () -> JsArgs.getInstance().hasFunction("started"));
    }

    private static java.util.List sorted(java.util.Vector v) {
        java.util.List l = new java.util.ArrayList(v);
        java.util.Collections.sort(l);
        return l;
    }
}
