/*
 * Starts a client with UseFileSystem off and res-cache-size 10. The tests then check that written
 * files land in the record store, where they can be listed, copied, moved and deleted; that the
 * application's resources are readable while a missing page or an http URL fails; and that the
 * image cache evicts the least recently used entry first.
 */
package com.sk.jclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sk.jclient.ClientHarness;

import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource store of a running client with UseFileSystem off: what the client writes goes to
 * the record store, and the application's own resources are read beside it.
 */
public class RecordStoreTest {

    private static FileUtil store;

    @BeforeClass
    public static void startClient() throws Exception {
        // res-cache-size also sets the capacity of every ImageCache made later, which the cache
        // test relies on.
        store = ClientHarness.start("UseFileSystem", "false", "res-cache-size", "10").fileStore;
    }

    @Test
    public void writesListsCopiesAndDeletesInTheRecordStore() throws Exception {
        store.writeBytes("/CH/channel000001/channel.desc", "id=1\n".getBytes());
        // Without its leading slash this names the same file, and the write appends to it.
        store.writeBytes("CH/channel000001/channel.desc", "children=a".getBytes());
        assertEquals("id=1\nchildren=a", new String(store.read("/CH/channel000001/channel.desc")));
        // list gives only the direct children of CH/, with a trailing slash marking a directory.
        assertEquals(Arrays.asList("channel000001/"), store.list("CH/"));
        assertEquals(Arrays.asList("/CH/channel000001/channel.desc"), store.listFiles("/CH", "*.desc", true, 0));
        // The file sits one level below /CH, so a non-recursive listing finds nothing.
        assertEquals(0, store.listFiles("/CH", "*.desc", false, 0).size());

        assertTrue(store.copyFile("/CH/channel000001/channel.desc", "/CH/copy.txt"));
        assertTrue(store.moveFile("/CH/copy.txt", "/CH/moved.txt"));
        assertFalse(store.exists("/CH/copy.txt"));
        assertEquals("id=1\nchildren=a", new String(store.readFile("/CH/moved.txt")));
        assertTrue(store.deleteDir("/CH"));
        assertEquals(0, store.list("CH/").size());
    }

    @Test
    public void resourcesAreReadAndAMissingPageIsAnError() throws Exception {
        assertTrue(store.exists("/CA/home.xml"));
        assertTrue(new String(store.readFile("/CA/home.xml")).startsWith("<page"));
        // read gives null for a missing resource, whereas readFile throws IOException.
        assertNull(store.read("/CA/none.xml"));
        try {
            store.readFile("/CA/none.xml");
            fail();
        } catch (IOException expected) {
        }
        try {
            // A path with the http protocol is refused with IllegalArgumentException rather than
            // fetched.
            store.readFile("http://127.0.0.1/CA/home.xml");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cacheEvictsOldestFirstAndKeepsOneLargerThanItAll() {
        // Sized by res-cache-size (10).
        ImageCache cache = new ImageCache();
        cache.put("a", "A", 4);
        cache.put("b", "B", 4);
        // Reading a makes it the most recent entry, so adding c (4+4+4 = 12 > 10) evicts b and not
        // a.
        cache.get("a");
        cache.put("c", "C", 4);
        assertNull(cache.get("b"));
        assertEquals("A", cache.get("a"));

        // At 11, big alone exceeds the limit of 10: every other entry is evicted, but big itself
        // is kept.
        cache.put("big", "BIG", 11);
        assertEquals("BIG", cache.get("big"));
        assertNull(cache.get("a"));
        assertNull(cache.get("c"));

        // Adding d brings the total to 12, which evicts big, now the oldest entry.
        cache.put("d", "D", 1);
        assertNull(cache.get("big"));
        assertEquals("D", cache.get("d"));
    }
}
