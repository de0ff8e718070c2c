/*
 * Checks that a BMP written for widths 1 to 4 has each row padded to a multiple of four bytes,
 * header size fields that agree with the file, and its rows stored bottom first. The test first
 * points MicroEmulator's JSR-75 file system at a temporary folder and switches FileUtil to it,
 * then reads each written file back straight from disk.
 */
package com.sk.jclient.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BmpEncoder writes through FileUtil to MicroEmulator's file system (JSR-75), rooted in a
 * temporary folder: file:///c/x.bmp is that folder's c/x.bmp.
 */
public class BmpEncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * FileUtil.useFileSystem is static, so leaving it true would carry over into later tests in
     * the same JVM.
     */
    @After
    public void resetStore() {
        FileUtil.useFileSystem = false;
    }

    @Test
    public void rowsArePaddedToFourBytesAndHeaderSizesMatch() throws IOException {
        Map config = new HashMap();
        config.put("fsRoot", folder.getRoot().getPath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        new File(folder.getRoot(), "c").mkdir();
        FileUtil.useFileSystem = true;

        // Widths 1 to 4 give 3, 6, 9 and 12 pixel bytes, so the padding is 1, 2, 3 and 0 bytes.
        for (int w = 1; w <= 4; w++) {
            // Two rows of w pixels; each byte gives its row (1 top, 2 bottom).
            byte[] rgb = new byte[w * 3 * 2];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = (byte) (i < w * 3 ? 1 : 2);
            }
            new BmpEncoder().write("file:///c/w" + w + ".bmp", rgb, w, 2, new FileUtil());

            byte[] bmp = readAll(new File(folder.getRoot(), "c/w" + w + ".bmp"));
            // Rounds up to a multiple of four: w=2 gives (6+3)/4*4 = 8, and w=4 gives (12+3)/4*4 =
            // 12.
            int row = (w * 3 + 3) / 4 * 4;
            // 54 bytes are the 14-byte file header plus the 40-byte info header, so w=1 gives 54 +
            // 2*4 = 62.
            assertEquals("file length, width " + w, 54 + 2 * row, bmp.length);
            assertEquals("file size field, width " + w, bmp.length, intAt(bmp, 2));
            assertEquals("pixel data offset", 54, intAt(bmp, 10));
            assertEquals("width", w, intAt(bmp, 18));
            assertEquals("height", 2, intAt(bmp, 22));
            assertEquals("image size field, width " + w, 2 * row, intAt(bmp, 34));
            // Bottom row first, each row's padding zero.
            for (int i = 0; i < row; i++) {
                // The first stored row holds the bottom row's bytes (2), and the second holds the
                // top row's bytes (1).
                assertEquals(i < w * 3 ? 2 : 0, bmp[54 + i]);
                assertEquals(i < w * 3 ? 1 : 0, bmp[54 + row + i]);
            }
        }
    }

    /**
     * Little-endian 32-bit read; the 0xFF masks stop a byte such as 0xFF from sign-extending to
     * -1.
     */
    private static int intAt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] b = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int n = 0;
            // A single read may return fewer bytes than asked, so it loops until the array is
            // full.
            while (n < b.length) {
                n += in.read(b, n, b.length - n);
            }
        } finally {
            in.close();
        }
        return b;
    }
}
