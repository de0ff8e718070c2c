/*
 * Stand-in for JSR-75 javax.microedition.pim.PIM (MicroEmulator has no PIM package).
 * The phone's contact book is a plain UTF-8 text file named by the system property
 * "pim.contacts"; no property or no file means an empty contact book (no built-in contacts).
 *
 * File format, one contact per line, fields separated by ';':
 *
 *     formatted name;given name;family name;telephone[;more telephones...]
 *
 * e.g.  "Ann Smith;Ann;Smith;+15551234"  or  ";Bob;;5550000;5550001"
 * Blank lines and lines starting with '#' are skipped; fields are trimmed; an empty field means
 * "no value" (an empty name field pair means the contact has no NAME). Fields cannot contain ';'.
 * The file is read again on every PIMList.items() call, so edits show up on the next refresh.
 */
package javax.microedition.pim;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;

    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    /** Opens the contact list; this device has no event or to-do list. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType < CONTACT_LIST || pimListType > TODO_LIST) {
            throw new IllegalArgumentException("bad list type " + pimListType);
        }
        if (mode < READ_ONLY || mode > READ_WRITE) {
            throw new IllegalArgumentException("bad mode " + mode);
        }
        // JSR-75 lets a device also offer event and to-do lists; here both always end in
        // PIMException.
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type " + pimListType + " is not available");
        }
        return new FileContactList(System.getProperty("pim.contacts"), mode);
    }
}
