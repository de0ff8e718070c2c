/*
 * Runs the client's sync and channelmanager script services against a local ContentServer that
 * serves a temporary directory, and checks the results through the resource store, the sync_props
 * setting, the server's request log and the canvas. start() builds the content tree, starts the
 * server on a free port and starts the client with SKServer pointing at it. It also defines script
 * functions that record each outcome in the sync property note, which waitForNote polls. All tests
 * share one server, client and log. A test that changes the server status, replaces the server or
 * changes SKServer puts it back before it ends, because the tests run in no fixed order.
 */
package com.sk.jclient.sync;

import static com.sk.jclient.ClientHarness.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.AppController;
import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.ui.components.MainCanvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.server.ContentServer;

/**
 * The sync and channelmanager services against the content server stand-in on loopback.
 */
public class SyncClientTest {

    /**
     * Directory tree the server serves; write() puts files under it, and SyncRestartTest points it
     * at a new directory.
     */
    static File root;
    static ContentServer server;
    /**
     * Collects every request line the servers log; each new server is given a PrintStream on this
     * same buffer, so nothing is lost when the server is replaced.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    static Main main;

    @BeforeClass
    public static void start() throws Exception {
        root = Files.createTempDirectory("content").toFile();
        // The page's label is named headline, so a test knows it is on screen when the canvas
        // finds "ui.headline".
        write("CA/news/news.xml", "<page name=\"news\"><label name=\"headline\" x=\"4\" y=\"4\" text=\"Fresh news\"/></page>");
        write("CA/data.txt", "v1");
        // Port 0 lets the server take any free port, read back with port() wherever a URL is
        // built.
        server = new ContentServer(0, root);
        server.log = new PrintStream(log, true);
        main = ClientHarness.start("SKServer", "http://127.0.0.1:" + server.port());
        // progress records only phase 1, as "done <id> <n>"; errorCallback records "error <code>".
        // The error tests name no callback, yet they expect errorCallback to have run after a
        // failed dosync.
        script("function note(t) { sk.getService('sync.setproperty')('note', t); }"
                + " function progress(id, phase, n) { if (phase == 1) note('done ' + id + ' ' + n); }"
                + " function errorCallback(code) { note('error ' + code); }");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Creates missing parent directories and overwrites an existing file, which is how doSync gets
     * changed content to fetch.
     */
    static void write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static void script(String source) {
        JsArgs.getInstance().execute(source);
    }

    /**
     * Returns null for a path the store does not hold; the lambdas compare with "v1".equals(...),
     * so a null simply keeps the wait going.
     */
    static String stored(String path) throws Exception {
        byte[] b = AppController.resourceStore.read(path);
        return b == null ? null : new String(b, "UTF-8");
    }

    /** Waits for the value the script functions above leave in the sync property note. */
    static void waitForNote(final String note) throws Exception {
        // The leading "\n" lets the first property line match too, and the trailing "\n" demands
        // the whole value: "done 1 0" will not match a line "note=done 1 00".
        waitFor("note=" + note, () -> ("\n" + main.getSetting("sync_props")).contains("\nnote=" + note + "\n"));
    }

    @Test(timeout = 60000)
    public void grabPackageOpensItsPageFromTheCallback() throws Exception {
        // grabbed opens the page only in phase 1, so the headline can only appear after the
        // package has arrived.
        script("function grabbed(id, phase) { if (phase == 1) sk.getService('navigator.next')('/CA/news/news.xml'); }"
                + " sk.getService('sync.grabpackage')('/CA/news', 'grabbed');");
        waitFor("the grabbed page", () -> MainCanvas.getInstance().findComponent("ui.headline") != null);
    }

    @Test(timeout = 60000)
    public void doSyncBringsAChangedFile() throws Exception {
        script("sk.getService('sync.dosync')();");
        // v1 must be in the store before the file changes; otherwise the second dosync would not
        // show that a changed file is fetched again.
        waitFor("v1", () -> "v1".equals(stored("/CA/data.txt")));
        write("CA/data.txt", "v2");
        script("sk.getService('sync.dosync')();");
        waitFor("v2", () -> "v2".equals(stored("/CA/data.txt")));
    }

    @Test(timeout = 60000)
    public void subscriptionReachesTheServerAndRunsItsCallback() throws Exception {
        // Clearing note first keeps a value left by an earlier test from satisfying the wait.
        script("note(''); sk.getService('channelmanager.setsubscription')('ch1', true, 'progress');");
        waitForNote("done 1 0");
        // The channel request is checked by the query it left in the server log.
        assertTrue(log.toString().contains("application=channelManager&channelId=ch1&activity=subscribeToChannel"));
        // The busy flag must be down again once the callback has run.
        assertFalse(AppController.busy);
    }

    @Test(timeout = 60000)
    public void errorsReachTheErrorCallback() throws Exception {
        // With every answer a 500, the test expects the error callback to receive -8.
        server.status = 500;
        script("note(''); sk.getService('sync.dosync')();");
        waitForNote("error -8");
        // The port is kept so that the new server (below) listens where the client's SKServer
        // setting still points.
        int port = server.port();
        server.stop();
        script("note(''); sk.getService('sync.dosync')();");
        // With nothing listening, either -4 or -5 is accepted; (?s) lets .* run across the
        // property lines.
        waitFor("error -4 or -5", () -> main.getSetting("sync_props").matches("(?s).*note=error -[45]\n.*"));
        // A new server on the same port, with the log attached again, so later tests find a
        // working server.
        server = new ContentServer(port, root);
        server.log = new PrintStream(log, true);
    }

    @Test(timeout = 60000)
    public void aWebPageAsServerIsAnErrorAndSyncGoesOn() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with a 200 and an HTML page, whatever was asked.
        web.createContext("/", exchange -> {
            // The request body is read to its end before the reply is sent.
            ClientHarness.readAll(exchange.getRequestBody());
            byte[] page = "<!DOCTYPE html>\n<html><body>A web site</body></html>\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        // Points the client at the page server; reading that page as sync data is expected to end
        // in error -4.
        main.saveSetting("SKServer", ("http://127.0.0.1:" + web.getAddress().getPort()).getBytes("UTF-8"));
        script("note(''); sk.getService('sync.dosync')();");
        waitForNote("error -4");
        web.stop(0);
        // Switches back, then fetches a file the client has not seen, showing that sync still
        // works after the error.
        main.saveSetting("SKServer", ("http://127.0.0.1:" + server.port()).getBytes("UTF-8"));
        write("CA/after.txt", "after");
        script("sk.getService('sync.dosync')();");
        waitFor("after", () -> "after".equals(stored("/CA/after.txt")));
    }
}
