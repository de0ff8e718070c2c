package com.sk.jclient.js;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element that is no component: it keeps its attributes as properties and its child
 * elements and text.
 */
public final class EmptyElement extends ScriptObject implements JsObject {
    /**
     * Hashtable takes no null value, so setProperty with null throws NullPointerException.
     */
    private final Hashtable properties = new Hashtable();
    private final Vector children = new Vector();

    /**
     * Every name is accepted; always returns true.
     */
    public boolean setProperty(String name, JsValue value) {
        properties.put(name, value);
        return true;
    }

    /**
     * @return the property, or null when it was never set
     */
    public JsValue getProperty(String name) {
        return (JsValue) properties.get(name);
    }

    public void appendChild(ScriptObject child) {
        children.addElement(child);
    }

    public int getLength() {
        return children.size();
    }

    /**
     * An index outside 0 to getLength()-1 throws ArrayIndexOutOfBoundsException.
     */
    public ScriptObject getItem(int index) {
        return (ScriptObject) children.elementAt(index);
    }
}
