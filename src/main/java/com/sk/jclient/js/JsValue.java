package com.sk.jclient.js;

import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

/**
 * A value crossing between Java and scripts: undefined, null, a boolean, a number, a string, an
 * object, an array or a component.
 * <p>
 * Objects and arrays made in Java (<code>newObject</code>, <code>newArray</code>) hold their
 * members here and become new script objects when they reach a script; objects and arrays that
 * come from a script hold the script object itself, so they go back as the same object.
 */
public final class JsValue {
    /**
     * Type codes are package-private; outside code reads them only through the public type field.
     */
    static final int UNDEFINED = 0;
    static final int NULL_VALUE = 1;
    static final int STRING = 2;
    static final int NUMBER = 3;
    static final int BOOLEAN = 4;
    static final int OBJECT = 5;
    static final int ARRAY = 6;
    static final int COMPONENT = 7;

    /**
     * Shared instances: changing their public fields changes every use of them.
     */
    public static final JsValue TRUE = new JsValue(true);
    public static final JsValue FALSE = new JsValue(false);
    public static final JsValue NULL = new JsValue(NULL_VALUE, null);

    /** One of the type codes above: 2 is a string. */
    public int type;

    /**
     * The Java value: a String, a Double, a Boolean, a Hashtable (object made in Java), a Vector
     * (array made in Java), a script object, or a ScriptObject (component); null for null and
     * undefined.
     */
    public Object value;

    /** The number of elements of an array. */
    public int length;

    /** The keys of an object made in Java, in the order they were first set. */
    private Vector keys;

    /**
     * The undefined value.
     */
    public JsValue() {
        this(UNDEFINED, null);
    }

    public JsValue(long number) {
        this(NUMBER, new Double(number));
    }

