/*
 * Part of the JSR-75 PIM stand-in (not a JSR-75 class): one contact, built from one line of
 * the contact file (see PIM.java): formatted name;given;family;telephone[;telephone...].
 * Getters follow JSR-75: a supported field without a value at that index gives
 * IndexOutOfBoundsException; an unsupported field or a getter of the wrong type gives
 * IllegalArgumentException.
 */
package javax.microedition.pim;

final class FileContact implements Contact {

    /** Length of a NAME array (family, given, other, prefix, suffix), as in JSR-75. */
    private static final int NAME_SIZE = 5;

    private final String formattedName;   // null: no value
    private final String[] name;          // null: no value
    private final String[] tels;

    FileContact(String[] fields) {
        formattedName = field(fields, 0);
        String given = field(fields, 1);
        String family = field(fields, 2);
        if (given == null && family == null) {
            name = null;
        } else {
            name = new String[NAME_SIZE];
            name[NAME_GIVEN] = given;
            name[NAME_FAMILY] = family;
        }
        int count = 0;
        for (int i = 3; i < fields.length; i++) {
            if (field(fields, i) != null) {
                count++;
            }
        }
        tels = new String[count];
        count = 0;
        for (int i = 3; i < fields.length; i++) {
            if (field(fields, i) != null) {
                tels[count++] = field(fields, i);
            }
        }
    }

    private static String field(String[] fields, int i) {
        if (i >= fields.length) {
            return null;
        }
        String s = fields[i].trim();
        return s.length() == 0 ? null : s;
    }

    static int dataType(int field) {
        switch (field) {
            case FORMATTED_NAME:
            case TEL:
                return STRING;
            case NAME:
                return STRING_ARRAY;
            default:
                throw new IllegalArgumentException("field " + field + " is not supported");
        }
    }

    private static void checkType(int field, int type) {
        if (dataType(field) != type) {
            throw new IllegalArgumentException("field " + field + " is not of type " + type);
        }
    }

    private static Object value(Object[] values, int index) {
        if (index < 0 || index >= values.length) {
            throw new IndexOutOfBoundsException("no value at index " + index);
        }
        return values[index];
    }

    public String getString(int field, int index) {
        checkType(field, STRING);
        String[] values = field == TEL ? tels
                : formattedName == null ? new String[0] : new String[] { formattedName };
        return (String) value(values, index);
    }

    public String[] getStringArray(int field, int index) {
        checkType(field, STRING_ARRAY);
        String[] names = (String[]) value(name == null ? new String[0][] : new String[][] { name }, index);
        String[] copy = new String[names.length];
        System.arraycopy(names, 0, copy, 0, names.length);
        return copy;
    }

    // No supported field is of the following types (see dataType), so these always refuse.

    public boolean getBoolean(int field, int index) {
        checkType(field, BOOLEAN);
        return false;
    }

    public long getDate(int field, int index) {
        checkType(field, DATE);
        return 0;
    }

    public int getInt(int field, int index) {
        checkType(field, INT);
        return 0;
    }

    public byte[] getBinary(int field, int index) {
        checkType(field, BINARY);
        return null;
    }
}
