/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMItem (MicroEmulator has no PIM package).
 * Only the data type constants and the value getters the client calls.
 */
package javax.microedition.pim;

public interface PIMItem {

    int BINARY = 0;
    int BOOLEAN = 1;
    int DATE = 2;
    int INT = 3;
    int STRING = 4;
    int STRING_ARRAY = 5;

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    boolean getBoolean(int field, int index);

    long getDate(int field, int index);

    int getInt(int field, int index);

    byte[] getBinary(int field, int index);
}