    public JsValue(boolean b) {
        this(BOOLEAN, b ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * A string; a null string is the null value.
     */
    public JsValue(String s) {
        this(s == null ? NULL_VALUE : STRING, s);
    }

    /**
     * A shallow copy: both share one Hashtable or Vector and one key list, so a member set through
     * either shows in both.
     */
    public JsValue(JsValue other) {
        this.type = other.type;
        this.value = other.value;
        this.length = other.length;
        this.keys = other.keys;
    }

    JsValue(ScriptObject component) {
        this(component == null ? NULL_VALUE : COMPONENT, component);
    }

    JsValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * A new, empty object.
     * @param capacity the number of members expected
     */
    public static JsValue newObject(int capacity) {
        // A capacity of 0 or less falls back to 11, the Hashtable default.
        JsValue v = new JsValue(OBJECT, new Hashtable(capacity > 0 ? capacity : 11));
        v.keys = new Vector();
        return v;
    }

    /**
     * A new array of <code>length</code> undefined elements.
     */
    public static JsValue newArray(int length) {
        // A negative length makes the Vector constructor throw IllegalArgumentException.
        Vector elements = new Vector(length);
        for (int i = 0; i < length; i++) {
            elements.addElement(new JsValue());
        }
        JsValue v = new JsValue(ARRAY, elements);
        v.length = length;
        return v;
    }

    /**
     * Reads a member of an object or an element of an array made in Java.
     * @return the member, or null when there is none
     */
    public JsValue get(JsValue key) {
        if (type == ARRAY) {
            // A key that is no number throws NumberFormatException; an index out of range gives
            // null, not undefined.
            int index = key.toInt();
            return index >= 0 && index < length ? (JsValue) ((Vector) value).elementAt(index) : null;
        }
        return (JsValue) ((Hashtable) value).get(key.toString());
    }

    /**
     * Sets a member of an object or an element of an array made in Java; an array grows to hold
     * the index.
     */
    public void set(JsValue key, JsValue v) {
        if (type == ARRAY) {
            int index = key.toInt();
            Vector elements = (Vector) value;
            // Setting index 5 on an array of 2 fills 2 to 4 with undefined, and length becomes 6.
            while (elements.size() <= index) {
                elements.addElement(new JsValue());
            }
            elements.setElementAt(v, index);
            length = elements.size();
            return;
        }
        String name = key.toString();
        // put returns null only for a new name, so setting a name again keeps its first place in
        // keys.
        if (((Hashtable) value).put(name, v) == null) {
            keys.addElement(name);
        }
    }

    /** The keys of an object made in Java, in order. */
    Vector keys() {
        return keys;
    }

    /**
     * Reads a literal: true, false, null, undefined or a number; any other text is a string.
     */
    public static JsValue parse(String text) {
        String s = text.trim();
        if ("true".equals(s)) {
            return TRUE;
        }
        if ("false".equals(s)) {
            return FALSE;
        }
        if ("null".equals(s)) {
            return NULL;
        }
        if ("undefined".equals(s)) {
            return new JsValue();
        }
        // Checked because ToNumber reads an empty or blank string as 0, which must stay a string
        // here.
        if (s.length() > 0) {
            double d = ScriptRuntime.toNumber(s);
            // Only NaN is unequal to itself: text that is no number stays a string.
            if (d == d) {
                return new JsValue(NUMBER, new Double(d));
            }
        }
        // The string keeps the text untrimmed; only the checks above use the trimmed form.
        return new JsValue(text);
    }

    /**
     * The value as an int: a number, a boolean, or a string holding a number.
     * @throws NumberFormatException when the value is no number
     */
    public int toInt() {
        double d;
        switch (type) {
        case NUMBER:
            d = ((Double) value).doubleValue();
            break;
        case BOOLEAN:
            return ((Boolean) value).booleanValue() ? 1 : 0;
        case STRING:
            String s = ((String) value).trim();
            // Empty text throws rather than giving 0 as ToNumber would.
            d = s.length() == 0 ? Double.NaN : ScriptRuntime.toNumber(s);
            break;
        default:
            d = Double.NaN;
        }
        if (d != d) {
            throw new NumberFormatException("Not a number: " + toString());
        }
        // ToInt32 truncates and wraps: 2.9 gives 2, -2.9 gives -2, 4294967297 gives 1.
        return ScriptRuntime.toInt32(d);
    }

    /**
     * Same as {@link #toInt()}.
     */
    public int intValue() {
        return toInt();
    }

    /**
     * The value as a boolean. A string is false when empty, "false" or "0", so attribute text
     * such as checked="false" reads as false; a number is false when 0 or NaN; null and undefined
     * are false; objects and components are true.
     */
    public boolean toBoolean() {
        switch (type) {
        case BOOLEAN:
            return ((Boolean) value).booleanValue();
        case NUMBER:
            double d = ((Double) value).doubleValue();
            return d == d && d != 0;
        case STRING:
            String s = ((String) value).trim();
            return !(s.length() == 0 || "false".equalsIgnoreCase(s) || "0".equals(s));
        case UNDEFINED:
        case NULL_VALUE:
            return false;
        default:
            return true;
        }
    }

    public String toString() {
        switch (type) {
        case UNDEFINED:
            return "undefined";
        case NULL_VALUE:
            return "null";
        case STRING:
            return (String) value;
        case NUMBER:
            return ScriptRuntime.numberToString(((Double) value).doubleValue(), 10);
        case BOOLEAN:
            return value.toString();
        case ARRAY:
            // Arrays made in Java join like a script's join: [1, null, "a"] gives "1,,a".
            if (value instanceof Vector) {
                StringBuffer buf = new StringBuffer();
                Vector elements = (Vector) value;
                for (int i = 0; i < elements.size(); i++) {
                    JsValue e = (JsValue) elements.elementAt(i);
                    if (i > 0) {
                        buf.append(',');
                    }
                    if (e != null && e.type != UNDEFINED && e.type != NULL_VALUE) {
                        buf.append(e.toString());
                    }
                }
                return buf.toString();
            }
            return ScriptRuntime.toString(value);
        case OBJECT:
            return value instanceof Scriptable ? ScriptRuntime.toString(value) : "[object Object]";
        default:
            // For a component this names its Java class, such as "[object
            // com.sk.jclient.ui.components.Component]".
            return "[object " + value.getClass().getName() + "]";
        }
    }
}
