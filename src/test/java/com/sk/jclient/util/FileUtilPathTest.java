/*
 * Checks FileUtil's static path helpers without a client: finding an extension and adding the
 * default one, making paths absolute, resolving "." and ".." with either separator, detecting the
 * protocol, and stripping the leading slash.
 */
package com.sk.jclient.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The path rules of the resource store that need no running client.
 */
public class FileUtilPathTest {

    @Test
    public void pageWithoutExtensionGetsTheDefault() {
        assertEquals("xml", FileUtil.getExtension("/CA/home.xml"));
        // A dot in a directory name is no extension.
        assertEquals("", FileUtil.getExtension("/CA/v1.0/home"));
        assertEquals("/CA/home.xml", FileUtil.appendDefaultExtension("/CA/home"));
    }

    @Test
    public void pathsAndUrls() {
        assertEquals("/CA/a.txt", FileUtil.toAbsolutePath("CA/a.txt"));
        assertEquals("/CA/a.txt", FileUtil.toAbsolutePath("/CA/a.txt"));
        assertEquals("file:///c/a.txt", FileUtil.toAbsolutePath("file:///c/a.txt"));
        // Backslashes become slashes, "x\.." cancels out, and "." is dropped.
        assertEquals("CA/a.txt", FileUtil.normalizePath("CA\\x\\..\\.\\a.txt"));
        // The doubled slash collapses while the leading and trailing slashes stay.
        assertEquals("/CH/b/", FileUtil.normalizePath("/CA/..//CH/b/"));
        // A file URL keeps its prefix while ".." inside it is resolved.
        assertEquals("file:///c/b", FileUtil.normalizePath("file:///c/CA/../b"));
        assertEquals("http", FileUtil.getProtocol("http://host/a.wav"));
        assertEquals("", FileUtil.getProtocol("/CA/a.wav"));
        assertEquals("CA/a.wav", FileUtil.toRelativePath("/CA/a.wav"));
        // A path with a protocol comes back unchanged.
        assertEquals("http://host/a.wav", FileUtil.toRelativePath("http://host/a.wav"));
    }
}
