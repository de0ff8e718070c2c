package com.sk.jclient.sync;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.ContentServer;

/**
 * The content server stand-in answers the exchange SyncStatus speaks with its folder's files.
 */
public class ContentServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;
    private String session;

    @Before
    public void start() throws Exception {
        new File(folder.getRoot(), "CA/news").mkdirs();
        Files.write(new File(folder.getRoot(), "CA/news/a.skml").toPath(), "<a/>".getBytes());
        Files.write(new File(folder.getRoot(), "CA/home.skml").toPath(), "<home/>".getBytes());
        server = new ContentServer(0, folder.getRoot());
    }

    @After
    public void stop() {
        server.stop();
    }

    private String exchange(String line) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/sync").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        OutputStream out = c.getOutputStream();
        String body = session == null ? "" : "--B\r\nContent-Disposition: form-data; name=\"ssuid\"\r\n\r\n" + session + "\r\n";
        out.write((body + "--B\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n" + line + "\r\n--B--\r\n").getBytes("UTF-8"));
        if (c.getResponseCode() != 200) {
            return Integer.toString(c.getResponseCode());
        }
        session = c.getHeaderField("ssuid");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        InputStream in = c.getInputStream();
        for (int b; (b = in.read()) != -1;) {
            answer.write(b);
        }
        return answer.toString("UTF-8");
    }

    @Test
    public void answersWithTheFolderContent() throws Exception {
        assertEquals("/CA/news/a.skml\n4\n<a/>", exchange("application=sync&activity=grabPackage&package=/CA/news"));
        assertEquals("/CA/home.skml\n7\n<home/>", exchange("application=sync&activity=doSync"));
        assertEquals("", exchange("application=sync&activity=doSync"));
        Files.write(new File(folder.getRoot(), "CA/home.skml").toPath(), "<home>2</home>".getBytes());
        assertEquals("/CA/home.skml\n14\n<home>2</home>", exchange("application=sync&activity=doSync"));
        server.status = 500;
        assertEquals("500", exchange("application=sync&activity=doSync"));
    }
}
