/*
 * Stand-in for JSR-75 javax.microedition.pim.Contact (MicroEmulator has no PIM package).
 * Only the field ids and NAME array indexes the client uses (values as in JSR-75).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    /** STRING: the name as the phone shows it. */
    int FORMATTED_NAME = 105;

    /** STRING_ARRAY: the name parts, indexed by NAME_FAMILY, NAME_GIVEN, ... */
    int NAME = 106;

    /** STRING: a telephone number (a contact may have several values). */
    int TEL = 115;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
