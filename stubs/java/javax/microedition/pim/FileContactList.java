/*
 * Part of the JSR-75 PIM stand-in (not a JSR-75 class): the contact list read from the
 * text file described in PIM.java. Supports the fields FORMATTED_NAME, NAME and TEL.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Rereads the contact file on each items() call, making one FileContact per nonblank line not
 * starting with '#', split on ';' with empty fields kept; a null path or missing file yields no
 * items.
 */
final class FileContactList implements PIMList {

    private final String path;
    private final int mode;
    private boolean closed;

    FileContactList(String path, int mode) {
        this.path = path;
        this.mode = mode;
    }

    public synchronized Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("list is closed");
        }
        if (mode == PIM.WRITE_ONLY) {
            throw new SecurityException("list was opened write-only");
        }
        Vector contacts = new Vector();
        if (path == null || !new File(path).isFile()) {
            return contacts.elements();
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    contacts.addElement(new FileContact(line.split(";", -1)));
                }
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + path + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return contacts.elements();
    }

    public int getFieldDataType(int field) {
        return FileContact.dataType(field);
    }

    public synchronized void close() throws PIMException {
        if (closed) {
            throw new PIMException("list is already closed");
        }
        closed = true;
    }
}
