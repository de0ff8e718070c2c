/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMList (MicroEmulator has no PIM package).
 * Only the members the client calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    /** All items of the list (for a contact list: Contact objects). */
    Enumeration items() throws PIMException;

    /** The data type (a PIMItem type constant) of a field this list supports. */
    int getFieldDataType(int field);

    void close() throws PIMException;
}
