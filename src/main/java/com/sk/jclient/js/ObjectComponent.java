package com.sk.jclient.js;

import java.util.Hashtable;

/**
 * What a script's <code>new Object()</code> builds: a bag of properties that a script sets and
 * reads back.
 */
public final class ObjectComponent extends ScriptObject {
    private final Hashtable properties = new Hashtable();

    /**
     * Every name is accepted, so this always reports true.
     */
    public boolean setProperty(String name, JsValue value) {
        properties.put(name, value);
        return true;
    }

    /**
     * @return the property, or undefined when it was never set
     */
    public JsValue getProperty(String name) {
        JsValue value = (JsValue) properties.get(name);
        // A fresh undefined each time; a set value comes back as the same instance that was
        // stored.
        return value == null ? new JsValue() : value;
    }
}
