/*
 * Takes one client through syncs with CopyFilesLater and SyncAsk set, then through an exit and a
 * new start in the same JVM. It puts a fresh content tree and server into SyncClientTest's static
 * fields, so that class's write, stored, script and waitForNote helpers act on them. The progress
 * callback records whether content is ready. A sync leaves its file waiting and copyfiles moves it
 * into the store. Then v2 waits, a sync fails with a 500 and the client exits. After the restart,
 * the test checks three things: the SyncAsk page opened, v2 reached the store and a property
 * survived.
 */
package com.sk.jclient.sync;

import static com.sk.jclient.ClientHarness.waitFor;
import static com.sk.jclient.sync.SyncClientTest.script;
import static com.sk.jclient.sync.SyncClientTest.stored;
import static com.sk.jclient.sync.SyncClientTest.waitForNote;
import static com.sk.jclient.sync.SyncClientTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.services.PropertyService;
import com.sk.jclient.ui.components.MainCanvas;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.microemu.app.Common;
import org.junit.Test;

import stubs.server.ContentServer;

/**
 * With CopyFilesLater synced files wait for copyfiles or the exit; a sync that failed opens
 * SyncAsk at the next start; sync properties outlive a restart.
 */
public class SyncRestartTest {

    /**
     * Stops the server this class made, which it keeps in SyncClientTest.server.
     */
    @AfterClass
    public static void stop() {
        SyncClientTest.server.stop();
    }

    @Test(timeout = 90000)
    public void syncedFilesWaitAndPropertiesOutliveARestart() throws Exception {
        // A new root, because both write() and the new server read SyncClientTest.root.
        SyncClientTest.root = Files.createTempDirectory("content").toFile();
        write("CA/news/news.xml", "<page name=\"news\"><label name=\"headline\" x=\"4\" y=\"4\" text=\"Fresh news\"/></page>");
        write("CA/data.txt", "v1");
        // Kept in the shared field as well, so stop() stops this server.
        ContentServer server = SyncClientTest.server = new ContentServer(0, SyncClientTest.root);
        // SyncAsk names the news page, whose headline the test later expects after the restart.
        SyncClientTest.main = ClientHarness.start("SKServer", "http://127.0.0.1:" + server.port(),
                "CopyFilesLater", "true", "SyncAsk", "/CA/news/news.xml");
        // progress asks sync.iscontentready at phase 1. 'kept' is set now and read back only after
        // the restart.
        script("function note(t) { sk.getService('sync.setproperty')('note', t); }"
                + " function progress(id, phase, n) { if (phase == 1) note('ready ' + sk.getService('sync.iscontentready')()); }"
                + " function errorCallback(code) { note('error ' + code); }"
                + " sk.getService('sync.setproperty')('kept', 'yes');");

        // 'progress' is handed to sync.send before dosync; the wait for "ready true" depends on
        // that callback running.
        script("sk.getService('sync.send')('progress'); note(''); sk.getService('sync.dosync')();");
        waitForNote("ready true");
        // Content is ready, but with CopyFilesLater the file has not reached the store.
        assertNull(stored("/CA/data.txt"));
        // After copyfiles, iscontentready reports false and v1 is in the store.
        script("sk.getService('sync.copyfiles')(); note('ready ' + sk.getService('sync.iscontentready')());");
        waitForNote("ready false");
        assertEquals("v1", stored("/CA/data.txt"));

        write("CA/data.txt", "v2");
        script("note(''); sk.getService('sync.dosync')();");
        waitForNote("ready true");
        // The 500 makes the next sync fail with -8 while v2 still waits uncopied.
        server.status = 500;
        script("note(''); sk.getService('sync.dosync')();");
        waitForNote("error -8");

        // the exit copies the waiting file; the failed sync opens SyncAsk; a new JVM reads the
        // sync properties again
        final Main before = SyncClientTest.main;
        // The exit is what should copy the waiting v2.
        before.destroyApp(true);
        // Clearing PropertyService's static properties makes the new client read them again as a
        // new JVM would; otherwise 'kept' could come from memory.
        Field properties = PropertyService.class.getDeclaredField("properties");
        properties.setAccessible(true);
        properties.set(null, null);
        // Uses the emulator's single Common instance to start the MIDlet again in this JVM.
        Field emulator = Common.class.getDeclaredField("instance");
        emulator.setAccessible(true);
        ((Common) emulator.get(null)).initMIDlet(true);
        // A different Main instance with a controller shows that the new client is up.
        waitFor("the new client", () -> Main.instance != before && Main.instance.getController() != null);
        SyncClientTest.main = Main.instance;
        // The headline of the SyncAsk page shows that the failed sync opened it at start.
        waitFor("the SyncAsk page", () -> MainCanvas.getInstance().findComponent("ui.headline") != null);
        assertEquals("v2", stored("/CA/data.txt"));
        script("note(sk.getService('sync.getproperty')('kept'));");
        waitForNote("yes");
    }
}
