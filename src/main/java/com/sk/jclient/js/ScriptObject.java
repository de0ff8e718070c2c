package com.sk.jclient.js;

import com.sk.jclient.ActionRequest;

/**
 * What an element of a page is to scripts: named properties that read and write, and methods
 * called through an ActionRequest.
 */
public abstract class ScriptObject {

    public abstract boolean setProperty(String name, JsValue value);

    public abstract JsValue getProperty(String name);

    /**
     * The object that stands in the page for this one once its attributes are set.
     */
    public ScriptObject getComponent() {
        // Stays this object unless a subclass swaps in another.
        return this;
    }

    public void invokeMethod(ActionRequest request) {
        // Every command fails here; a kind of object with methods overrides this.
        throw new RuntimeException("Unknown method: " + request.command);
    }
}
